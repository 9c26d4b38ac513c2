/*
 * Drives the startup, configuration, license, device-lock and auto-logout handling that every
 * screen subclassing it shares. onCreate configures the app on first use, closes screens while the
 * static crash flag is set, may block behind an SD-card dialog, and then either starts
 * StartConfigurationAsyncTask or runs onSmopaCreate, which calls the subclass hooks initGui,
 * loadData and refresh before setting up logging and receivers. The static flags (closeSmopa,
 * smopaCrashed, insideApp, showLockscreen, mLastActivityTimestamp, callAsyncConfiguration) are
 * shared across all screens, so one screen setting closeSmopa makes each screen that later resumes
 * finish. onStart runs the license check unless the screen is blocked, and onResume runs the lock,
 * close, auto-logout, SD-card and time-change checks in that order.
 */
package com.zaldedor.cac.utils.baseactivities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.start.SmopaAuthorizationActivity;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.dialog.LicenseWarningDialog;
import com.zaldedor.cac.utils.dialog.SDcardNotEnoughFreeSpaceDialog;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseCheckoutReply;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.InternetUtils;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Base Activity for all Activities
 */
public abstract class SmopaBaseActivity extends SmopaDepratedUtilsActivity {

	/** Constants for result in Acitivity */
	public static final int REQ_FAIL = 2;
	public static final int REQ_SUCCESS = 3;
	public static final int REQ_CREATE = 4;
	public static final int REQ_EDIT = 5;
	public static final int REQ_DELETE = 6;
	/**
	 * Returned by a screen whose auto-logout timed out; onActivityResult passes it on, so each
	 * parent with auto-logout enabled finishes with it too.
	 */
	public static final int RESULT_RETURN_TO_LOGIN_SCREEN = 1000;

	/**
	 * Feeds isAutoLoginOutEnabled; onCreate sets it back to true for every new screen.
	 */
	public static void setInsideApp(boolean inapp) {
		insideApp = inapp;
	}

	private static boolean insideApp = true;

	/** Flag to set when the smopa is closing */
	protected static boolean closeSmopa = false;

	/** Flag to indicate if smopa has really crashed */
	protected static boolean smopaCrashed = true;

	/** Flag to indicate if smopa has really crashed with 2 activities */
	protected static boolean smopaCrashed2 = false;

	/** Flag to indicate if the activity is currently running */
	protected boolean isRunning;

	/**
	 * onCreate resets this static flag to true; only setShowLockScreen can turn it off.
	 */
	public static boolean shouldShowLockscreen() {
		return showLockscreen;
	}

	protected static boolean showLockscreen = true;

	protected boolean isLicenseWarningIsDisplayed() {
		return isLicenseWarningPopupDisplayed;
	}

	/** Location receiver */
	public class LocationReceiver extends BroadcastReceiver {

		/**
		 * Ignores the intent's contents and only forwards the event to the overridable
		 * onLocationChanged.
		 */
		public void onReceive(Context context, Intent intent) {
			onLocationChanged();
		}
	}

	/** Intent filter for GPS info **/
	private LocationReceiver locationReceiver = new LocationReceiver();
	/**
	 * Matches broadcasts with the action "location"; registered in onSmopaCreate, not in onCreate.
	 */
	private IntentFilter intentFilter = new IntentFilter("location");

	/**
	 * Set before any license dialog is shown and cleared by the three dialog callbacks, so each
	 * screen shows at most one license dialog at a time.
	 */
	private Boolean isLicenseWarningPopupDisplayed = false;

	private SdCardManager sdcardManager = new SdCardManager(this);

	protected TimeChangedManager timeChangedManager = new TimeChangedManager(
			this);

	/**
	 * Static, so all screens share it; it stays 0 until the first battery broadcast arrives.
	 */
	protected static int mCurrentBatteryLevel = 0;
	protected static boolean mfiMockup = false;

	private BroadcastReceiver mBatteryReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores the raw "level" extra, falling back to 0 when it is absent; it is not scaled
			// to a percentage.
			mCurrentBatteryLevel = intent.getIntExtra("level", 0);
		}
	};

	/**
	 * Override this method to get notified about location change
	 */
	protected void onLocationChanged() {

	}

	/** Initialize */
	protected abstract void initGui();

	private Handler mHandler;

	/**
	 * If this flag is true the next entered activity will start asynchronous
	 * configuration
	 */
	private static boolean callAsyncConfiguration = false;
	/**
	 * Written on every onPause and by setTimestamp and read in onResume; 0 disables the
	 * auto-logout check.
	 */
	private static long mLastActivityTimestamp = 0;

	/**
	 * Runs the subclass setup in a fixed order: initGui first so that refresh inside tryToLoadData
	 * has views to fill, then logging, then receivers.
	 */
	protected void onSmopaCreate(Bundle savedInstanceState) {
		
		SLog.i("SCREEN: onSmopaCreate: " + this);
		
		// isAssignableFrom is true only when this class is SmopaStartActivity or one of its
		// superclasses, not for subclasses of it.
		if( this.getClass().isAssignableFrom(SmopaStartActivity.class)) {
			checkThereIsEnoughSpaceOnSDCardAync();
		}

		// The database context is set only when the file already exists.
		if (CACConf.getDatabaseFile().exists()) {
			DatabaseAccessManager
					.setContext(getApplicationContext());
		}

		// Dividing nanoseconds by 1E6 gives milliseconds as a double, e.g. 2,500,000 ns logs as
		// 2.5 ms.
		long start = System.nanoTime();
		initGui();
		SLog.i("PERFORMANCE: initGUI for " + this + " took "
				+ ((System.nanoTime() - start) / 1E6) + " ms");

		start = System.nanoTime();
		tryToLoadData();
		SLog.i("PERFORMANCE: tryToLoadData for " + this + " took "
				+ ((System.nanoTime() - start) / 1E6) + " ms");

		/** setup logging (read config) */
		if (isDatabaseConfigured()) {

			// These defaults are used when the lookup throws; catching Throwable lets
			// setPersonalInfo and setLogLevel run even after a failure such as a missing setting
			// row.
			String logLevel = "none";
			long deviceID = 0;
			try {
				if (CASConf.getPropertyBoolean("test.enviroment", false))
					logLevel = "debug";
				else
					// Get the value from the Db
					logLevel = SConf.getString("LOG_LEVEL");
				// The CasApiSetting row with id 2 supplies the long passed on as the device ID.
				CasApiSetting deviceIdSetting = CASConf
						.getDbHelper()
						.getSimpleDao(CasApiSetting.class)
						.queryForId(2);
				deviceID = deviceIdSetting.getLongValue();

			} catch (Throwable e) {
				SLog.e("Getting DeviceID and logLevel:", e);
			}

			/** Set user ID and device ID */
			SLog.setPersonalInfo(
					UserManager.getUser(), deviceID);

			SLog.setLogLevel(logLevel);
		}

		// registration of intent filter for GPS
		registerReceiver(locationReceiver, intentFilter);

		// Both receivers are registered only here, so a screen whose onCreate returned early never
		// registers them; onDestroy allows for this.
		registerReceiver(mBatteryReciever, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		sdcardManager.register(this);

		// Subclasses can override isTimeChangedManagerEnabled to opt out; onResume checks the same
		// hook before showing the time dialog.
		if( isTimeChangedManagerEnabled() ) {
			timeChangedManager.register(this);
		}

		// In test mode the soft keyboard is hidden for the window; HIDE_IMPLICIT_ONLY leaves it
		// open if the user opened it explicitly.
		if (SmopaVersion.isTestMode()) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			Window window = this.getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			if (window != null && window.getCurrentFocus() != null) {
				if (window.getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(window.getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		}

		SLog.memoryReport();
	}

	/**
	 * Created on first use and bound to the main looper, so the Runnables that background threads
	 * post through it run on the UI thread.
	 */
	protected Handler getMainHandler() {
		if( mHandler == null ) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		
		return mHandler;
	}

	/**
	 * Configures the application if needed and either starts the asynchronous
	 * configuration or continues with {@link #onSmopaCreate(Bundle)}.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setInsideApp(true);

		showLockscreen = true;

		// The static callAsyncConfiguration flag outlives this screen: if this onCreate returns
		// before using it, the next screen created starts the configuration.
		if (!CACConf.isConfigured()) {
			SLog.i("Configuring application..: " + this);
			CACConf.getInstance(this).initAll(this);
			callAsyncConfiguration = true;
		} else {
			SLog.i("Application is configured.: " + this);
		}
		
		// In this class only markSmopaToClose clears smopaCrashed, so while it stays true every
		// screen whose isScreenCanBeAlone returns false is closed here; the pending configuration
		// is dropped so that no later screen starts it.
		if (smopaCrashed && !isScreenCanBeAlone()) {
			SLog.e("Application Crashed!! closing: " + this);
			smopaCrashed2 = true;
			CASConf.resetConfigured();
			callAsyncConfiguration = false;
			closeApplication();
			return;
		}

		SLog.i("SCREEN: onCreate: " + this + " Bundle: " + savedInstanceState
				+ " Indent: " + getIntent() + " Parent: " + getParent());

		// A blocked screen skips the license check in onStart; returning here also leaves
		// isRunning false and callAsyncConfiguration pending.
		if (sdcardManager.showSDCardDialogifNeeded()) {
			setBlocked(true);
			return;
		}
		
		isRunning = true;

		// With OFFLINE present, the extra is removed and creation stops without onSmopaCreate or
		// blocking, leaving the configuration pending; otherwise the task starts unless the
		// authorization screen lacks SD space, in which case its dialog's OK button starts it.
		if (callAsyncConfiguration) {
			Intent intent = getIntent();
			if (intent.hasExtra("OFFLINE")) {
				// removing the Offline flag
				intent.removeExtra("OFFLINE");
				return;
			} else {
				if( (this instanceof SmopaAuthorizationActivity) && !checkThereIsEnoughSpaceOnSDCard(savedInstanceState) ) {
					return;
				}
				
				// savedInstanceState is handed to the task as its single parameter; the screen
				// stays blocked meanwhile.
				StartConfigurationAsyncTask task = new StartConfigurationAsyncTask(this);
				task.execute(savedInstanceState);
				callAsyncConfiguration = false;
				setBlocked(true);
			}
		} else {
			onSmopaCreate(savedInstanceState);
		}
		

		SmopaNotificationManager.getInst().setActivity(this);
		
	}

	/**
	 * Checks the license unless the activity is blocked
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Log packing runs even for blocked screens; only the license check is skipped.
		if( !isBlocked() ) {
			onLicenseCheck();
		}
		/** Pack log if needed */
		SLog.packLogIfNeeded(false);
	}

	/**
	 * Closes the open dialogs
	 */
	@Override
	protected void onStop() {
		/** Clean up alerts */

		sdcardManager.closeDialog();
		timeChangedManager.closeDialog();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SmopaNotificationManager.getInst().setActivity(this);
		
		isRunning = true;

		// The setting row with id 20 is read only once everything is configured; any failure here,
		// including a missing row, marks the app crashed and finishes this screen.
		try {
			if (CASConf.isConfiguredAll()) {
				CasApiSetting lock = CASConf.getDbHelper()
						.getSimpleDao(CasApiSetting.class)
						.queryForId(20);
				if (lock.getBoolValue()) {
					lockDevice();
				}
			}
		} catch (Exception e) {
			SLog.e(e);
			smopaCrashed = true;
			finish();
			return;
		}

		// Because closeSmopa is static, one closeApplication call finishes each screen as it comes
		// back to the foreground.
		if (closeSmopa) {
			finish();
			return;
		}

		// The limit is 10000 ms: paused at 1,000,000 and resumed at 1,012,000 gives a delta of
		// 12,000, so the screen returns to login; a negative delta (clock set back) logs out as
		// well.
		if (isAutoLoginOutEnabled()) {
			// Check if autologout is needed
			if (mLastActivityTimestamp != 0) {
				// If time out
				long timeOut = 10000L;
				long currentTime = System.currentTimeMillis();
				long delta = currentTime - mLastActivityTimestamp;
				if (delta > timeOut || delta < 0) {
					setResult(RESULT_RETURN_TO_LOGIN_SCREEN);
					finish();
					return;
				}
			}
		}

		// At most one of the SD-card and time-change dialogs is shown per resume, with the SD card
		// checked first.
		if (sdcardManager.showSDCardDialogifNeeded()) {
			return;
		}

		if( isTimeChangedManagerEnabled()) {
			if( timeChangedManager.showIfTimeChangedDialogIsNeeded() ) {
				return;
			}
		}
		
	}

	/**
	 * Stores the time of the last activity for the auto logout
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
		// Every screen's pause updates the shared timestamp, so the timeout measures how long the
		// app was in the background, not a single screen.
		mLastActivityTimestamp = System.currentTimeMillis();

		SLog.close();
	}

	/**
	 * Clean up code goes here(not on pause)
	 */
	@Override
	protected void onDestroy() {
		// Android throws IllegalArgumentException for a receiver that was never registered, which
		// happens when onCreate returned before onSmopaCreate.
		try {
			unregisterReceiver(mBatteryReciever);
		} catch (IllegalArgumentException e) {
			SLog.i("mBatteryReciever not registered");
		}
		try {
			unregisterReceiver(locationReceiver);
		} catch (IllegalArgumentException e) {
			SLog.i("locationReceiver not registered");
		}

		sdcardManager.closeDialog();
		sdcardManager.onDestroy();

		timeChangedManager.onDestroy();

		setBlocked(false);
		super.onDestroy();
		SLog.memoryReport();
		SLog.close();
	}

	/** Load the data to activity */
	public void tryToLoadData() {
		try {
			long start = System.nanoTime();
			loadData();
			SLog.i("PERFORMANCE: loadData() for " + this + " took "
		        + ((System.nanoTime() - start) / 1E6) + " ms");
			start = System.nanoTime();
			refresh();
			SLog.i("PERFORMANCE: refresh() for " + this + " took "
			        + ((System.nanoTime() - start) / 1E6) + " ms");
		} catch (Exception e) {
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(this);
			finish();
		}
	}

	/** Used to load data from db */
	protected abstract void loadData() throws Exception;

	/** Used to refresh gui from data */
	public abstract void refresh();

	/**
	 * The one-argument form's flag only controls the "will expire" dialog; exceptions from the
	 * check still show their dialogs.
	 */
	protected boolean onLicenseCheck() {
		return onLicenseCheck(false);
	}

	/** Checks License If it is valid or expired. */
	protected boolean onLicenseCheck(boolean showWarnings) {

		// Admins, the skip.license property and an unconfigured app all count as valid without
		// running a check.
		if (UserManager.isAdmin())
			return true;

		if (CASConf.getPropertyBoolean("skip.license", false)) {
			SLog.e("Skip license check");
			return true;
		}

		if (!CASConf.isConfiguredAll()) {
			SLog.i("Application is not configured. Aborting checking license.");
			return true;
		}

		SLog.i("Checking licence..");
		boolean isValid = false;
		try {
			LicenseCheckoutReply licenseReply = LicenseUtils.isLicenceValid(
					CASConf.getDbHelper(), false);

			SLog.d("CHECK LICENSE: " + licenseReply.getState() + "    days="
					+ licenseReply.getNumberOfDays());

			// Only state 0 is valid; the warning dialog gets the state minus one, e.g. state 3 is
			// passed as 2.
			isValid = licenseReply.getState() == 0;

			if (!isValid && showWarnings && !isLicenseWarningPopupDisplayed) {
				isLicenseWarningPopupDisplayed = true;
				LicenseWarningDialog licDialog = LicenseWarningDialog
						.createLicenseWarningWillExpire(this,
								licenseReply.getState() - 1,
								licenseReply.getNumberOfDays());
				licDialog.show();
				return false;
			}

		} catch (TechnicalException e) {
			SLog.e(e);
			if (!isLicenseWarningPopupDisplayed) {
				isLicenseWarningPopupDisplayed = true;
				LicenseWarningDialog licDialog = LicenseWarningDialog
						.createLicenseInvalid(this);
				licDialog.show();
				return false;
			}
		} catch (BusinessException e) {

			// A BusinessException of type 32 shows the expired dialog; any other type shows the
			// invalid dialog.
			if (e.getType() == 32) {
				if (!isLicenseWarningPopupDisplayed) {
					isLicenseWarningPopupDisplayed = true;
					LicenseWarningDialog licDialog = LicenseWarningDialog
							.createLicenseExpired(this);
					licDialog.show();
					return false;
				}

			} else {
				if (!isLicenseWarningPopupDisplayed) {
					isLicenseWarningPopupDisplayed = true;
					LicenseWarningDialog licDialog = LicenseWarningDialog
							.createLicenseInvalid(this);
					licDialog.show();
					return false;
				}

			}

		}

		// Also reached for an invalid license when no dialog was shown, e.g. when one is already
		// open or showWarnings is false, so false means only that a dialog was just opened.
		return true;

	}

	/**
	 * Called when the license warning is ignored
	 */
	public void licenseWarningDialogIgnore() {
		// Clears the guard so later checks can show a dialog again, then runs the
		// licenseCheckoutSuccess hook.
		isLicenseWarningPopupDisplayed = false;
		licenseCheckoutSuccess();
	}

	/**
	 * Starts the license synchronization
	 */
	public void licenseWarningDialogRenew() {
		isLicenseWarningPopupDisplayed = false;
		// Starts sync type 51 with request code 0; its outcome comes back through the licenseSync
		// extra in onActivityResult.
		startSync(51);
	}

	/** Operations before Smopa closing */
	public void licenseWarningDialogClose() {
		isLicenseWarningPopupDisplayed = false;
		closeApplication();
	}

	/**
	 * Empty by default; subclasses override it to continue after the user ignores the license
	 * warning.
	 */
	public void licenseCheckoutSuccess() {

	}

	/**
	 * Force close the APP.
	 */
	protected void closeApplication() {

		// A Throwable is passed only so the log records the call stack; nothing is thrown.
		if (SLog.severityInfoEnabled) {
			SLog.i("closeApplication: " + this, new Throwable("stacktrace"));
		}

		closeSmopa = true;

		finish();
	}

	/**
	 * Boolean.valueOf yields true only for the text "true" in any letter case, so a null or other
	 * value in setting 3 means not blacklisted.
	 */
	protected Boolean isBlacklistedDevice() throws TechnicalException {

		Boolean blacklisted = false;

		try {
			blacklisted = Boolean
					.valueOf(CASConf
							.getDbHelper()
							.getSimpleDao(CasApiSetting.class)
							.queryForId(Integer
									.valueOf(3))
							.getValue());

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

		return blacklisted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SLog.i("SCREEN: onActivityResult: " + this + ", request:" + requestCode
				+ ", result: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		SLog.i("isAutoLoginOutEnabled: " + isAutoLoginOutEnabled());
		// The result is passed up only while this screen has auto-logout enabled, so the unwinding
		// stops at the first screen where insideApp is false.
		if (isAutoLoginOutEnabled()) {
			if (resultCode == RESULT_RETURN_TO_LOGIN_SCREEN) {
				SLog.i("RESULT_RETURN_TO_LOGIN_SCREEN");
				setResult(resultCode);
				finish();
				return;
			}
		}
		// Only the two licenseSync values below open a dialog, and only when none is open; any
		// other value is ignored.
		if (data == null) {
			return;
		}
		String licRes = data
				.getStringExtra("licenseSync");

		if (licRes == null)
			return;

		if ("SYNC_LICENSE_INVALID".equals(licRes)) {
			SLog.e("License Invalid");
			if (!isLicenseWarningPopupDisplayed) {
				isLicenseWarningPopupDisplayed = true;
				LicenseWarningDialog licDialog = LicenseWarningDialog.createLicenseInvalid(this);
				licDialog.show();
			}
		}
		if ("SYNC_LICENSE_EXPIRED".equals(licRes)) {
			SLog.e("License Expired");
			if (!isLicenseWarningPopupDisplayed) {
				isLicenseWarningPopupDisplayed = true;
				LicenseWarningDialog licDialog = LicenseWarningDialog
						.createLicenseExpired(this);
				licDialog.show();
			}
		}
	}
	
	/**
	 * Waits 2000 ms at minimum priority before the check, and an interrupt just cuts the wait
	 * short; the notification is posted to the main thread because UI calls must run there.
	 */
	private void checkThereIsEnoughSpaceOnSDCardAync() {

		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep( 2000 );
				} catch (InterruptedException e) {
				}
				
				if( ! CACConf.isAvaliableRequiredSpaceOnSDCard() ) {
					getMainHandler().post(new Runnable() {						
						@Override
						public void run() {
							SmopaNotificationManager.getInst().showOrReplace( getString(R.string.noEnoughFreeSpaceTitle), getString(R.string.noEnoughFreeSpaceMsg));
						}
					});
				}
				
			}
		});

		t.setName("Thread-Checking-Free-Space");
		t.setPriority( Thread.MIN_PRIORITY );
		t.start();
	}
	
	/**
	 * With required 500 and free 300 it returns false and shows the dialog, whose OK button starts
	 * the configuration anyway and whose close button sets closeSmopa.
	 */
	private boolean checkThereIsEnoughSpaceOnSDCard(final Bundle savedInstanceState) {

		long requiredFreeSpace = CACConf.getRequiredFreeSpaceOnSDCard();
		
		boolean ret = requiredFreeSpace <= MemUtils.getFreeSpaceOnSDCard();

		if( !ret ) {
			SDcardNotEnoughFreeSpaceDialog dialog = new SDcardNotEnoughFreeSpaceDialog(this, requiredFreeSpace, false);
			dialog.setOnOkClick(new View.OnClickListener() {
				
				public void onClick(View v) {
					StartConfigurationAsyncTask task = new StartConfigurationAsyncTask(
							SmopaBaseActivity.this);

					task.execute(savedInstanceState);
					// As in onCreate: configuration is no longer pending, and the screen stays
					// blocked until it ends.
					callAsyncConfiguration = false;
					setBlocked(true);
				}
			});

			dialog.setOnCloseApplicationClick( new View.OnClickListener() {
				
				public void onClick(View v) {
					closeSmopa = true;
					finish();
				}
			});
			
			dialog.show();
		}

		return ret;
	}

	protected boolean isTimeChangedManagerEnabled() {
		return true;
	}

	protected Boolean startSync(final int syncType) {
		return startSync(syncType, 0);
	}

	/**
	 * Only connectivity is checked: offline shows an alert instead of starting the sync screen,
	 * and true is returned in both cases.
	 */
	protected Boolean startSync(final int syncType, final int request) {

		if (InternetUtils.isConnectedToNetwork(getApplicationContext())) {
			Intent i = new Intent(this, CACConf.getSyncProgressActivity());
			i.putExtra("arg_sync_type", syncType);

			startActivityForResult(i, request);

		} else {

			SmopaSimpleAlert.showAlert(R.string.dialogInformation,
					R.string.offline, this);
		}
		return true;
	}

	protected boolean isDatabaseConfigured() {
		return StartConfigurationAsyncTask.isConfigured();
	}

	protected boolean isAutoLoginOutEnabled() {
		return insideApp;
	}

	/**
	 * Subclasses return true to stay open while smopaCrashed is set.
	 */
	protected boolean isScreenCanBeAlone() {
		return false;
	}

	/**
	 * Passing 0 turns off the next auto-logout check in onResume.
	 */
	public static void setTimestamp(long timestamp) {
		mLastActivityTimestamp = timestamp;
	}

	public static void markSmopaToClose() {
		closeSmopa = true;
		smopaCrashed = false;
	}

	/**
	 * Restores the startup state: not closing, and smopaCrashed true again.
	 */
	public static void resetSmopaToClose() {
		closeSmopa = false;
		smopaCrashed = true;
	}

	public static boolean isSmopaClosing() {
		return closeSmopa;
	}

	/**
	 * Routing every launch through startActivityForResult with request code 0 means each child's
	 * result reaches onActivityResult, which the auto-logout chain depends on.
	 */
	@Override
	public void startActivity(Intent intent) {
		startActivityForResult(intent, 0);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		SLog.i("SCREEN: Starting activity for results: " + intent
				+ " requestCode: " + requestCode + " from: " + this);
		super.startActivityForResult(intent, requestCode);
	}

	public static void setMfiMockup(boolean state) {
		SLog.i("MfiMockup: " + state);
		mfiMockup = state;
	}

	public static void setShowLockScreen(boolean state) {
		showLockscreen = state;
	}

	/**
	 * Set while configuration or an SD-card dialog is pending and cleared in onDestroy; the
	 * package-private setter lets classes in this package such as the configuration task change
	 * it.
	 */
	private boolean isBlcoked = false;

	protected boolean isBlocked() {
		return isBlcoked;
	}

	void setBlocked(boolean blocked) {
		isBlcoked = blocked;
	}

	protected void lockDevice() {

		// The progress dialog is indeterminate and cannot be cancelled, and it covers the 2000 ms
		// wait, the optional backup and the delete that run in the background.
		AsyncTask<Void, Void, Void> dbTask = new AsyncTask<Void, Void, Void>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(
						SmopaBaseActivity.this, "","Loading...", true, false);
			}

			protected Void doInBackground(Void... args) {
				try {
					Thread.sleep(2000);
				} catch (Exception ex) {
					SLog.e(ex);
				}
				
				// Backups of both database files are made only when DEVICE_LOCK equals 1; a failed
				// copy is only logged, and the files are deleted either way.
				if (SConf.getInteger("DEVICE_LOCK") == 1) {
					File plaintext = CASConf.getDatabaseFile();
					File encrypted = new File(plaintext.getParentFile(), "smopa_encrypted.db");
					File backupPlain = new File(plaintext.getParentFile(), "smopa_backup.db");
					File backupEncrypted = new File(plaintext.getParentFile(), "smopa_encrypted_backup.db");

					try {
						// The FileInputStream is opened before copyfile is called, so a missing
						// source file fails here and is caught by the catch below.
						copyfile(new FileInputStream(plaintext), backupPlain);
						copyfile(new FileInputStream(encrypted), backupEncrypted);
					} catch (Exception e) {
						SLog.e(e);
					}
				}
				deleteDB();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					// dismiss can throw when the window is already gone, so the error is swallowed
					// and closing still goes ahead.
					dialog.dismiss();
				} catch (Throwable e) {
					// dismissing an already dismissed dialog
				}
				closeSmopa = true;
				finish();
			}
		};

		dbTask.execute();
	}

	/**
	 * When CASConf is not configured it is initialized just long enough to resolve the database
	 * path and is reset afterwards; delete simply returns false for a missing file.
	 */
	private void deleteDB() {
		boolean resetConf = false;

		if (!CASConf.isConfigured()) {
			CASConf conf = CASConf.getInstance(this);
			conf.initAll(this);
			resetConf=true;
		}

		File plaintext = CASConf.getDatabaseFile();
		File encrypted = new File(plaintext.getParentFile(), "smopa_encrypted.db");

		SLog.i("Removing db file: " + plaintext.getAbsolutePath());
		plaintext.delete();
		SLog.i("Removing db file: " + encrypted.getAbsolutePath());
		encrypted.delete();

		if(resetConf) {
			CASConf.resetConfigured();
		}
	}

	/**
	 * Takes ownership of in; for example, 2500 bytes are copied as chunks of 1024, 1024 and 452,
	 * and any I/O failure is rethrown as a TechnicalException.
	 */
	private void copyfile(InputStream in, File dst) throws TechnicalException {
		// Both streams are closed whether the copy succeeds or fails.
		try (in; OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (FileNotFoundException ex) {
			throw new TechnicalException(ex);
		} catch (IOException e) {
			throw new TechnicalException(e);
		}
	}
}
