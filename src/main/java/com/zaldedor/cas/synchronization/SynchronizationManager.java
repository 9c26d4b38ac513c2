package com.zaldedor.cas.synchronization;

import android.content.Context;

/**
 * Hands out the sync worker of the running application.
 */
public class SynchronizationManager {

	private static SyncWorker worker;

	/** The application's worker; a new application (as each test has) gets a new one. */
	public static synchronized SyncWorker getCustomSyncWorker(Context context) {
		Context app = context.getApplicationContext();
		if (worker == null || worker.context != app)
			worker = new SyncWorker(app);
		return worker;
	}
}
