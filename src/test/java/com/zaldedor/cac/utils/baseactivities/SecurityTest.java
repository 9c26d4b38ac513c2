/*
 * Drives the start and launcher screens against the local test server to check the guards around
 * them: an invalid licence, a changed device clock, a tamper alarm that locks the device, a
 * missing SD card or too little free space, and messages pushed in by the sync service. Each test
 * sets its preconditions through device settings, configuration properties written by reflection
 * or Robolectric shadows. It then opens a screen, clicks dialog buttons and idles the main looper
 * so posted work runs. The static closeSmopa flag carries over between screens within one test, so
 * it is cleared before each further check of isSmopaClosing.
 */
package com.zaldedor.cac.utils.baseactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.start.SmopaAuthorizationActivity;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
import com.zaldedor.cas.security.timechangeprotection.DeviceTimestampChangeProtectionReceiver;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.SmopaDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * Extends ServerTestCase, so every test runs with the server up on a free loopback port and the
 * app's sync settings pointed at it.
 */
public class SecurityTest extends ServerTestCase {

	/** A property as a deployment's smopa.properties would set it. */
	private static void property(String key, String value) throws Exception {
		// getProperties is private and static, so it is reached by reflection and invoked with a
		// null receiver; setting the key on the returned Properties makes later configuration
		// reads see it.
		java.lang.reflect.Method m = CASConf.class.getDeclaredMethod("getProperties");
		m.setAccessible(true);
		((Properties) m.invoke(null)).setProperty(key, value);
	}

	@Test
	public void withoutLicenceScreensShowInvalidDialogThatRenewsOrCloses() throws Exception {
		device("1000002", "1357");
		agent(2, null);
		SmopaStartActivity start = open(SmopaStartActivity.class, null);
		// startsWith rather than equals, because the dialog text may carry more after the
		// invalid-licence warning.
		assertTrue(((TextView) dialog().findViewById(R.id.textView)).getText().toString()
				.startsWith(app.getString(R.string.license_warning_invalid)));
		// renew: the licence sync (51); the licence server refuses, so the app closes
		click(AlertDialog.BUTTON_POSITIVE);
		// next checks that the started intent targets SyncProgressActivity, builds that screen and
		// registers it to be destroyed after the test.
		SyncProgressActivity renew = next(start, SyncProgressActivity.class);
		// The default of 0 makes a missing sync type extra fail the check instead of passing by
		// accident.
		assertEquals(51, renew.getIntent().getIntExtra(SyncProgressActivity.ARG_SYNC_TYPE, 0));
		finished(renew);
		assertEquals(app.getString(R.string.noNewLicenseFileAvailableAndApplicationClosesNow),
				ShadowToast.getTextOfLatestToast());
		assertTrue(SmopaBaseActivity.isSmopaClosing());

		// The flag is still set from the renew path above; without clearing it the negative-button
		// check below would pass whatever the button did.
		SmopaBaseActivity.closeSmopa = false;
		start = open(SmopaStartActivity.class, null);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing() && SmopaBaseActivity.isSmopaClosing());

		// the admin passes
		SmopaBaseActivity.closeSmopa = false;
		UserManager.login(CasUser.ID_ADMIN_USER);
		// Clears the record of earlier dialogs, so the null check below only sees what this third
		// open shows.
		ShadowDialog.reset();
		open(SmopaStartActivity.class, null);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void clockChangeDialogSynchronisesTimeOrExits() throws Exception {
		device("1000002", "1357");
		agent(2, null);
		SmopaStartActivity start = open(SmopaStartActivity.class, null);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		// The time-changed receiver runs on the main looper, so idling is needed before its dialog
		// exists.
		idle();
		assertEquals(app.getString(R.string.timeHasBeenChangedInfo), shadowOf(dialog()).getMessage());
		// synchronise: the time sync (60) takes the server's clock and time zone
		click(AlertDialog.BUTTON_POSITIVE);
		// The peek leaves the started intent in place, so next below can still take and open it.
		assertEquals(TimeChangedManager.REQUEST_TIME_SYNC, shadowOf(start).peekNextStartedActivityForResult().requestCode);
		SyncProgressActivity sync = next(start, SyncProgressActivity.class);
		assertEquals(60, sync.getIntent().getIntExtra(SyncProgressActivity.ARG_SYNC_TYPE, 0));
		// Waits until the latest alert dialog's title is the success string, because the sync
		// finishes off the main thread.
		dialog(R.string.syncSuccess);
		// In these tests a successful sync screen sets result code 10.
		assertEquals(10, shadowOf(sync).getResultCode());
		assertFalse(DeviceTimestampChangeProtectionReceiver.isTimeHasBeenChanged(app));
		assertEquals("Europe/Berlin", SmopaDate.getServerTimeZone().getID());

		// A second clock change after the successful sync raises the same dialog again, this time
		// to test the exit button.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idle();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing() && SmopaBaseActivity.isSmopaClosing());
	}

	@Test
	public void tamperAlarmRequestsDeviceLockThatNextScreenCarriesOutAfterBackup() throws Exception {
		provisioned();
		SConf.set("DEVICE_LOCK", "1", 3);
		// the build must be signed with this certificate, which it is not
		property("tamper.cert.sha1", "0123456789abcdef0123456789abcdef01234567");
		open(SmopaAuthorizationActivity.class, null);
		// Robolectric only records alarms, so the test finds the ones whose saved intent has the
		// start action and fires their PendingIntent itself.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if ("SMOPA_START_ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				alarm.operation.send();
		idle();
		UserManager.login(CasUser.ID_ADMIN_USER);
		// Opening the start screen as admin after the alarm is what carries out the lock; the
		// assertions below expect it to leave a backup beside a removed database.
		finished(open(SmopaStartActivity.class, null));
		File db = CASConf.getDatabaseFile();
		assertFalse(db.exists());
		assertTrue(new File(db.getParentFile(), "smopa_backup.db").exists());
	}

	@Test
	public void requiredSdCardAndFreeSpaceAreChecked() throws Exception {
		UserManager.login(CasUser.ID_ADMIN_USER);
		property("sdcard.required", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SmopaStartActivity start = open(SmopaStartActivity.class, null);
		Dialog noCard = ShadowDialog.getLatestDialog();
		// With the card required and storage unmounted, opening the screen shows a blocking dialog
		// at once.
		assertTrue(noCard.isShowing());
		// mounting again dismisses the dialog and restarts the screen
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The mounted broadcast carries a file URI, as media broadcasts do, and is handled once
		// the looper idles.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		idle();
		assertFalse(noCard.isShowing());
		assertTrue(start.isFinishing());
		// The screen finishes and is started again with its own intent.
		assertEquals(start.getIntent(), shadowOf(start).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start = open(SmopaStartActivity.class, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.cac_btn_close_application).performClick();
		assertTrue(start.isFinishing() && SmopaBaseActivity.isSmopaClosing());

		// the launcher's first start with too little free space can only close the app
		SmopaBaseActivity.closeSmopa = false;
		property("sdcard.required", "false");
		// Long.MAX_VALUE bytes of free space can never be met, so the free-space check always
		// fails here.
		property("sdcard.required.free.space", String.valueOf(Long.MAX_VALUE));
		CASConf.resetConfigured();
		SmopaAuthorizationActivity launcher = open(SmopaAuthorizationActivity.class, null);
		Dialog space = ShadowDialog.getLatestDialog();
		// On this first launcher start the OK button is hidden, leaving close as the only way out.
		assertFalse(space.findViewById(R.id.cac_btn_ok).isShown());
		space.findViewById(R.id.cac_btn_close_application).performClick();
		assertTrue(launcher.isFinishing() && SmopaBaseActivity.isSmopaClosing());
	}

	@Test
	public void serviceMessagesReachTheScreen() throws Exception {
		UserManager.login(CasUser.ID_ADMIN_USER);
		SmopaStartActivity start = open(SmopaStartActivity.class, null);
		// what 12 with a text object ends up as notification 1 with that text.
		send(start, 12, 0, "Server maintenance tonight");
		assertEquals("Server maintenance tonight", notification());
		send(start, 65, 0, null);
		assertEquals(app.getString(R.string.cac_webservice_internal_error), notification());
		// blacklisting of another user is not for this screen
		send(start, 5, 2, null);
		assertFalse(start.isFinishing());

		CacUserMessage message = new CacUserMessage();
		message.setId(7);
		message.setMessage("Please call the office");
		CASConf.getDbHelper().getSimpleDao(CacUserMessage.class).create(message);
		// The Integer 7 goes out as arg2, naming the stored user message to show.
		send(start, 36, 0, 7);
		assertEquals("Please call the office", shadowOf(dialog()).getMessage());
		// Showing the message deletes its row, which is why the repeat send below has nothing to
		// show.
		assertNull(CASConf.getDbHelper().getSimpleDao(CacUserMessage.class).queryForId(7));
		// the same message again, already shown and deleted: nothing more to show
		send(start, 36, 0, 7);
		assertFalse(start.isFinishing());

		CacSystemMessage system = new CacSystemMessage();
		system.setId(9);
		// Only the part after the [3] marker is expected in the dialog's text view.
		system.setMessage("[0]Head office[1]Notice[2]9[3]Office closed on Friday");
		system.setSent(new Date());
		// The system message is written through the client DAO, unlike the user message above,
		// which uses the simple DAO.
		CASConf.getDbHelper().getClientDao(CacSystemMessage.class).create(system);
		send(start, 67, 0, null);
		assertEquals("Office closed on Friday",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());

		send(start, 14, 0, null);
		assertTrue(start.isFinishing() && SmopaBaseActivity.isSmopaClosing());

		// blacklisted user or device: back to the login screen
		for (int what : new int[] { 5, 6 }) {
			// Each pass opens a fresh screen and clears the flag left by the previous screen or by
			// the what 14 check above.
			SmopaBaseActivity.closeSmopa = false;
			start = open(SmopaStartActivity.class, null);
			send(start, what, CasUser.ID_ADMIN_USER, null);
			assertEquals(SmopaBaseActivity.RESULT_RETURN_TO_LOGIN_SCREEN, shadowOf(start).getResultCode());
		}
	}

	/** Sends a message to the screen as the sync service does (arg2 when obj is an Integer). */
	private void send(SmopaServiceActivity screen, int what, int arg1, Object obj) throws Exception {
		// Message.obtain(handler, what, arg1, arg2, obj) puts a non-Integer obj into the message
		// with arg2 set to 0.
		Message msg = Message.obtain(null, what, arg1, 0, obj);
		if (obj instanceof Integer)
			msg = Message.obtain(null, what, arg1, (Integer) obj);
		// The message goes to the screen's inbound messenger, and the idle lets its handler
		// process it before the assertions.
		screen.getInMessenger().send(msg);
		idle();
	}

	private String notification() {
		// Reads notification id 1; a test that expects a notification fails here if none was
		// posted.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		// String.valueOf turns a missing text extra into the string "null" rather than throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
