package com.zaldedor.cas.orm.db.databaseaccess;

import android.content.Context;

import com.zaldedor.cas.configuration.CASConf;

/** Opens and releases the app's database. */
public class DatabaseAccessManager {

	/**
	 * Opens the database, creating and seeding it on first use. Throws an unchecked
	 * (android.database.SQLException) exception when it cannot be opened.
	 */
	public static void setContext(Context context) {
		CASConf.setAppContext(context);
		CASConf.getDbHelper().getWritableDatabase();
	}

	public static void closeConnection() {
		CASConf.releaseDatabaseHelper();
	}
}
