package com.zaldedor.cas.synchronization;

import android.content.Context;

/**
 * Hands out the process's one sync worker.
 */
public class SynchronizationManager {

	private static SyncWorker worker;

	public static synchronized SyncWorker getCustomSyncWorker(Context context) {
		if (worker == null)
			worker = new SyncWorker(context.getApplicationContext());
		return worker;
	}
}
