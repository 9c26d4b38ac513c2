/*
 * Callback invoked once a pattern has been completed.
 */
package com.zaldedor.cac.utils.interfaces;

public interface PatternListener {

	public void patternFinished();
}
