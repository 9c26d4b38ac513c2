package com.zaldedor.cac.utils.interfaces;

public interface IPerfomSync {
	/**
	 * Implementers run a synchronization using the given record count and pull index.
	 */
	public void perfomSynchronization(int nbRecords, int pullIndex);
}
