package com.zaldedor.cas.log.app;

import android.content.Context;
import android.util.Log;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Application log: writes to android.util.Log (tag {@value #TAG}) and to the file
 * {@value #LOG_FILE} in the app's files folder. Levels are android.util.Log's priorities; a
 * message is logged when its priority is at least the current level.
 */
public class SLog {

	public static final String TAG = "SMOPA";
	private static final String LOG_FILE = "smopa.log";
	/** Size above which packLogIfNeeded() packs the log */
	private static final long MAX_LOG_SIZE = 512 * 1024;

	public static boolean severityDebugEnabled = false;
	public static boolean severityInfoEnabled = true;
	public static boolean severityWarningEnabled = true;

	private static int logLevel = Log.INFO;
	private static String personalInfo = "";
	private static PrintWriter writer;

	/**
	 * @param level "verbose", "debug", "info", "warning", "error", "critical" or "none" (only
	 *            critical messages); anything else means "info"
	 */
	public static void setLogLevel(String level) {
		String l = level == null ? "" : level.trim().toLowerCase(Locale.US);
		if (l.equals("verbose"))
			logLevel = Log.VERBOSE;
		else if (l.equals("debug"))
			logLevel = Log.DEBUG;
		else if (l.equals("warning") || l.equals("warn"))
			logLevel = Log.WARN;
		else if (l.equals("error"))
			logLevel = Log.ERROR;
		else if (l.equals("critical") || l.equals("none"))
			logLevel = Log.ASSERT;
		else
			logLevel = Log.INFO;
		severityDebugEnabled = logLevel <= Log.DEBUG;
		severityInfoEnabled = logLevel <= Log.INFO;
		severityWarningEnabled = logLevel <= Log.WARN;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	/** Prefixes every following line with the user's and the device's id. */
	public static void setPersonalInfo(CasUser user, long deviceId) {
		personalInfo = "[user=" + (user != null ? user.getId() : null) + " device=" + deviceId + "] ";
	}

	public static void d(String msg) {
		log(Log.DEBUG, msg, null);
	}

	public static void i(String msg) {
		log(Log.INFO, msg, null);
	}

	public static void i(String msg, Throwable t) {
		log(Log.INFO, msg, t);
	}

	public static void i(Throwable t) {
		log(Log.INFO, null, t);
	}

	public static void w(String msg) {
		log(Log.WARN, msg, null);
	}

	public static void w(Throwable t) {
		log(Log.WARN, null, t);
	}

	public static void e(String msg) {
		log(Log.ERROR, msg, null);
	}

	public static void e(String msg, Throwable t) {
		log(Log.ERROR, msg, t);
	}

	public static void e(Throwable t) {
		log(Log.ERROR, null, t);
	}

	/** Critical message */
	public static void c(String msg) {
		log(Log.ASSERT, msg, null);
	}

	/** Logs the memory of the Java heap. */
	public static void memoryReport() {
		Runtime rt = Runtime.getRuntime();
		i("MEMORY: used=" + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB free=" + rt.freeMemory() / 1024
				+ " KB total=" + rt.totalMemory() / 1024 + " KB max=" + rt.maxMemory() / 1024 + " KB");
	}

	private static void log(int priority, String msg, Throwable t) {
		if (priority < logLevel)
			return;
		String text = personalInfo + (msg != null ? msg : t != null ? t.toString() : "null");
		if (t != null)
			Log.println(priority, TAG, text + '\n' + Log.getStackTraceString(t));
		else
			Log.println(priority, TAG, text);
		writeToFile(priority, text, t);
	}

	private static synchronized void writeToFile(int priority, String text, Throwable t) {
		try {
			if (writer == null) {
				File file = getLogFile();
				if (file == null)
					return;
				writer = new PrintWriter(new FileWriter(file, true));
			}
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " "
					+ "VDIWEA".charAt(Math.max(0, priority - Log.VERBOSE)) + " " + text);
			if (t != null)
				t.printStackTrace(writer);
		} catch (Exception e) {
			Log.e(TAG, "Cannot write the log file", e);
		}
	}

	private static File getLogFile() {
		Context context = CASConf.getAppContext();
		return context != null ? new File(context.getFilesDir(), LOG_FILE) : null;
	}

	/** Flushes and closes the log file; the next message opens it again. */
	public static synchronized void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	/**
	 * Packs the log into {@value #LOG_FILE}.gz (replacing the previous one) and starts a new log
	 * when it is bigger than {@link #MAX_LOG_SIZE}, or always when forced.
	 */
	public static synchronized void packLogIfNeeded(boolean force) {
		File file = getLogFile();
		if (file == null || !file.exists() || (!force && file.length() <= MAX_LOG_SIZE))
			return;
		close();
		try {
			StreamUtils.copy(new FileInputStream(file),
					new GZIPOutputStream(new FileOutputStream(new File(file.getParentFile(), LOG_FILE + ".gz"))));
			file.delete();
		} catch (Exception e) {
			Log.e(TAG, "Cannot pack the log file", e);
		}
	}
}
