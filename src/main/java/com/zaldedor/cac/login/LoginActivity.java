/*
 * Runs the login screen: it lists local users in a spinner, preselects the last user who logged
 * in, checks the entered PIN against local format rules and a failed-attempt lockout, then
 * verifies it with SmopaSqlQuery.isLoginSuccess. A successful check moves through a chain of
 * steps: authorize, loginSuccess (optional time-changed dialog), checkLicenseAtLogIn,
 * licenseCheckoutSuccess (optional update dialog), licenseCheckoutSuccess2 and perfromLogin, which
 * sets the result and finishes. Every step reads and updates the shared selectedUser field.
 * New-user registration starts a sync and waits for a broadcast on a receiver registered for that
 * one request. The static isOnLogin flag tracks whether this screen is active.
 */
package com.zaldedor.cac.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cac.utils.dialog.InvalidDeviceSerialNumberDialog;
import com.zaldedor.cac.utils.interfaces.ICloseApplication;
import com.zaldedor.cac.utils.interfaces.IPerfomSync;
import com.zaldedor.cac.utils.update.UpdateDialog;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.XmlMatch;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDateFormat;
import com.zaldedor.cas.utils.scheduler.SchedulerManager;
import com.zaldedor.cas.utils.update.UpdateMetaInfo;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class LoginActivity extends SmopaServiceActivity {

	/**
	 * onActivityResult continues the login with checkLicenseAtLogIn only when this request returns
	 * result code 10.
	 */
	public static final int REQUEST_UPDATE_TIMESTAMP = 100; // request code of the time-changed dialog
	
	// ---------------------------------------------------------------------
	private Spinner spinner;
	private EditText passwordView;
	private TextView versionView;
	/**
	 * Rebuilt on every refresh; the spinner listener reads the selected user from whichever
	 * adapter is current.
	 */
	private IdObjectAdapter<CasUser> adapter;
	/**
	 * Set by spinner selection, replaced with a fresh database row on submit, then read and
	 * persisted by every later login step and by the lockout counters.
	 */
	private CasUser selectedUser;
	/**
	 * Static so other code can query it through isOnLoginScreen; set on create, resume and
	 * activity result, cleared on destroy, on confirmed exit and on successful login.
	 */
	private static boolean isOnLogin = false;

	@Override
	protected void initGui() {
		setContentView(R.layout.cac_login_activity);
		spinner = (Spinner) findViewById(R.id.loginSpinner);
		passwordView = (EditText) findViewById(R.id.password);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedUser = adapter.getItem(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action runs the same path as the submit button, with a null
				// view.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					onSubmitButtonClicked(null);
					return true;
				}
				return false;
			}
		});
		// Only used when the registration receiver is registered for a new-user request.
		mIntentFilter = new IntentFilter("SMOPA_SYNC_NEW_USER_REGISTRATION");
		
		SmopaNotificationManager.getInst().notifyUser(getString(R.string.mms));
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		isOnLogin = true;
		SchedulerManager.updateScheduler(getApplicationContext());
	}
	

	@Override
	protected void onDestroy() {
		isOnLogin = false;
		// The flag guards against unregistering a receiver that is not registered, which Android
		// rejects with an exception.
		if (registrationReceiverRegistered)
			unregisterReceiver(registrationReceiver);
		super.onDestroy();
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		isOnLogin = true;
	}
	
	private IntentFilter mIntentFilter;
	/** True while registrationReceiver waits for a registration broadcast. */
	private boolean registrationReceiverRegistered = false;

	/**
	 * On the registration broadcast, shows an alert chosen by the "success" extra, reloads the
	 * user list so a new user appears, then unregisters itself and clears the flag so the next
	 * request can register again.
	 */
	private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("success", false)) {
				SmopaSimpleAlert.showAlert(R.string.dialogInformation, R.string.loginScreenUserAdded, LoginActivity.this);
				refresh();
			} else {
				SmopaSimpleAlert.showAlert(R.string.dialogInformation, R.string.loginScreenUserIsNotAssigned, LoginActivity.this);
			}
			refresh();	
			unregisterReceiver(registrationReceiver);
			registrationReceiverRegistered = false;
		}
	};
	
	@Override
	protected void loadData() throws Exception {
		// Unless configuration skips it, compares the DEVICE-ID tag of the decrypted license with
		// this device's serial; a missing or different value opens a dialog whose only action
		// closes the app, and any failure while reading the license closes the app as well.
		if (!CASConf.getPropertyBoolean("skip.serial.check", false)) {
			try {
				String subscriberID = null;
				String license = LicenseUtils.decryptLicense(CASConf.getDbHelper());
				String deviceSerialNumber = XmlMatch.getTag("DEVICE-ID", license);
				if (deviceSerialNumber == null	|| !deviceSerialNumber.equals(DeviceInfo.getDeviceSerialNumber())) {
					showInvalidDeviceSerialNumberDialog(R.string.cac_invalid_device_serial_number_txt);
				}
			}
			catch (Throwable e) {
				SLog.e(e);
				SmopaSimpleAlert.showToastActionFailed(this);
				closeApplication();
			}
		}
	}
	
	private void showInvalidDeviceSerialNumberDialog(int txtRes) {
		InvalidDeviceSerialNumberDialog dialog = new InvalidDeviceSerialNumberDialog(this, txtRes);
		dialog.setOnCloseApplicationClick(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				closeApplication();
			}
		});
		dialog.show();
	}

	@Override
	public void refresh() {
		// Display text is built by formatUserName, and the default position is the first entry.
		adapter = new IdObjectAdapter<CasUser>(this, SmopaSqlQuery.getUserList(this)) {
			@Override
			public String getDisplayedText(CasUser user) {
				return formatUserName(user);
			}

			@Override
			public int getDefaultPosition() {
				return 0;
			}
		};
		spinner.setAdapter(adapter);
		// Maps the last logged-in user's database id to a spinner position; a negative result
		// (user not in the list) falls back to the first entry.
		int position = adapter.getItemIdByDbId(SmopaSqlQuery.getLastLoggedInUserDbId(this));
		spinner.setSelection(position < 0 ? 0 : position);
	}
	
	private String formatUserName(CasUser user) {
		// With a null last name only the first name is shown; otherwise last name, a space and
		// first name, e.g. "Doe" and "Ann" give "Doe Ann".
		return user.getLastName() == null ? user.getFirstName() : user.getLastName() + " " + user.getFirstName();
	}

	@Override
	public void onBackPressed() {
		SmopaSimpleAlert.showAlert(this, R.string.dialogExit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeSmopa = true;
				// Exit confirmation clears the login flag before finishing.
				isOnLogin = false;
				finish();
			}
		});
	}

	public boolean onSearchRequested() {
		// Returning false blocks the search UI on this screen.
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloads the user list so it reflects any changes made while the activity stayed in the
		// back stack.
		refresh();
	}

	public void onSubmitButtonClicked(View target) {
		SLog.i("onSubmitButtonClicked");
		try {
			int userId = selectedUser.getId();
			// a synchronization of another user is running right now
			if(SyncWorker.getIsSynronizing() && userId != UserManager.getUser().getId()){
				SLog.w("Another user is synchronizing");
				SmopaSimpleAlert.showToast(this, R.string.synchronizationOfAnotherUserIsGoingOn);
				return;
			}
			
			ClientDaoIfc<CasUser> userDao = CASConf.getDbHelper().getClientDao(CasUser.class);
			
			// Reloads the user from the database so the lockout counter and lock time reflect the
			// latest stored values rather than the adapter's copy.
			selectedUser = userDao.queryForId(userId);
			// The login string is only tested for emptiness in isValid; a user missing from the
			// database gives "" and so the username error.
			String login = selectedUser==null ? "" : selectedUser.getFirstName() + selectedUser.getServerId();
			String password = passwordView.getText().toString();


			// Order matters: an active lock rejects at once, while an expired lock whose counter
			// is still at the threshold is reset here so the user gets a fresh set of attempts.
			if (userIsBlockedTimeNotExceed()) {
				onUserBlocked();
				SLog.w("User is blocked Time Not Exceed");
				return;
			} 
			if (userIsBlocked()) {
				userClearFailedLoginAttempts();
				userClearFailedLoginLockTime();
			} 
			// Local format rules run first; the database password check happens only in authorize.
			if (isValid(login, password, this, passwordView)) {
				authorize(password);
			} else {
				SLog.w("Password is not valid");
			}
		} catch (Exception e) {
			SLog.e(e);
		}
	}

	public void onForgotButtonClicked(View target) {
		// Without a configured admin number only a failure toast is shown.
		String adminPhoneNumber = SConf.getString("ADMIN_CONTACT_NUMBER");
		if (adminPhoneNumber != null) {
			SmopaSimpleAlert.showForgotPasswordAlert(adminPhoneNumber, this);
			spinner.requestFocus();
		} else {
			SLog.c("ADMIN_CONTACT_NUMBER is not provided (null)");
			SmopaSimpleAlert.showToastActionFailed(this);
		}
	}

	public void onNewUserButtonClicked(View target) {
		new LoginPasswordDialog(LoginActivity.this) {
			public void onConfirm(String login, String password) {
				// The receiver is registered before the sync starts so its result broadcast cannot
				// arrive unheard; the sync gets the entered PIN and username in a bundle.
				registerReceiver(registrationReceiver, mIntentFilter);
				registrationReceiverRegistered = true;
				Bundle properties = new Bundle();
				properties.putString("pin", password);
				properties.putString("username", login);
				startSync(46, properties);
				
				dismiss();
			}
		}.show();
	}

	/**
	 * we do not need special checking in the LoginActivity 
	 */
	@Override
	protected boolean onLicenseCheck(boolean showWarningDialog) {
		return true;
	}
	
	private void authorize(String password) {
		try {
			// On a password match the failure counter is reset; unless license checks are skipped,
			// a bound service messenger is required before going on.
			if (SmopaSqlQuery.isLoginSuccess(this, selectedUser, password)) {
				userClearFailedLoginAttempts();
				if(!CASConf.getPropertyBoolean("skip.license", false) && getOutMessenger() == null){
					SLog.e("outMessanger not bound");
					SmopaSimpleAlert.showToast(this, R.string.validationService);
					return;
				}

				// Admins log in directly, bypassing the blacklist, password-creation, time-changed
				// and license steps.
				if (selectedUser.getIsAdmin()!=null && selectedUser.getIsAdmin()){
					login(selectedUser.getId());
					perfromLogin();
					return;
				}

				if ((selectedUser.getIsBlacklisted())||(isBlacklistedDevice())){
					loginSuccess();
					return;
				}else if ((selectedUser.getLastLoginDate() != null && selectedUser.getPin() != null) || Boolean.TRUE.equals(selectedUser.getIsAdmin())) {
					loginSuccess();
				} else {
					SLog.i("Creating new password");
					new CreateDevicePasswordDialog(this, selectedUser) {
						@Override
						public void onNewPassword(String newPassword) {
							try {
								selectedUser.setPin(SmopaUtils.getEncryptedPassword(newPassword));
								ClientDaoIfc<CasUser> userDao = CASConf.getDbHelper().getClientDao(CasUser.class);
								userDao.update(selectedUser, UserManager.getUser());
								
								SmopaSimpleAlert.showToast(LoginActivity.this, R.string.loginScreenPasswordCreated);
								loginSuccess();
							} catch (Exception e) {
								SmopaSimpleAlert.showToastActionFailed(LoginActivity.this);
								SLog.e(e);
							}
						}
					}.show();
				}
	
			} else {
				SLog.i("Failed to login");
				// A wrong password raises the counter; reaching the threshold locks the user and
				// shows the blocked alert, otherwise the field gets an invalid error.
				if (userFailedLoginAttempt()) {
					onUserBlocked();
				} else {
					SmopaUtils.setViewError(passwordView, R.string.validationInvalid);
				}
	
			}
		} catch (Exception e) {
			SLog.e(e);
		}
	}

	private void loginSuccess() {
		// With license checks skipped, the license decryption and the time-changed check are both
		// bypassed.
		if (CASConf.getPropertyBoolean("skip.license", false)) {
			licenseCheckoutSuccess();
			return;
		}
		
		try {
			LicenseUtils.decryptLicense(CASConf.getDbHelper());
		} catch (Exception e) {
			SLog.e(e);
		}
		
		// Admins skip the time-changed dialog.
		if((selectedUser.getIsAdmin() !=null && selectedUser.getIsAdmin())){
			checkLicenseAtLogIn();
			return;
		}
		
		// When the dialog is shown, the login resumes in onActivityResult with
		// REQUEST_UPDATE_TIMESTAMP.
		if (timeChangedManager.showIfTimeChangedDialogIsNeeded(REQUEST_UPDATE_TIMESTAMP)) {
			SLog.w("Time has been changed");
			return;
		}
		checkLicenseAtLogIn();
	}

	private void checkLicenseAtLogIn() {
		// Non-admins must pass the base class license check, which may show a warning dialog;
		// failure stops the login here.
		if((selectedUser.getIsAdmin()==null || !selectedUser.getIsAdmin()) //not Admin
				&& !super.onLicenseCheck(true)){
				SLog.w("Licesse is incorrect");
				return;
		}
		licenseCheckoutSuccess();
	}
	
	@Override
	public void licenseCheckoutSuccess(){
		// The user is logged into UserManager and the service before the blacklist sync and the
		// update check, which both run for that user.
		login(selectedUser.getId());
		if (syncBlacklist()) {
			SLog.i("Device is blacklisted");
			return;
		} 
		
		// show www-update version dialog
		UpdateMetaInfo metainfo =  UpdateDialog.loadMetaInfo();
		SLog.i("UpdateDialog.isNewSoftwareAvailable()" + UpdateDialog.isNewSoftwareAvailable());
		// If an update dialog is shown, cancelling it continues with licenseCheckoutSuccess2, and
		// its close action marks the app to close; with no meta info or no dialog the login
		// continues directly.
		if (metainfo != null) {
			final Dialog updateAlertDialog = UpdateDialog.showUserUpdateDialogWhenNeeded(this,
					new ICloseApplication() {
						@Override
						public void closeApplication() {
							SmopaBaseActivity.markSmopaToClose();
							isOnLogin = false;
							LoginActivity.this.closeApplication();
						}
					}, 
					new IPerfomSync() {
						@Override
						public void perfomSynchronization(int op, int code) {
							startSync(op, code);
						}
					}, 
					false
					);	
			
			if (updateAlertDialog != null) {
				updateAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						licenseCheckoutSuccess2();
					}
				});
				SLog.i("Showed update dialog");
				return;
			}
		} 
		licenseCheckoutSuccess2();
	}

	public void licenseCheckoutSuccess2(){
		try {
			// Final gate: login finishes only when neither the user nor the device is blacklisted;
			// if the device check throws and the user is blacklisted, sync operation 4 is started.
			if(!(UserManager.getUser().getIsBlacklisted()) && (!isBlacklistedDevice())) {
				perfromLogin();
			} else {
				SLog.w("User or device is blacklisted");
			}
		} catch (TechnicalException e) {
			SLog.e(e);
			if(UserManager.getUser().getIsBlacklisted()){
				startSync(4);
			}
		}
	}
	
	private void perfromLogin() {
		// Reports REQ_SUCCESS to the caller, stores the login info, clears the login flag and
		// finishes.
		setResult(REQ_SUCCESS);
		updateLoginInfo();
		isOnLogin = false;
		finish();
	}

	private void updateLoginInfo() {
		try {
			// One server time is used both for the stored "yyyy MM dd HH:mm:ss" string and for the
			// user's last login date; that saved date makes authorize skip PIN creation on later
			// logins.
			Date lastLoginDate = new ServerDate();
			SmopaDateFormat sdf = new SmopaDateFormat("yyyy MM dd HH:mm:ss");
			SConf.set("LOGGEDIN_USERID", UserManager.getUser().getServerId(), 1);
			SConf.set("LOGGEDIN_USERNAME", formatUserName(UserManager.getUser()), 1);
			SConf.set("USER_LAST_LOGGEDIN_DATE", sdf.format(lastLoginDate), 1);

			CasUser user = UserManager.getUser();
			user.setLastLoginDate(lastLoginDate);
			CASConf.getDbHelper().getSimpleDao(CasUser.class).update(user);
		} catch (SQLException e) {
			SLog.i(e);
		}
	}

	private void onUserBlocked() {
		SmopaSimpleAlert.showError(R.string.dialogWarning, R.string.validationBlocked, this);
	}

	// ---------------------------------------------------------
	public static boolean isValid(String login, String password, Context context, View passwordView) {
		// Only the first failing rule sets an error: both fields empty gives the combined message,
		// an empty login gives the username message, otherwise the password rules decide.
		if (login.equals("") && password.equals("")) {
			SmopaUtils.setViewError((TextView) passwordView, R.string.validationUsernamePassword);
			return false;
		} else if (login.equals("")) {
			SmopaUtils.setViewError((TextView) passwordView, R.string.validationUsername);
			return false;
		} else if (!isPasswordValid(context, password, passwordView))
			return false;
		return true;

	}

	public static boolean isValid(String password, Context context, View passwordView) {
		// Passes a non-empty placeholder login so only the password rules apply.
		return isValid("notempty", password, context, passwordView);
	}

	/**
	 * Rules in order: not empty, 5 to 7 characters, no leading '0', not a palindrome, and no
	 * character three times in a row; each failure sets its own error on the view.
	 */
	public static boolean isPasswordValid(Context context, String password, View passwordView) {
		if (password.equals("")) {
			SmopaUtils.setViewError((TextView) passwordView, R.string.validationPassword);
			return false;
		}
		// Check password rules
		else if (password.length() < 5 || password.length() > 7) {
			SmopaUtils.setViewError((TextView) passwordView, R.string.validationPasswordLength);
			return false;
		} else if (password.charAt(0) == '0') {
			SmopaUtils.setViewError((TextView) passwordView, R.string.provisioningScreenPassword0);
			return false;
		}
		// check palindrome
		else {
			// Compares mirrored characters up to the middle; e.g. "12321" has half 2, matches at i
			// 0 and 1, reaches i == half and is rejected, while "12345" breaks at i 0.
			int i = 0;
			int half = password.length() / 2;
			while (i < half) {
				// if first != last
				if (password.charAt(i) != password.charAt(password.length() - i - 1)) {
					break;
				}
				i++;
			}
			if (i == half) {
				SmopaUtils.setViewError((TextView) passwordView, R.string.provisioningScreenPasswordPalindrome);
				return false;
			}
		}

		// the same character three or more times in a row
		char cur = 0;
		// count is the number of repeats after a character's first occurrence; "11123" reaches
		// count 2 at index 2 and is rejected, while "11211" passes.
		int count = 0;
		for (int i = 0; i < password.length(); i++) {
			if (i != 0 && password.charAt(i) == cur) {
				count++;
				if (count >= 2) {
					SmopaUtils.setViewError((TextView) passwordView, R.string.provisioningScreenPasswordRepeat);
					return false;
				}
			} else {
				cur = password.charAt(i);
				count = 0;
			}
		}

		// check all same
		int i = 1;
		while (i < password.length()) {
			if (password.charAt(i) != password.charAt(i - 1))
				break;
			i++;
		}
		if (i == password.length()) {
			SmopaUtils.setViewError((TextView) passwordView, R.string.validationPasswordSame);
			return false;
		}

		return true;
	}

	/**
	 * check that the password does not contain the user's date of birth
	 * @param casUser 
	 * @param password
	 * @param passwordView show error if needed
	 * @return true if the password contains the date of birth
	 */
	public static boolean isBirthdayInPassword(CasUser casUser, String password, TextView passwordView) {
		// Formats the birth date with each birthday pattern and reports true on the first one
		// found inside the password, after setting the error; no birth date means no check.
		Date userBirthday = casUser.getDateOfBirth();
		if( userBirthday == null ){
			return false;// no need to check
		}
		for (SmopaDateFormat sdf : DateFormats.DATE_FORMATS_BIRTHDAYS ){
			if( password.contains(sdf.format(userBirthday)) ){
				SmopaUtils.setViewError(passwordView, R.string.provisioningScreenPasswordBirthday);
				return true;
			}
		}
		return false;
	}

	private void userClearFailedLoginAttempts() throws SQLException{
		// Persisted at once so the reset survives even if the login stops later in the chain.
		selectedUser.setFailedLoginAttempts(0);
		CASConf.getDbHelper().getSimpleDao(CasUser.class).update(selectedUser);
	}

	private void userClearFailedLoginLockTime() throws SQLException {
		selectedUser.setFailedLoginLockTime(null);
		CASConf.getDbHelper().getSimpleDao(CasUser.class).update(selectedUser);
	}

	private Boolean userFailedLoginAttempt() throws SQLException {
		// A null counter counts as 0; after the increment the value is saved, and reaching the
		// threshold sets a lock time, e.g. with the default 5 the fifth failure locks the user for
		// the default 60 seconds.
		Integer failedLoginAttempts = selectedUser.getFailedLoginAttempts();
		if (failedLoginAttempts==null){
			failedLoginAttempts=0;
		}
		selectedUser.setFailedLoginAttempts(failedLoginAttempts+1);
		CASConf.getDbHelper().getSimpleDao(CasUser.class).update(selectedUser);
		if (userIsBlocked()) {
			userBlockForTime();
			return true;
		}
		return false;
	}

	private Boolean userIsBlocked() {
		// Threshold from SConf, defaulting to 5 attempts when not configured.
		Integer attempts = SConf.getInteger("LOCK_USER_LOGIN_AFTER_X_ATTEMPTS");
		if (attempts==null) {
			attempts = 5;
		}
		Integer failedLoginAttempts = selectedUser.getFailedLoginAttempts();
		if (failedLoginAttempts == null) {
			failedLoginAttempts=0;
		}
		return failedLoginAttempts>=attempts;
	}

	private Boolean userIsBlockedTimeNotExceed() {
		// The user is locked while the stored lock time is after the current server time.
		Date dateNow = new ServerDate();
		return (selectedUser.getFailedLoginLockTime()!=null) &&
				selectedUser.getFailedLoginLockTime().after(dateNow);
	}

	private void userBlockForTime() throws SQLException {
		Date dateNow = new ServerDate();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateNow);
		// Lock length in seconds from SConf, defaulting to 60.
		Integer blockTime = SConf.getInteger("LOCK_USER_LOGIN_TIME");
		if (blockTime==null) {
			blockTime = 60;
		}
		cal.add(Calendar.SECOND, blockTime);
		dateNow = cal.getTime();
		selectedUser.setFailedLoginLockTime(dateNow);
		CASConf.getDbHelper().getSimpleDao(CasUser.class).update(selectedUser);
	}

	@Override
	protected boolean isAutoLoginOutEnabled() {
		return false; // User is not logged in, so nobody would be auto logged out
	}

	@Override
	protected boolean isTimeChangedManagerEnabled() {
		// The login flow calls timeChangedManager itself in loginSuccess, after the password is
		// verified.
		return false;
	}

	@Override
	protected void onMsgFromService(Message msg) {
		// For messages 9 and 10 with a logged-in user, shows an error if the user or the device is
		// blacklisted; message 53 resumes the login at loginSuccess.
		switch(msg.what){
		case 9:
		case 10:
			CasUser user = UserManager.getUser();
			if(user != null){
				if(user.getIsBlacklisted()){
					SmopaSimpleAlert.showError(R.string.mms, R.string.blacklistedUser, LoginActivity.this);
					break;
				}
				
				try {
					if(isBlacklistedDevice()){
						SmopaSimpleAlert.showError(R.string.mms, R.string.blacklistedDevice, LoginActivity.this);
						break;
					}
					if(msg.what == 10){
					}
				} catch (TechnicalException e) {
					SLog.e(e);
				}
			}
			break;
		case 53:
			loginSuccess();
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isOnLogin = true;
		if (requestCode == REQUEST_UPDATE_TIMESTAMP) {
			if (resultCode == 10) {
				checkLicenseAtLogIn();
			}
		} else {
			// Results of any other request are passed on as this activity's own result.
			setResult(resultCode, data);
		}
	}
	
	protected void login(Integer userId){
		SLog.d("login: " +this);
		try {
			SLog.d("user authorization: " +  userId);
			
			// Logs the user into UserManager and sends message 20 with the user id to the service;
			// a TechnicalException only shows a notification and is logged.
			UserManager.login(userId);
			sendMsgToService(20, userId, 0, null);
			
		} catch (TechnicalException e) {
			SmopaNotificationManager.getInst().notifyUser("Could not log in.");
			SLog.e(e);
		}
	}
	
	public static boolean isOnLoginScreen(){
		return isOnLogin;
	}
}
