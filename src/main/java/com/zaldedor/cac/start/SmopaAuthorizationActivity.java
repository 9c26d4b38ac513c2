package com.zaldedor.cac.start;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.bugsense.trace.BugSenseHandler;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.provisioning.ProvisioningActivity;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.security.code.TramperDetector;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.update.UpdateManager;

import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Entry activity. Request codes route it through provisioning, sync progress, login and the start
 * screen, and onDestroy tears down the session and database.
 */
public class SmopaAuthorizationActivity extends SmopaServiceActivity {
	private static final int REQ_PROVISION = 1;
	private static final int REQ_LOGIN = 2;
	private static final int REQ_START = 3;
	private static final int REQ_SYNC = 4;
	public static final String ARG_DISABLE_KEYGUARD = "disable_keyguard";
	private static String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

	private boolean justReturnedFromStartScreen;
	private boolean loginStarted = false;
	private static String TRAMPER_ACTION = "SMOPA_START_ACTION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// smopaCrashed is cleared only when smopaCrashed2 is false; onSmopaDestroy resets
		// smopaCrashed2.
		if (!smopaCrashed2)
			smopaCrashed = false;

		// Force java.io.tmpdir
		System.setProperty("java.io.tmpdir", getDir("files", Context.MODE_PRIVATE).getPath());

		/**
		 * Ensure context will be available. This lines should be called always
		 * when main activity is going to be executed
		 */
		CASConf.setAppContext(this.getApplicationContext());

		// *** Init Smopa Bugsense
		if (!SmopaVersion.isDebugMode()) {

			// Crash reporting starts only outside debug mode.
			BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);
			BugSenseHandler.useProxy(true);
			BugSenseHandler.addCrashExtraData("Device Serial Number", DeviceInfo.getDeviceSerialNumber());
			BugSenseHandler.addCrashExtraData("Smopa App", SmopaVersion.getApplicationShortName());
			BugSenseHandler.addCrashExtraData("Smopa App Version", SmopaVersion.getVersionName());
		}

		// *** Clear user address book cache
		UserManager.logout();
		// *** Disables the default keyguard with "Slide to unlock"
		// *** when authorization activity is run from smopa
		// *** notification manager

		if (getIntent() != null && getIntent().getBooleanExtra(ARG_DISABLE_KEYGUARD, false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		SmopaNotificationManager.getInst().init(this);

		// *** Clean memory only if db is configured
		// *** because if everything is already done
		// *** there's no need to release
		if (isDatabaseConfigured())
			SQLiteDatabase.releaseMemory();

		// Everything above runs before super.onCreate, so the app context and notifications exist
		// when the base activity starts.
		super.onCreate(savedInstanceState);

		// Paired with unregisterReceiver in onDestroy; the two must stay together.
		registerReceiver(tramperDetection, new IntentFilter(TRAMPER_ACTION));
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(TRAMPER_ACTION);
		// Random delay between 10 and 59 minutes
		int toMin = 10 + new Random().nextInt(50);
		// toMin is 10..59. Example: 25 gives 60*1000*25 = 1,500,000 ms. The maximum of 3,540,000
		// fits in an int.
		long time = 60 * 1000 * toMin;
		// FLAG_CANCEL_CURRENT replaces the alarm set by an earlier onCreate. The alarm fires once,
		// and it reaches tramperDetection only while this activity is registered.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + time, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

	}

	@Override
	protected void initGui() {
		return;
	}

	BroadcastReceiver tramperDetection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Initialises the app in the background before the check runs.
			CASConf.initSmopaInBackground(context);
			TramperDetector.checkTramper(context);
		}
	};

	@Override
	protected void loadData() throws Exception {
		if (isDatabaseConfigured()) { // *** If DB was configurated, check
										// provisioning
			CasApiSetting result = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
					.queryForId(12);
			// *** Check provisioning status, if not provisioned start
			// provisioning
			checkProvisioning(result);
			// Extra crash data is added best-effort; failures are only logged.
			try {
				BugSenseHandler.addCrashExtraData("Device Id", SConf.getString("DEVICE_SMOPA_ID"));
				BugSenseHandler.addCrashExtraData("Sync Primary Server Ip",
						SConf.getString("SYNC_PRIMARY_SERVER_IP"));
			} catch (Throwable t) {
				SLog.e(t);
			}
		}
		SLog.i("Obfuscated: " + SmopaVersion.isObfuscated());
	}

	@Override
	public void refresh() {
		return;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs onSmopaCreate again for the new intent unless the activity has just returned from
		// the start screen.
		if (!justReturnedFromStartScreen && isDatabaseConfigured()) {
			justReturnedFromStartScreen = false;
			onSmopaCreate(intent.getExtras());
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(this.tramperDetection);
		super.onDestroy();

		// Teardown runs after super.onDestroy; the update is attempted last, and its failure is
		// only logged.
		onSmopaDestroy();

		// *** Perform update if necessary
		try {
			UpdateManager.perfromUpdateIfNeeded(this);
		} catch (TechnicalException e) {
			SLog.e(e);
		}

	}

	/**
	 * According provisioning status in database start either provisioning
	 * activity or login activity
	 * 
	 * @param provStatus
	 */
	private void checkProvisioning(CasApiSetting provStatus) {
		try {
			// A missing status row goes to the catch, which closes the app.
			if (provStatus == null)
				throw new Exception("CasApiSetting cannot be null");

			// In debug mode only, the test_provisioning extra picks the route directly.
			if (SmopaVersion.isDebugMode() && getIntent().hasExtra("test_provisioning")) {
				if (!getIntent().getBooleanExtra("test_provisioning", false))
					startLoginScreen();
				else
					startActivityForResult(new Intent(this, ProvisioningActivity.class), REQ_PROVISION);
			} else {
				// Provisioning is needed when the value is 0 and skip.provisioning is unset. While
				// a sync runs, sync progress is shown instead.
				if (provStatus.getIntValue() == 0
						&& !CASConf.getPropertyBoolean("skip.provisioning", false))
					if (SyncWorker.getIsSynronizing())
						startActivityForResult(new Intent(this, CACConf.getSyncProgressActivity()), REQ_SYNC);
					else
						startActivityForResult(new Intent(this, ProvisioningActivity.class), REQ_PROVISION);
				else
					startLoginScreen();
			}

		} catch (Exception e) {
			SLog.e(e);
			closeApplication();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// closeSmopa overrides any request routing.
		justReturnedFromStartScreen = false;
		if (closeSmopa) {
			closeApplication();
			return;
		}

		switch (requestCode) {
		// result from provisioning activity
		case REQ_PROVISION:
			try {
				// Result code 3 goes to login; any other result reloads and checks provisioning
				// again.
				if (resultCode == REQ_SUCCESS)
					startLoginScreen();
				else {
					SLog.i("Returned resultCode=" + resultCode);
					loadData();
				}
			} catch (Throwable e) {
				SLog.e(e);
				finish();
			}
			break;
		// result from login activity
		case REQ_LOGIN:
			// Login has returned, so startLoginScreen may open it again.
			loginStarted = false;
			// The start screen opens only on result code 3.
			if (resultCode == REQ_SUCCESS)
				startActivityForResult(new Intent(this, CACConf.getStartActivity()), REQ_START);

			break;
		// *** called when start screen was returned
		case REQ_START:
			// *** to avoid returning to start screen, skip it
			justReturnedFromStartScreen = true;
			// *** Start login screen again
			startLoginScreen();
			break;

		case REQ_SYNC:
			try {
				loadData();
			} catch (Exception e) {
				SLog.e(e);
				finish();
			}
			break;

		default:
			// An unknown request code closes the app.
			closeApplication();
		}

	}

	/**
	 * Start login screen if log in screen wasn't started yet if log in screen
	 * was already started (doesn't matter if it's still active), any called to
	 * this method does nothing. This prevents reopening log in screen if it's
	 * still active
	 */
	private void startLoginScreen() {
		// loginStarted is reset on the REQ_LOGIN result and in onSmopaDestroy.
		if (!loginStarted) {
			// *** Start login screen.
			startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
			loginStarted = true;
		} else
			SLog.i("Login Start was already started!");
	}

	/**
	 * When main screen is destroying
	 */
	private void onSmopaDestroy() {
		if (SLog.severityDebugEnabled) {
			SLog.d("onSmopaDestroy: " + this);
		}

		closeSmopa = false;
		smopaCrashed2 = false;
		loginStarted = false;
		// Leave db open and logged in user while sync is in progress
		if (!SyncWorker.getIsSynronizing()) {
			UserManager.logout();
			// *** Dismiss any active notification
			SmopaNotificationManager.getInst().dismiss();
			// The helper is released only when the database is available.
			if (CASConf.isDatabaseAvaliable())
				CACConf.releaseDatabaseHelper();
		}
		// The log is closed last, after all other teardown steps have logged.
		SLog.close();
	}

	@Override
	protected boolean isTimeChangedManagerEnabled() {
		return false;
	}

	@Override
	protected boolean onLicenseCheck(boolean showWarnings) {
		return true;
	}

	@Override
	protected boolean isAutoLoginOutEnabled() {
		return false;
	}
}
