/*
 * Tests the in-app update flow on Robolectric against served data that offers a chosen version. A
 * sync first downloads what the server offers. The OK of its success dialog then leads to the
 * update dialog, and accepting that finishes the screen and marks the app as closing, so
 * destroying the launcher hands the package to the installer. The helpers must run in order:
 * offering prepares the device, server data and login, and sync then opens the progress screen and
 * dismisses its success dialog. The third test calls UpdateDialog directly, and its callbacks
 * record into the shared fields closes and syncType.
 */
package com.zaldedor.cac.utils.update;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.SmopaConfigurationActivity;
import com.zaldedor.cac.start.SmopaAuthorizationActivity;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cac.utils.baseactivities.ServerTestCase;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.interfaces.ICloseApplication;
import com.zaldedor.cac.utils.interfaces.IPerfomSync;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.update.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.GregorianCalendar;

public class UpdateTest extends ServerTestCase {

	/**
	 * Counts calls to the close callback handed to the user update dialog; JUnit makes a fresh
	 * instance per test, so it starts at 0 in each.
	 */
	private int closes;
	/**
	 * Type last passed to the sync callback; it stays 0 until the dialog asks for a sync.
	 */
	private int syncType;

	/**
	 * A provisioned device whose server offers this version, with its user messages delivered
	 * already; the agent (user 2) or the admin is logged in.
	 */
	private void offering(String version, boolean admin) throws Exception {
		device("1000002", "1357");
		// String.replace swaps every occurrence, so each "1.1.0" in the shipped data becomes the
		// offered version and each empty list "[]" becomes one holding the device id; offering
		// "1.1.0" changes only those lists.
		serve(shipped().replace("1.1.0", version).replace("[]", "[\"1000002\"]"));
		if (admin)
			UserManager.login(CasUser.ID_ADMIN_USER);
		else
			agent(2, null);
	}

	/** A REST sync (21); the OK of its success dialog shows the update dialog. */
	private SyncProgressActivity sync() throws Exception {
		SyncProgressActivity sync = open(SyncProgressActivity.class,
				new Intent().putExtra(SyncProgressActivity.ARG_SYNC_TYPE, 21));
		// The success dialog must be up before its neutral button is clicked, because the update
		// dialog only follows that OK.
		dialog(R.string.syncSuccess);
		click(BUTTON_NEUTRAL);
		return sync;
	}

	@Test
	public void agentUpdatesAfterSyncAndThePackageGoesToTheInstallerOnExit() throws Exception {
		// versions compare number by number: 1.10.0 is newer than 1.9.5, and no major update
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.5";
		// 1.10.0 against 1.9.5 compares 10 with 9 in the second part, so it is newer; a text
		// comparison would rank it older.
		offering("1.10.0", false);
		// The launcher is built before the sync so that a live launcher exists whose later
		// destruction starts the installer.
		ActivityController<SmopaAuthorizationActivity> launcher = Robolectric
				.buildActivity(SmopaAuthorizationActivity.class).setup();
		SyncProgressActivity sync = sync();
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("An update is available. Install"));
		// The neutral button of the update dialog is the one that installs.
		click(BUTTON_NEUTRAL);
		assertTrue(sync.isFinishing() && SmopaBaseActivity.isSmopaClosing());

		// Intents started so far are dropped, so the next one read is the one that destroying the
		// launcher starts.
		shadowOf(launcher.get()).clearNextStartedActivities();
		launcher.pause().stop().destroy();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void adminUpdatesFromSettingsAndBacksUpBeforeMajorUpdateOfferedOnTheStartScreen() throws Exception {
		// the launcher logs out as it starts; the admin logs in after it
		ActivityController<SmopaAuthorizationActivity> launcher = Robolectric
				.buildActivity(SmopaAuthorizationActivity.class).setup();
		// Offering "1.1.0" leaves the shipped version as it is.
		offering("1.1.0", true);
		sync();
		// Settings > Software update > Check for update offers what the sync downloaded
		SmopaConfigurationActivity software = checkForUpdate();
		assertTrue(shadowOf(dialog()).getMessage().toString().matches("A minor update is available\\. .* Update now\\?"));
		// A minor update may be deferred, so the negative button reads Later.
		assertEquals(app.getString(R.string.later), dialog().getButton(BUTTON_NEGATIVE).getText());
		click(BUTTON_NEUTRAL);
		assertTrue(software.isFinishing() && SmopaBaseActivity.isSmopaClosing());
		shadowOf(launcher.get()).clearNextStartedActivities();
		launcher.pause().stop().destroy();
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

		// the app starts again, as a new process without the finished sync screen; the server
		// now offers a major update
		resetStatic(SyncProgressActivity.class, "mRunning", false);
		offering("2.0.0", true);
		sync();
		checkForUpdate();
		// With 2.0.0 offered, the same check now reports a major update.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("A major update is available; it must be installed"));
		assertEquals(app.getString(R.string.cac_update_backup_update), dialog().getButton(BUTTON_POSITIVE).getText());
		// Declining here only defers the offer to the next screen.
		click(BUTTON_NEGATIVE);
		// where login leads, the admin is offered it again
		SmopaStartActivity start = open(SmopaStartActivity.class, new Intent());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("A major update is available; it must be installed"));
		click(BUTTON_POSITIVE);
		// The backup runs when the positive button is pressed, and the start screen is expected to
		// finish.
		finished(start);
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast text from its first '/' on is taken as the backup folder; a toast ending
		// "/data/backup" would give "/data/backup/databases/smopa.db".
		File backup = new File(toast.substring(toast.indexOf('/')), "databases/smopa.db");
		assertTrue(backup.length() > 0);
		// After the backup, the live database file must be gone.
		assertFalse(CASConf.getDatabaseFile().exists());
	}

	/**
	 * Opens settings on the SOFTWARE group and presses its extra button; idle lets the check's
	 * dialog appear before the activity is returned.
	 */
	private SmopaConfigurationActivity checkForUpdate() {
		SmopaConfigurationActivity software = open(SmopaConfigurationActivity.class,
				new Intent(app, SmopaConfigurationActivity.class).putExtra("group_key", "SOFTWARE"));
		software.findViewById(R.id.extraButton).performClick();
		idle();
		return software;
	}

	@Test
	public void userMayDeferOnlyBeforeGraceDateAndSyncOnlyWhenNotSynced() throws Exception {
		offering("2.0.0", false);
		setting(33, "true");
		SmopaStartActivity screen = open(SmopaStartActivity.class, null);

		// minor (nothing downloaded), grace date 5 days after the expiration day
		AlertDialog d = show(screen, 2030, false);
		assertEquals(app.getString(R.string.cac_update_user_update_before_grace, grace(2030)),
				shadowOf(d).getMessage());
		assertEquals(app.getString(R.string.later), d.getButton(BUTTON_NEGATIVE).getText());
		// Update now does not install directly: it hands a sync request to the callback, which
		// stores its type.
		click(BUTTON_POSITIVE);
		assertEquals(69, syncType);

		// Expired in 2020, the grace date is long past, so deferring is no longer offered.
		show(screen, 2020, false);
		click(BUTTON_NEGATIVE);
		// Past grace, the negative button closes the app, and the callback counts exactly one
		// close.
		assertEquals(1, closes);

		// major: no "update now"; no sync button once synchronised
		UpdateManager.downloadUpdateAndVerify("/update");
		d = show(screen, 2030, true);
		assertEquals(app.getString(R.string.cac_update_user_major_update_before_grace_synced, grace(2030)),
				shadowOf(d).getMessage());
		assertEquals(View.GONE, d.getButton(BUTTON_NEUTRAL).getVisibility());
		assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
		// Past grace with a major update, the only way out is closing the app.
		d = show(screen, 2020, true);
		assertEquals(app.getString(R.string.cac_btn_close_application_txt), d.getButton(BUTTON_NEGATIVE).getText());
	}

	private static String grace(int year) {
		// GregorianCalendar counts months from 0, so (year, 0, 15) is 15 January; the date is
		// formatted as the app formats dates.
		return DateFormats.formatDate(CASConf.getAppContext(), new GregorianCalendar(year, 0, 15).getTime());
	}

	/** The user update dialog as the login screen shows it; the update expired at noon, 10 January. */
	private AlertDialog show(SmopaStartActivity screen, int year, boolean synced) throws Exception {
		// The expiration is stored as epoch milliseconds in the default time zone, read from a
		// calendar set to 12:00 on 10 January.
		setting(32, String.valueOf(new GregorianCalendar(year, 0, 10, 12, 0).getTimeInMillis()));
		return (AlertDialog) UpdateDialog.showUserUpdateDialogWhenNeeded(screen, new ICloseApplication() {
			public void closeApplication() {
				closes++;
			}
		}, new IPerfomSync() {
			public void perfomSynchronization(int type, int requestCode) {
				syncType = type;
			}
		}, synced);
	}
}
