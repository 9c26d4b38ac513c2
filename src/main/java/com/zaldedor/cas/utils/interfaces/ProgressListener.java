package com.zaldedor.cas.utils.interfaces;

/**
 * Receives the progress of a long operation.
 */
public interface ProgressListener {

	void onProgressChanged(long pos, long max);
}
