package com.zaldedor.cas.utils;

import android.content.Context;
import android.os.Environment;

import com.zaldedor.cas.configuration.CASConf;

import java.io.File;

/**
 * Storage space.
 */
public class MemUtils {

	/**
	 * @return bytes free for the app on the external storage, or on the app's files folder when no
	 *         external storage is mounted
	 */
	public static long getFreeSpaceOnSDCard() {
		long free = 0;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = Environment.getExternalStorageDirectory();
			free = dir != null ? dir.getUsableSpace() : 0;
		}
		if (free > 0)
			return free;
		Context context = CASConf.getAppContext();
		return (context != null ? context.getFilesDir() : Environment.getDataDirectory()).getUsableSpace();
	}
}
