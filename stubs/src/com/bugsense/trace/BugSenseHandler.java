/*
 * Stand-in for the BugSense crash-reporting client (com.bugsense.trace.BugSenseHandler), which no
 * registry serves. It sends nothing anywhere: it only logs what the app hands it.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	public static void useProxy(boolean useProxy) {
		Log.i(TAG, "use proxy: " + useProxy);
	}

	public static void addCrashExtraData(String key, String value) {
		Log.i(TAG, "crash extra data: " + key + "=" + value);
	}
}
