/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, which is served only as an
 * Android library with native code that cannot load on a JVM. The app's database is plain SQLite;
 * this class only hands on the one member the app calls.
 */
package net.sqlcipher.database;

public class SQLiteDatabase {

	/** Frees the memory SQLite can spare. */
	public static int releaseMemory() {
		return android.database.sqlite.SQLiteDatabase.releaseMemory();
	}
}
