/*
 * Callback contract for implementers that shut the application down.
 */
package com.zaldedor.cac.utils.interfaces;

public interface ICloseApplication {
	public void closeApplication();
}
