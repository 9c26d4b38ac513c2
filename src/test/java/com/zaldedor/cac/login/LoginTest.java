/*
 * Drives the login screen through its own handlers and checks the outcome in the activity result,
 * the PIN field's error text, toasts, dialogs and the stored CasUser row. Each test first seeds
 * users through the client DAO and then calls openLogin, which sets the shared login field. Only
 * after that can pinView and submit be used. submit types a PIN, calls the submit handler and
 * idles the looper, so every check after it sees settled state. Result code 3 is the value these
 * tests treat as a successful login.
 */
package com.zaldedor.cac.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cac.utils.dialog.LicenseWarningDialog;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.SmopaDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

/**
 * Login behind the licence check in force: the screen is created (its serial check closes the app
 * on this machine) and its own handlers are called.
 */
public class LoginTest extends AppTestCase {

	/**
	 * Screen under test, set by openLogin; null until then, so pinView and submit fail if called
	 * first.
	 */
	private LoginActivity login;

	/**
	 * Fetches the DAO afresh on each call, so every queryForId reads the current stored row.
	 */
	private ClientDaoIfc<CasUser> users() throws Exception {
		return CASConf.getDbHelper().getClientDao(CasUser.class);
	}

	/** Gives the admin the device PIN 13579. */
	private void adminPin() throws Exception {
		// Reads the stored admin row, sets the encrypted PIN and writes the row back, so the login
		// screen sees the PIN when it loads.
		CasUser admin = users().queryForId(CasUser.ID_ADMIN_USER);
		admin.setPin(SmopaUtils.getEncryptedPassword("13579"));
		users().update(admin);
	}

	/** Opens the login screen and selects the user in its list. */
	private void openLogin(int userId) {
		// Selects by matching ids rather than by position, because the list order depends on the
		// stored users. If no row matches, the selection stays as the screen set it.
		login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		Spinner spinner = (Spinner) login.findViewById(R.id.loginSpinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (((CasUser) spinner.getItemAtPosition(i)).getId() == userId)
				spinner.setSelection(i);
		// Lets the selection listener run before any PIN is typed.
		idle();
	}

	private EditText pinView() {
		return (EditText) login.findViewById(R.id.password);
	}

	private void submit(String pin) {
		pinView().setText(pin);
		// Passes null as the clicked view; the handler works from the typed PIN and the selected
		// user.
		login.onSubmitButtonClicked(null);
		idle();
	}

	private String text(int res) {
		return app.getString(res);
	}

	@Test
	public void adminLogsInWithResult3() throws Exception {
		adminPin();
		openLogin(CasUser.ID_ADMIN_USER);
		// The serial check in force: no licence here, so the screen closes the app.
		assertTrue(login.isFinishing());
		// The toast and the first notification both come from the screen closing the app. The
		// login handler still works on the finishing activity.
		assertEquals(text(R.string.actionFailed), ShadowToast.getTextOfLatestToast());
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(text(R.string.mms), note.extras.getString(Notification.EXTRA_TEXT));

		submit("13579");
		// Result 3 confirms success; the test then checks the logged-in user, the stored user name
		// and the stored last login date.
		assertEquals(3, shadowOf(login).getResultCode());
		assertEquals(Integer.valueOf(CasUser.ID_ADMIN_USER), UserManager.getUser().getId());
		assertEquals("Admin", SConf.getString("LOGGEDIN_USERNAME"));
		assertNotNull(users().queryForId(CasUser.ID_ADMIN_USER).getLastLoginDate());
	}

	@Test
	public void badlyFormedPinsAreRejectedWithoutCountingAnAttempt() throws Exception {
		adminPin();
		openLogin(CasUser.ID_ADMIN_USER);
		// Each pair is a PIN and the error it must raise. An empty PIN gives one message; 4 and 8
		// digits give the length message, so 5 passes that check. A leading zero, the palindrome
		// 13531 and the triple 3 in 13335 each have their own message.
		Object[][] cases = { { "", R.string.validationPassword }, { "1357", R.string.validationPasswordLength },
				{ "13579135", R.string.validationPasswordLength }, { "01357", R.string.provisioningScreenPassword0 },
				{ "13531", R.string.provisioningScreenPasswordPalindrome },
				{ "13335", R.string.provisioningScreenPasswordRepeat } };
		for (Object[] c : cases) {
			submit((String) c[0]);
			// The PIN is the assertion label, so a failure names the case.
			assertEquals((String) c[0], text((Integer) c[1]), String.valueOf(pinView().getError()));
		}
		// None of the six rejections reached the counter, so the stored attempt count is still
		// null.
		assertNull(users().queryForId(CasUser.ID_ADMIN_USER).getFailedLoginAttempts());
		assertFalse(shadowOf(login).getResultCode() == 3);
	}

	@Test
	public void failedAttemptsLockTheUserUntilTheServerClockPassesTheLockTime() throws Exception {
		adminPin();
		// Sets a limit of three failures. In the trace below, two wrong PINs only mark the field
		// invalid and the third sets a lock time.
		SConf.set("LOCK_USER_LOGIN_AFTER_X_ATTEMPTS", "3", 3);
		openLogin(CasUser.ID_ADMIN_USER);
		submit("24681");
		submit("24681");
		assertEquals(text(R.string.validationInvalid), String.valueOf(pinView().getError()));
		assertNull(users().queryForId(CasUser.ID_ADMIN_USER).getFailedLoginLockTime());

		// Server time is taken before the third failure. The 58 s to 62 s window around the 60 s
		// default leaves room for the time spent between the read and the lock.
		long before = SmopaDate.serverCurrentTimeMillis();
		submit("24681");
		assertBlocked();
		// LOCK_USER_LOGIN_TIME defaults to 60 s, counted on the server's clock.
		long lock = users().queryForId(CasUser.ID_ADMIN_USER).getFailedLoginLockTime().getTime();
		assertTrue(lock > before + 58000 && lock < before + 62000);

		// The right PIN is refused while the lock holds, so the lock is checked before the PIN
		// itself.
		submit("13579");
		assertBlocked();
		assertFalse(shadowOf(login).getResultCode() == 3);

		// Moving the server clock 62 s ahead of now puts it past the lock time, which is about 60
		// s after the earlier read. The same right PIN then succeeds and the attempt count goes
		// back to 0.
		SmopaDate.setServerTime(System.currentTimeMillis() + 62000, null);
		submit("13579");
		assertEquals(3, shadowOf(login).getResultCode());
		assertEquals(Integer.valueOf(0), users().queryForId(CasUser.ID_ADMIN_USER).getFailedLoginAttempts());
	}

	/**
	 * Reads the blocked message from the latest dialog and dismisses it, so the next dialog check
	 * sees a new one.
	 */
	private void assertBlocked() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.validationBlocked),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.dismiss();
	}

	@Test
	public void firstLoginCreatesADevicePinThatIsNotTheBirthday() throws Exception {
		// The agent has only a server PIN and no device PIN. The first correct login therefore
		// opens a dialog to create a device PIN.
		CasUser agent = new CasUser();
		agent.setServerId("7");
		agent.setFirstName("Jane");
		agent.setLastName("Doe");
		agent.setIsVisible(true);
		agent.setIsAdmin(false);
		agent.setServerPin(SmopaUtils.getEncryptedPassword("24681"));
		agent.setDateOfBirth(new GregorianCalendar(1980, 4, 17).getTime());
		users().create(agent);
		openLogin(agent.getId());
		submit("24681");

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText pin = (EditText) dialog.findViewById(R.id.password);
		EditText confirm = (EditText) dialog.findViewById(R.id.passwordConfirm);
		// Calendar months count from zero, so 4 in the birth date is the fifth month. This PIN
		// spells the birthday as day, month and two-digit year and is refused, while the dialog
		// stays open and no PIN is stored.
		pin.setText("170580");
		confirm.setText("170580");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(text(R.string.provisioningScreenPasswordBirthday), String.valueOf(pin.getError()));
		assertTrue(dialog.isShowing());
		assertNull(users().queryForId(agent.getId()).getPin());

		pin.setText("13579");
		confirm.setText("13579");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The accepted PIN is stored encrypted in the same way as the test encrypts it.
		assertEquals(SmopaUtils.getEncryptedPassword("13579"), users().queryForId(agent.getId()).getPin());
		assertEquals(text(R.string.loginScreenPasswordCreated), ShadowToast.getTextOfLatestToast());
		// The agent goes on to the licence check, which refuses: no licence on this machine.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LicenseWarningDialog);
		assertFalse(shadowOf(login).getResultCode() == 3);
	}

	@Test
	public void forgotPinShowsTheAdminPhoneNumber() throws Exception {
		// The contact number is read from the stored setting. When that setting is cleared, the
		// handler shows the failure toast instead of a dialog.
		openLogin(CasUser.ID_ADMIN_USER);
		login.onForgotButtonClicked(null);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("+49 30 0000000"));

		SConf.set("ADMIN_CONTACT_NUMBER", (String) null, 3);
		login.onForgotButtonClicked(null);
		assertEquals(text(R.string.actionFailed), ShadowToast.getTextOfLatestToast());
	}
}
