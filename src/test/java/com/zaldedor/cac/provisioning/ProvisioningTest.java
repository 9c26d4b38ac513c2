/*
 * Takes a device through the provisioning form, the progress screen and the sync screen against
 * the test server, asserting how far provisioning gets and what error it reports. connect fills
 * the form through test and opens the progress screen the form starts. provision enters device id
 * and PIN, waits for the sync screen to finish and hands its result back to the progress screen.
 * Outcomes are read from the sync progress bar, the error extra of its result, the shown message
 * and the server's stored data. No licence is granted on this machine, so even a correct run ends
 * in the failed message.
 */
package com.zaldedor.cac.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cac.utils.baseactivities.ServerTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.DeviceInfo;

import org.junit.Test;

public class ProvisioningTest extends ServerTestCase {

	@Test
	public void provisioningEndsInFailedBecauseTheLicenceIsRefused() throws Exception {
		// With the right admin token the connection test passes and the form starts the progress
		// screen.
		ProvisioningProgressActivity progress = connect("12345678");
		assertEquals(DeviceInfo.getDeviceSerialNumber(), text(progress, R.id.deviceSerialNumber));
		// Only the length of the checksum is fixed here: four characters.
		assertEquals(4, text(progress, R.id.deviceSerialNumberCheckSum).length());
		SyncProgressActivity sync = provision(progress, "1000001", "2468");
		// steps 25 to 28 ran; 30 (failed) came back as result 2
		assertEquals(80, ((ProgressBar) sync.findViewById(android.R.id.progress)).getProgress());
		assertEquals(0, shadowOf(sync).getResultIntent().getIntExtra("error", -1));
		assertEquals(progress.getString(R.string.provFail), message());
		// The server marked the device as provisioned with these credentials even though the run
		// failed afterwards.
		assertTrue(serverData().contains("\"id\": \"1000001\", \"pin\": \"2468\", \"provisioned\": true"));
		assertEquals(0, (int) CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(12).getIntValue());
		// a second start goes on with the stored credentials and the stored HTTP choice
		sync = provision(next(form(), ProvisioningProgressActivity.class), "1000001", "2468");
		assertEquals(80, ((ProgressBar) sync.findViewById(android.R.id.progress)).getProgress());
	}

	@Test
	public void aDeviceProvisionedOnOtherHardwareIsRefused() throws Exception {
		ProvisioningProgressActivity progress = connect("12345678");
		SyncProgressActivity sync = provision(progress, "1000002", "1357");
		// Here the error extra is 56 and the message says the device was already provisioned.
		assertEquals(56, shadowOf(sync).getResultIntent().getIntExtra("error", 0));
		assertEquals(progress.getString(R.string.provisioningAlreadyProvisionedError), message());
	}

	@Test
	public void aWrongAdminTokenFailsAfterTheKeys() throws Exception {
		// A different admin token still connects, but provisioning stops at 30 and the device
		// stays unprovisioned on the server.
		ProvisioningProgressActivity progress = connect("87654321");
		SyncProgressActivity sync = provision(progress, "1000001", "2468");
		assertEquals(30, ((ProgressBar) sync.findViewById(android.R.id.progress)).getProgress());
		assertEquals(progress.getString(R.string.provFail), message());
		assertTrue(serverData().contains("\"id\": \"1000001\", \"pin\": \"2468\", \"provisioned\": false"));
	}

	@Test
	public void theFormsRefuseBadInputAndAServerThatIsDown() throws Exception {
		ProvisioningActivity form = form();
		// Each call below fixes one field so the reported error belongs to it: a 7-digit token, an
		// all-zero token, a mismatched confirmation and an empty server address.
		test(form, "1234567", "12345", "12345", address);
		assertEquals(form.getString(R.string.provisioningScreenTokenLength), message());
		test(form, "00000000", "12345", "12345", address);
		assertEquals(form.getString(R.string.provisioningScreenTokenZeros), message());
		test(form, "12345678", "12345", "12346", address);
		assertEquals(form.getString(R.string.provisioningScreenPasswordEquals), error(form, R.id.adminPasswordConfirm));
		test(form, "12345678", "12345", "12345", "");
		assertEquals(form.getString(R.string.provisioningScreenNoIp), error(form, R.id.primaryServer));
		// With the server down, the connection error names the address, the button is usable again
		// and no next screen starts.
		server.stop();
		test(form, "12345678", "12345", "12345", address);
		shows(form.getString(R.string.cac_provisioning_test_connection_error, address));
		assertTrue(form.findViewById(R.id.buttonTestConnection).isEnabled());
		assertEquals(null, shadowOf(form).getNextStartedActivity());

		ProvisioningProgressActivity progress = open(ProvisioningProgressActivity.class,
				new Intent(app, ProvisioningProgressActivity.class));
		// On the progress screen, an id of zeros and an empty PIN each raise an error on their own
		// field and start nothing.
		enter(progress, "000", "2468");
		assertEquals(progress.getString(R.string.provisioningProgressDeviceIdZeros), error(progress, R.id.deviceId));
		enter(progress, "1000001", "");
		assertEquals(progress.getString(R.string.provisioningProgressPinZeros), error(progress, R.id.pin));
		assertEquals(null, shadowOf(progress).getNextStartedActivity());
	}

	private ProvisioningActivity form() {
		return open(ProvisioningActivity.class, new Intent(app, ProvisioningActivity.class));
	}

	/**
	 * Uses the same PIN for admin password and confirmation, and the shared test server address.
	 */
	private ProvisioningProgressActivity connect(String token) throws Exception {
		ProvisioningActivity form = form();
		test(form, token, "12345", "12345", address);
		return next(form, ProvisioningProgressActivity.class);
	}

	/**
	 * Fills all four fields every time, so leftovers from an earlier call never decide the result.
	 */
	private void test(ProvisioningActivity form, String token, String pin, String confirm, String server) {
		((TextView) form.findViewById(R.id.adminToken)).setText(token);
		((TextView) form.findViewById(R.id.adminPassword)).setText(pin);
		((TextView) form.findViewById(R.id.adminPasswordConfirm)).setText(confirm);
		((TextView) form.findViewById(R.id.primaryServer)).setText(server);
		form.findViewById(R.id.buttonTestConnection).performClick();
		// Lets the connection test finish before the caller checks messages or started screens.
		idle();
	}

	private void enter(ProvisioningProgressActivity progress, String id, String pin) {
		((TextView) progress.findViewById(R.id.deviceId)).setText(id);
		((TextView) progress.findViewById(R.id.pin)).setText(pin);
		// no idle here: the sync screen must bind before the service takes the request
		progress.onStartProvisioningButtonClicked(null);
	}

	/** Runs provisioning on the sync screen and hands its result back. */
	private SyncProgressActivity provision(ProvisioningProgressActivity progress, String id, String pin) throws Exception {
		// The sync screen must be the next activity the progress screen started. finished then
		// waits for it to end.
		enter(progress, id, pin);
		SyncProgressActivity sync = next(progress, SyncProgressActivity.class);
		finished(sync);
		// Result code 2 is expected from every provisioning run in this class, successful or not;
		// the detail sits in the result extras.
		assertEquals(2, shadowOf(sync).getResultCode());
		// Delivers the sync result to the progress screen so that it shows its message.
		back(progress, sync);
		return sync;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * String.valueOf turns a missing error into the text "null", which then fails the equality
	 * check.
	 */
	private static String error(Activity screen, int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getError());
	}

}
