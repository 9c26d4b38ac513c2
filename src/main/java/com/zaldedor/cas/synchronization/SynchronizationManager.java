package com.zaldedor.cas.synchronization;

import android.content.Context;

/**
 * Hands out the sync worker of the running application.
 */
public class SynchronizationManager {

	private static SyncWorker worker;

	/** The application's worker. */
	public static synchronized SyncWorker getCustomSyncWorker(Context context) {
		if (worker == null)
			worker = new SyncWorker(context.getApplicationContext());
		return worker;
	}
}
