package com.zaldedor.cas.utils.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.synchronization.service.SyncService;

/**
 * The periodic REST sync: an alarm every SConf SYNC_INTERVAL minutes starts the SyncService with
 * request 21; without an interval there is no alarm.
 */
public class SchedulerManager {

	public static void updateScheduler(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sync = PendingIntent.getService(context, 0,
				new Intent(context, SyncService.class).putExtra(SyncService.EXTRA_WHAT, 21),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Integer minutes = SConf.getInteger("SYNC_INTERVAL");
		if (minutes == null || minutes <= 0) {
			alarms.cancel(sync);
			return;
		}
		long interval = minutes * 60000L;
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
				interval, sync);
	}
}
