package com.zaldedor.cac.utils.baseactivities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zaldedor.cac.R;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.SynchronizationManager;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.utils.UserManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the app's tests: a fresh, configured app state for each test (the statics of the
 * configuration, the user and the base activity are reset), as the launcher leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;

	@Before
	public void resetApp() throws Exception {
		// a sync an earlier test started may still run on its worker thread: let it end first
		for (int i = 0; i < 1000 && SyncWorker.getIsSynronizing(); i++)
			Thread.sleep(20);
		SyncWorker.resetLastSyncSuccessed();
		app = RuntimeEnvironment.getApplication();
		CASConf.resetConfigured();
		CASConf.setAppContext(app);
		UserManager.logout();
		SmopaBaseActivity.smopaCrashed = false;
		SmopaBaseActivity.smopaCrashed2 = false;
		SmopaBaseActivity.closeSmopa = false;
		SmopaBaseActivity.setTimestamp(0);
		// statics a new process starts without: the properties, the sync worker (it keeps the
		// context of the app it was made for), the running sync screen and the login screen shown
		resetStatic(CASConf.class, "properties", null);
		resetStatic(LoginActivity.class, "isOnLogin", false);
		resetStatic(SynchronizationManager.class, "worker", null);
		resetStatic(SyncProgressActivity.class, "mRunning", false);
		CASConf.getInstance(app).initBackgroundAll(app, null);
		// The host's part: Robolectric binds no real service by itself.
		Intent sync = new Intent(app, SyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
				Robolectric.buildService(SyncService.class, sync).create().get().onBind(sync));
	}

	protected static void resetStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Writes the value of the app's setting (table cas_api_setting) with this id. */
	protected static void setting(int id, String value) throws Exception {
		CasApiSetting setting = new CasApiSetting();
		setting.setId(id);
		setting.setValue(value);
		CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).createOrUpdate(setting);
	}

	/** Seeds the provisioned flag (setting 12), as a provisioning run would leave it. */
	protected void provisioned() throws Exception {
		setting(12, "1");
	}

	/**
	 * Creates the user with this id (and server id), who is not the admin, with the PIN when one
	 * is given, and logs them in.
	 */
	protected static CasUser agent(int id, String pin) throws Exception {
		CasUser user = new CasUser();
		user.setId(id);
		user.setServerId(String.valueOf(id));
		user.setUsername("user" + id);
		user.setIsAdmin(false);
		if (pin != null)
			user.setPin(SmopaUtils.getEncryptedPassword(pin));
		CASConf.getDbHelper().getSimpleDao(CasUser.class).createOrUpdate(user);
		UserManager.login(id);
		return user;
	}

	/** Creates, starts and resumes the activity, then runs what it posted. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	protected void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(20);
		}
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the activity has started another one for a result, and returns its intent. */
	protected Intent started(Activity from) throws Exception {
		ShadowActivity shadow = shadowOf(from);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		return shadow.getNextStartedActivityForResult().intent;
	}

	/** Waits until the screen has finished itself. */
	protected void finished(Activity screen) throws Exception {
		waitFor(() -> screen.isFinishing());
	}

	/**
	 * Drags a finger across the pattern discs (numbered 1 to 9) of the screen, at the centres that
	 * PatternLock takes for them, once the screen has registered its discs (a moment after it shows).
	 */
	protected static void draw(Activity screen, int... discs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View canvas = screen.findViewById(R.id.patternCanvas);
		for (int i = 0; i < discs.length; i++) {
			View disc = screen.findViewById(
					screen.getResources().getIdentifier("center" + discs[i], "id", screen.getPackageName()));
			int[] at = new int[2];
			disc.getLocationInWindow(at);
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, at[0] + disc.getWidth() / 2, at[1] - disc.getHeight() / 1.5f, 0));
		}
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
