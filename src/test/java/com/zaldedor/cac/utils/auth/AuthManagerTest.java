/*
 * Drives AuthManager's customer and user authentication through its dialogs on a plain host
 * activity, using Robolectric shadows for the dialogs and Bluetooth. Each test sets the stored
 * credential and the AUTH_TYPE setting, then starts authentication with a callback that records
 * every success flag in order. It answers the PIN and retry dialogs, calling settle() to wait for
 * background work before reading the latest dialog. Results are compared as whole lists, so a
 * missing or extra callback fails the test.
 */
package com.zaldedor.cac.utils.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.lambdaworks.crypto.SCryptUtil;
import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CacParty;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthManagerTest extends AppTestCase {

	private Activity host;
	/**
	 * Success flags in callback order; an empty list means no result has been reported yet.
	 */
	private final List<Boolean> results = new ArrayList<Boolean>();
	private final AuthenticationInterface callback = new AuthenticationInterface() {
		public void onAuthenticated(CacParty party, String customerName, AuthManager.AuthTypes type, boolean success) {
			results.add(success);
		}
	};

	@Before
	public void host() {
		// A bare activity that only hosts the dialogs.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static CacParty party(String auth) {
		CacParty party = new CacParty();
		party.setLastName("Doe");
		party.setFirstName("John");
		party.setAuth(auth);
		return party;
	}

	/** Lets the dialog's background task finish (AsyncTask's serial executor runs in order). */
	private void settle() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// Queued behind any task already on the serial executor, so its countdown means those
		// tasks have run; idle() then delivers what they posted to the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(30, TimeUnit.SECONDS);
		idle();
	}

	private void enterPin(String pin) throws Exception {
		// The PIN dialog may open only after background work, so wait before looking it up.
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pin)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Answers the retry dialog, which must be the one showing. */
	private void retry(int button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.cac_customer_auth_retry), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void pinIsCheckedAgainstTheScryptHashWithRetry() throws Exception {
		SConf.set("AUTH_TYPE", "PIN", 3);
		// The stored credential is an scrypt hash with small cost parameters (N 16, r 1, p 1),
		// which keeps each check cheap.
		AuthManager.authenticateParty(host, party(SCryptUtil.scrypt("2468", 16, 1, 1)), callback);
		enterPin("1357");
		// A wrong PIN reports nothing yet: the retry dialog comes first, and retrying leads to a
		// new PIN entry.
		assertEquals(Collections.emptyList(), results);
		retry(DialogInterface.BUTTON_POSITIVE);
		enterPin("2468");
		// Only the final success is reported.
		assertEquals(Arrays.asList(true), results);
	}

	/** Pairs a card reader that will send the track, on a fresh connection. */
	private void swipe(String track) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Enables the adapter with the reader as its only bonded device, so it is the only device
		// that can be picked.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
		ShadowBluetoothDevice.reset();
		// Bytes fed into the socket's input stream are what the reader appears to send.
		shadowOf(reader.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder().write(track.getBytes("US-ASCII"));
	}

	@Test
	public void swipedCardIsCheckedAgainstTheHashOfItsNumber() throws Exception {
		String pan = "6012345678901234567";
		// The stored credential is the URL-safe Base64 of the SHA-1 of the card number.
		CacParty party = party(Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(pan.getBytes())));
		SConf.set("AUTH_TYPE", "SwipeCard", 3);
		// Track data with the card number between "%B" and the first "^", as in magnetic track 1.
		swipe("%B" + pan + "^DOE/JOHN^2512101000000000?;");
		AuthManager.authenticateParty(host, party, callback);
		settle();
		assertEquals(Arrays.asList(true), results);
		// A different card number does not match the hash, so the retry dialog appears, and
		// declining it reports false.
		swipe("%B6000000000000000000^ROE/JANE^2512101000000000?;");
		AuthManager.authenticateParty(host, party, callback);
		settle();
		retry(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(true, false), results);
	}

	@Test
	public void userConfirmsWithTheirOwnPin() throws Exception {
		CasUser admin = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(CasUser.ID_ADMIN_USER);
		// The admin's server PIN is what authenticateUser checks here.
		admin.setServerPin(SmopaUtils.getEncryptedPassword("4321"));
		CASConf.getDbHelper().getSimpleDao(CasUser.class).update(admin);
		AuthManager.authenticateUser(host, admin, callback);
		enterPin("1234");
		// Declining the retry reports false.
		retry(DialogInterface.BUTTON_NEGATIVE);
		// Back on the retry dialog fails it too
		AuthManager.authenticateUser(host, admin, callback);
		enterPin("1234");
		// Cancelling the retry dialog also reports false.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		AuthManager.authenticateUser(host, admin, callback);
		enterPin("4321");
		assertEquals(Arrays.asList(false, false, true), results);
	}

	@Test
	public void unsupportedMethodFailsAndNoMethodPasses() throws Exception {
		SConf.set("AUTH_TYPE", "NFC", 3);
		// An unsupported AUTH_TYPE fails at once and "none" succeeds at once; neither shows a
		// dialog.
		AuthManager.authenticateParty(host, party(null), callback);
		SConf.set("AUTH_TYPE", "none", 3);
		AuthManager.authenticateParty(host, party(null), callback);
		idle();
		assertEquals(Arrays.asList(false, true), results);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
