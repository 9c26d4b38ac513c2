package com.zaldedor.cas.security.timechangeprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.log.app.SLog;

/**
 * Registered in the manifest for TIME_SET and TIMEZONE_CHANGED: remembers that the device clock
 * was changed until a time sync clears it, and tells the running screens with the broadcast
 * {@link #getTimeChangedActionStr(Context)}.
 */
public class DeviceTimestampChangeProtectionReceiver extends BroadcastReceiver {

	private static final String PREFS = "smopa_time_protection";
	private static final String KEY_CHANGED = "time_changed";

	@Override
	public void onReceive(Context context, Intent intent) {
		SLog.i("Device time changed: " + intent.getAction());
		prefs(context).edit().putBoolean(KEY_CHANGED, true).commit();
		context.sendBroadcast(new Intent(getTimeChangedActionStr(context)));
	}

	/** The action broadcast after a clock change; specific to the app's package. */
	public static String getTimeChangedActionStr(Context context) {
		return context.getPackageName() + ".SMOPA_TIME_CHANGED";
	}

	public static boolean isTimeHasBeenChanged(Context context) {
		return prefs(context).getBoolean(KEY_CHANGED, false);
	}

	/** Called once the time has been synchronised with the server. */
	public static void clearTimeChanged(Context context) {
		prefs(context).edit().remove(KEY_CHANGED).commit();
	}

	private static android.content.SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
