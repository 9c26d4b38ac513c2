/*
 * Runs the sync screen end to end against the local test server: each test opens the start screen,
 * starts a sync of a given type there, and checks the outcome dialog, the result code, the local
 * rows, stored settings and the server's data file. The @Before here runs after the base class
 * starts the server; it provisions device 1000002 with PIN 1357 and logs in the admin. A sync
 * screen has to be handed back with back() before the next one opens, because only one may run at
 * a time. Two tests instead start SyncService from the scheduler's alarm intent and wait on
 * SyncWorker's static last-sync flag.
 */
package com.zaldedor.cac.utils.baseactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zaldedor.cac.R;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cac.utils.dialog.SyncRequirementsDialog;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.scheduler.SchedulerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The sync screen, started through startSync as the screens do, against the server stand-in. */
public class SyncTest extends ServerTestCase {

	/**
	 * The start screen from the latest open, needed later to hand a child's result back through
	 * back().
	 */
	private SmopaStartActivity start;

	@Before
	public void provisionedDevice() throws Exception {
		device("1000002", "1357");
		UserManager.login(CasUser.ID_ADMIN_USER);
	}

	@Test
	public void restSyncBringsTheServersRowsAndUploadsLocalChanges() throws Exception {
		// A local row the server does not yet have, created as the logged-in user so the upload
		// path has something to send.
		CacParty mine = new CacParty();
		mine.setLastName("Zorro");
		CASConf.getDbHelper().getClientDao(CacParty.class).create(mine, UserManager.getUser());
		start = open(SmopaStartActivity.class, new Intent(app, SmopaStartActivity.class));
		start.findViewById(R.id.syncButton).performClick();
		SyncProgressActivity sync = next(start, SyncProgressActivity.class);
		dialog(R.string.syncSuccess);
		assertEquals(10, shadowOf(sync).getResultCode());
		SimpleDaoIfc<CacParty> parties = CASConf.getDbHelper().getSimpleDao(CacParty.class);
		// The server's three parties (see the count of 3 in the other tests) plus the uploaded
		// local one give 4.
		assertEquals(4, parties.countOf());
		// the server gave the uploaded row a free id
		CacParty uploaded = parties.queryForEq("last_name", "Zorro").get(0);
		assertEquals("4", uploaded.getServerId());
		// After upload the row is no longer marked changed, so a later sync will not send it
		// again.
		assertFalse(uploaded.isChanged());
		assertTrue(serverData().contains("\"Zorro\""));
		assertEquals("true", setting(33));
		assertEquals("1893456000000", setting(32));
	}

	@Test
	public void aLowBatteryAsksBeforeTheSync() throws Exception {
		// Sticky broadcasts remain for later readers, so the finally block restores a full level
		// even when an assertion fails.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10);
		app.sendStickyBroadcast(battery);
		try {
			sync(21, 0);
			// A low level makes the sync wait for a requirements dialog, and OK lets it go on.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SyncRequirementsDialog);
			ShadowDialog.getLatestDialog().findViewById(R.id.cac_btn_ok).performClick();
			dialog(R.string.syncSuccess);
		} finally {
			app.sendStickyBroadcast(battery.putExtra("level", 100));
		}
	}

	@Test
	public void syncBeforeUpdateIsARestSyncWithoutTheUpdateDialog() throws Exception {
		agent(3, null);
		SyncProgressActivity sync = sync(69, 0);
		dialog(R.string.syncSuccess);
		assertEquals(3, CASConf.getDbHelper().getSimpleDao(CacParty.class).countOf());
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(sync.isFinishing());
		// Hands the result back and destroys the first sync screen so the second run below may
		// open.
		back(start, sync);
		// the same run as 21 offers the update the server has
		sync = sync(21, 0);
		dialog(R.string.syncSuccess);
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.cac_update_title), title());
		// With type 21 the update dialog follows the success dialog and keeps the screen open.
		assertFalse(sync.isFinishing());
	}

	@Test
	public void restSyncBlocksAndBlacklistSyncClearsTheDevice() throws Exception {
		device("1000003", "9753");
		agent(4, null);
		// Device 1000003 with agent 4 gets refused by the server; the run ends with the login
		// result, marks user 4 blacklisted, sets setting 3 to "true" and empties the parties.
		SyncProgressActivity sync = sync(21, 0);
		finished(sync);
		assertEquals(SmopaBaseActivity.RESULT_RETURN_TO_LOGIN_SCREEN, shadowOf(sync).getResultCode());
		assertTrue(CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(4).getIsBlacklisted());
		assertEquals("true", setting(3));
		assertEquals(0, CASConf.getDbHelper().getSimpleDao(CacParty.class).countOf());
		back(start, sync);

		device("1000002", "1357");
		UserManager.login(CasUser.ID_ADMIN_USER);
		// Back on the good device, the blacklist sync type 4 whitelists it again and sets setting
		// 3 back to "false".
		sync = sync(4, 0);
		dialog(R.string.syncSuccess);
		assertEquals(app.getString(R.string.whitelistedDevice), message());
		assertEquals(10, shadowOf(sync).getResultCode());
		assertEquals("false", setting(3));
	}

	@Test
	public void aRunTheServerSendsBackToLoginLeavesNoOutcomeForTheNextSync() throws Exception {
		// 2468 does not match the server's PIN 1357, so the first run is sent back to login; the
		// second run must still succeed.
		setting(17, "2468");
		SyncProgressActivity sync = sync(21, 0);
		finished(sync);
		assertEquals(SmopaBaseActivity.RESULT_RETURN_TO_LOGIN_SCREEN, shadowOf(sync).getResultCode());
		back(start, sync);
		setting(17, "1357");
		sync = sync(21, 0);
		dialog(R.string.syncSuccess);
		assertEquals(10, shadowOf(sync).getResultCode());
	}

	@Test
	public void aSyncWithTheServerDownShowsTheFailDialog() throws Exception {
		server.stop();
		SyncProgressActivity sync = sync(21, 0);
		dialog(R.string.syncFail);
		assertEquals(app.getString(R.string.cannotConnectToHTTPServer), message());
		// In these tests a failed sync screen sets result code 9.
		assertEquals(9, shadowOf(sync).getResultCode());
		// while it is open, a second sync screen closes itself, and so does a third after that
		for (int i = 0; i < 2; i++) {
			// Only create runs; the new sync screen finishes itself in creation because the failed
			// one is still open, and it is destroyed at once so it is not left behind.
			ActivityController<SyncProgressActivity> other = Robolectric.buildActivity(SyncProgressActivity.class,
					new Intent(app, SyncProgressActivity.class)).create();
			assertTrue(other.get().isFinishing());
			other.destroy();
		}
	}

	@Test
	public void theScheduledSyncRunsInAProcessThatOnlyTheAlarmStarted() throws Exception {
		Intent alarm = shadowOf(schedule().peekNextScheduledAlarm().operation).getSavedIntent();
		// Clearing CASConf's configured state and its appContext and properties statics makes the
		// service configure itself from nothing.
		CASConf.resetConfigured();
		resetStatic(CASConf.class, "appContext", null);
		resetStatic(CASConf.class, "properties", null);
		// Flags 0 and start id 1 go to onStartCommand with the alarm's own intent.
		Robolectric.buildService(SyncService.class, alarm).create().startCommand(0, 1);
		// null means no sync has ended yet, so the wait stops at the first result, which must then
		// be a success.
		waitFor(() -> SyncWorker.isLasSyncSuccessed() != null);
		assertTrue(SyncWorker.isLasSyncSuccessed());
		assertEquals(3, CASConf.getDbHelper().getSimpleDao(CacParty.class).countOf());
	}

	@Test
	public void theSchedulerStartsARestSyncThatTheOpenScreenFollows() throws Exception {
		ShadowAlarmManager alarms = schedule();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// SYNC_INTERVAL 15 becomes a repeat of 15 × 60000 = 900000 ms.
		assertEquals(15 * 60000L, alarm.interval);
		// the service the alarm starts is the one the screen binds
		Intent bind = new Intent(app, SyncService.class);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, bind).create();
		// Registers this service's binder, so the start screen's bindService connects to the same
		// instance the alarm starts.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
				service.get().onBind(bind));
		start = open(SmopaStartActivity.class, new Intent(app, SmopaStartActivity.class));
		// Clears the flag so the wait below only sees the outcome of this run.
		SyncWorker.resetLastSyncSuccessed();
		service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 1);
		waitFor(() -> SyncWorker.isLasSyncSuccessed() != null);
		idle(); // the reports sent before the end (21, user messages) reach the start screen first
		// the screen opened on 21 shows how the run ended
		next(start, SyncProgressActivity.class);
		dialog(R.string.syncSuccess);
		assertEquals(3, CASConf.getDbHelper().getSimpleDao(CacParty.class).countOf());

		// An interval of 0 makes updateScheduler cancel the repeating alarm.
		SConf.set("SYNC_INTERVAL", "0", 3);
		SchedulerManager.updateScheduler(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/** Sets the sync interval to 15 minutes, as the settings screen does, and returns the alarms. */
	private ShadowAlarmManager schedule() throws Exception {
		SConf.set("SYNC_INTERVAL", "15", 3);
		SchedulerManager.updateScheduler(app);
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Opens the start screen and starts the sync there as the screens do. */
	private SyncProgressActivity sync(int type, int request) throws Exception {
		// A fresh start screen each time, so a run never reuses a screen the previous run left.
		start = open(SmopaStartActivity.class, new Intent(app, SmopaStartActivity.class));
		start.startSync(type, request);
		return next(start, SyncProgressActivity.class);
	}

	private static String setting(int id) throws Exception {
		// Reads the stored value of one API setting row by its id.
		return CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(id).getValue();
	}
}
