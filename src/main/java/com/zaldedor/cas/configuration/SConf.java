package com.zaldedor.cas.configuration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldedor.configlib.factory.ConfigurationFactory;
import com.zaldedor.configlib.metadata.BaseItem;
import com.zaldedor.configlib.unmarshal.UnmarshalException;

/**
 * Key/value settings kept in the table cas_sconf. The table is created on first use and filled
 * with the defaults, levels and hidden flags of the configuration asset; set values override
 * them.
 */
public class SConf {

	/** The database the table was last made ready in; a new one is made ready again. */
	private static SQLiteDatabase sReadyDb;

	private static synchronized SQLiteDatabase db() {
		SQLiteDatabase db = CASConf.getDbHelper().getWritableDatabase();
		if (db != sReadyDb) {
			db.execSQL("CREATE TABLE IF NOT EXISTS cas_sconf (key TEXT PRIMARY KEY, value TEXT, level INTEGER, hidden INTEGER)");
			try {
				for (BaseItem item : new ConfigurationFactory().load(CASConf.getAppContext())) {
					if (!item.isGroup()) {
						db.execSQL("INSERT OR IGNORE INTO cas_sconf (key, value, level, hidden) VALUES (?, ?, ?, ?)",
								new Object[] {item.getKey(), item.getDefault(), item.getLevel(), item.isHidden() ? 1 : 0});
					}
				}
			} catch (UnmarshalException e) {
				throw new IllegalStateException(e);
			}
			sReadyDb = db;
		}
		return db;
	}

	private static synchronized String query(String column, String key) {
		Cursor c = db().rawQuery("SELECT " + column + " FROM cas_sconf WHERE key = ?", new String[] {key});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** @return the value, or null when it is neither set nor defaulted */
	public static String getString(String key) {
		return query("value", key);
	}

	/** @return the value as an Integer, or null when unset or not a number */
	public static Integer getInteger(String key) {
		String value = getString(key);
		try {
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return TRUE or FALSE for "true" or "false" (any case), otherwise null */
	public static Boolean getBoolean(String key) {
		String value = getString(key);
		return "true".equalsIgnoreCase(value) ? Boolean.TRUE : "false".equalsIgnoreCase(value) ? Boolean.FALSE : null;
	}

	/**
	 * Stores the value with the access level it was set at; the hidden flag is kept.
	 */
	public static synchronized void set(String key, String value, int level) {
		SQLiteDatabase db = db();
		db.execSQL("INSERT OR IGNORE INTO cas_sconf (key, level, hidden) VALUES (?, ?, 0)", new Object[] {key, level});
		db.execSQL("UPDATE cas_sconf SET value = ?, level = ? WHERE key = ?", new Object[] {value, level, key});
	}

	public static void set(String key, boolean value, int level) {
		set(key, String.valueOf(value), level);
	}

	public static boolean isHidden(String key) {
		return "1".equals(query("hidden", key));
	}
}
