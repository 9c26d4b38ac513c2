package com.zaldedor.cas.security.backup;

import android.content.Context;
import android.os.Environment;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backs up the app's data (database files and shared preferences) before a major update.
 */
public class SmopaBackupManager {

	/**
	 * Copies the files of the database folder (the database and its siblings) and the
	 * shared_prefs folder into a new folder "smopa_backup/yyyyMMdd_HHmmss" on external storage
	 * when it is mounted, else in the files dir.
	 *
	 * @return the path of the backup folder
	 */
	public static String createAppDataBackup(Context context) throws IOException {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		File target = new File(base, "smopa_backup/"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
		copyDir(CASConf.getDatabaseFile().getParentFile(), new File(target, "databases"));
		copyDir(new File(context.getApplicationInfo().dataDir, "shared_prefs"), new File(target, "shared_prefs"));
		SLog.i("Application data backed up to " + target.getAbsolutePath());
		return target.getAbsolutePath();
	}

	/** Copies the plain files of a folder; a missing folder gives an empty copy. */
	private static void copyDir(File from, File to) throws IOException {
		if (!to.isDirectory() && !to.mkdirs())
			throw new IOException("Cannot create " + to);
		File[] files = from.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (!f.isFile())
				continue;
			StreamUtils.copy(new FileInputStream(f), new FileOutputStream(new File(to, f.getName())));
		}
	}
}
