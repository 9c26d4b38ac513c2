package com.zaldedor.cas.synchronization;

/**
 * The screen that follows a sync run; the worker calls it on the main thread.
 */
public interface ISyncProgressActivity {

	/** The worker waited in vain for an answer to {@link #showRequrementDialog(long, int)}. */
	void onCustomSyncWorkerTimeout();

	/**
	 * The sync requirements are not met; answer with {@link SyncWorker#continueSync(int, Object)}.
	 *
	 * @param requiredBytes bytes missing on the SD card, 0 or less when there is enough
	 * @param requiredBatteryLevel the battery level a sync needs
	 */
	void showRequrementDialog(long requiredBytes, int requiredBatteryLevel);
}
