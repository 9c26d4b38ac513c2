package com.zaldedor.cac.utils.interfaces;

public interface IPerfomSync {
	/**
	 * Implementers run a synchronization using the given sync type and request code.
	 */
	public void perfomSynchronization(int syncType, int requestCode);
}
