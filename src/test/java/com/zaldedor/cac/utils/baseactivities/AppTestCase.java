package com.zaldedor.cac.utils.baseactivities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.SynchronizationManager;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.utils.UserManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: a fresh, configured app state for each test (the statics of the
 * configuration, the user and the base activity are reset), as the launcher leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		CASConf.resetConfigured();
		CASConf.setAppContext(app);
		UserManager.logout();
		SmopaBaseActivity.smopaCrashed = false;
		SmopaBaseActivity.smopaCrashed2 = false;
		SmopaBaseActivity.closeSmopa = false;
		SmopaBaseActivity.setTimestamp(0);
		// statics a new process starts without: the properties, the sync worker (it keeps the
		// context of the app it was made for) and the running sync screen
		resetStatic(CASConf.class, "properties", null);
		resetStatic(SynchronizationManager.class, "worker", null);
		resetStatic(SyncProgressActivity.class, "mRunning", false);
		CASConf.getInstance(app).initBackgroundAll(app, null);
		// The host's part: Robolectric binds no real service by itself.
		Intent sync = new Intent(app, SyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
				Robolectric.buildService(SyncService.class, sync).create().get().onBind(sync));
	}

	private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Seeds the provisioned flag (setting 12), as a provisioning run would leave it. */
	protected void provisioned() throws Exception {
		CasApiSetting status = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(12);
		status.setValue("1");
		CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).update(status);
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
}
