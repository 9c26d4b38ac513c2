package com.zaldedor.cas.configuration;

import android.content.Context;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.interfaces.ProgressListener;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Process-wide configuration of the core library: the application context, the properties of the
 * asset {@value #PROPERTIES_ASSET}, the database helper and the configured state.
 */
public class CASConf {

	private static final String PROPERTIES_ASSET = "smopa.properties";
	private static final String DATABASE_NAME = "smopa.db";
	/** Default of the property "sdcard.required.free.space" (bytes) */
	private static final long DEFAULT_REQUIRED_FREE_SPACE = 10L * 1024 * 1024;

	private static Context appContext;
	private static CASConf instance;
	private static DatabaseHelper dbHelper;
	private static Properties properties;
	private static boolean configured = false;
	private static boolean configuredAll = false;

	protected CASConf() {
	}

	public static synchronized CASConf getInstance(Context context) {
		if (appContext == null && context != null)
			setAppContext(context);
		if (instance == null)
			instance = new CASConf();
		return instance;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Quick synchronous configuration: the context and the properties. */
	public void initAll(Context context) {
		setAppContext(context);
		getProperties();
		configured = true;
	}

	/**
	 * Opens (creating and seeding on first use) the database and loads the settings, reporting each
	 * step to the listener, which may be null.
	 */
	public void initBackgroundAll(Context context, ProgressListener listener) {
		final int steps = 3;
		if (!configured)
			initAll(context);
		progress(listener, 1, steps);
		getDbHelper().getWritableDatabase();
		SLog.i("Database opened: " + getDatabaseFile());
		progress(listener, 2, steps);
		SLog.i("Settings loaded, LOG_LEVEL=" + SConf.getString("LOG_LEVEL"));
		configuredAll = true;
		progress(listener, steps, steps);
	}

	private static void progress(ProgressListener listener, long pos, long max) {
		if (listener != null)
			listener.onProgressChanged(pos, max);
	}

	public static boolean isConfigured() {
		return configured;
	}

	public static boolean isConfiguredAll() {
		return configuredAll;
	}

	/** Forgets the configured state and releases the database, so the next start configures again. */
	public static void resetConfigured() {
		configured = false;
		configuredAll = false;
		releaseDatabaseHelper();
	}

	/**
	 * Configures the application without any UI when it is not configured yet.
	 *
	 * @return whether the application is configured
	 */
	public static boolean initSmopaInBackground(Context context) {
		if (configuredAll)
			return true;
		try {
			CASConf conf = getInstance(context);
			conf.initAll(context);
			conf.initBackgroundAll(context, null);
		} catch (Exception e) {
			SLog.e("Configuring in background failed", e);
		}
		return configuredAll;
	}

	/** Deletes the database so the next start is a first run, as after a fresh installation. */
	public static void resetFirstRun(Context context, String reason) {
		SLog.i("Resetting first run: " + reason);
		if (appContext == null)
			setAppContext(context);
		resetConfigured();
		File plaintext = getDatabaseFile();
		context.deleteDatabase(plaintext.getName());
		new File(plaintext.getParentFile(), "smopa_encrypted.db").delete();
	}

	public static synchronized DatabaseHelper getDbHelper() {
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(getAppContext());
		return dbHelper;
	}

	public static DatabaseHelper getHelper() {
		return getDbHelper();
	}

	public static synchronized void releaseDatabaseHelper() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	public static boolean isDatabaseAvaliable() {
		return appContext != null && getDatabaseFile().exists();
	}

	public static File getDatabaseFile() {
		return getAppContext().getDatabasePath(DATABASE_NAME);
	}

	private static synchronized Properties getProperties() {
		if (properties == null && appContext != null) {
			Properties p = new Properties();
			try {
				InputStream in = appContext.getAssets().open(PROPERTIES_ASSET);
				try {
					p.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				SLog.e("Cannot read " + PROPERTIES_ASSET, e);
			}
			properties = p;
		}
		return properties != null ? properties : new Properties();
	}

	public static String getPropertyOrNull(String key) {
		String value = getProperties().getProperty(key);
		return value != null ? value.trim() : null;
	}

	public static boolean getPropertyBoolean(String key, boolean def) {
		String value = getPropertyOrNull(key);
		return value != null ? Boolean.parseBoolean(value) : def;
	}

	/** Property "sdcard.required", false by default. */
	public static boolean isSDCardIsRequired() {
		return getPropertyBoolean("sdcard.required", false);
	}

	/** @return bytes that must be free on the SD card (property "sdcard.required.free.space") */
	public static long getRequiredFreeSpaceOnSDCard() {
		String value = getPropertyOrNull("sdcard.required.free.space");
		return value != null ? Long.parseLong(value) : DEFAULT_REQUIRED_FREE_SPACE;
	}

	public static boolean isAvaliableRequiredSpaceOnSDCard() {
		return getRequiredFreeSpaceOnSDCard() <= MemUtils.getFreeSpaceOnSDCard();
	}
}
