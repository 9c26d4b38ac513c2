package com.zaldedor.cas.utils.date;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldedor.cas.configuration.CASConf;

import java.util.TimeZone;

/**
 * The server's clock: its offset from the device clock and its time zone, set by the time sync
 * and kept in the SharedPreferences {@value #PREFS}.
 */
public class SmopaDate {

	private static final String PREFS = "smopa_date";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_TIME_ZONE = "time_zone";

	/** Records the server's current time and time zone (null keeps the device's zone). */
	public static void setServerTime(long serverMillis, String timeZoneId) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			prefs.edit().putLong(KEY_OFFSET, serverMillis - System.currentTimeMillis())
					.putString(KEY_TIME_ZONE, timeZoneId).commit();
	}

	public static long serverCurrentTimeMillis() {
		SharedPreferences prefs = getPrefs();
		return System.currentTimeMillis() + (prefs != null ? prefs.getLong(KEY_OFFSET, 0) : 0);
	}

	/** @return the server's time zone, or the device's until the server has given one */
	public static TimeZone getServerTimeZone() {
		SharedPreferences prefs = getPrefs();
		String id = prefs != null ? prefs.getString(KEY_TIME_ZONE, null) : null;
		return id != null ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	private static SharedPreferences getPrefs() {
		Context context = CASConf.getAppContext();
		return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
	}
}
