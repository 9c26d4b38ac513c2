package com.zaldedor.cas.synchronization.interfaces;

/**
 * A synchronised phone number.
 */
public interface Phonenumber {

	String getNumber();
}
