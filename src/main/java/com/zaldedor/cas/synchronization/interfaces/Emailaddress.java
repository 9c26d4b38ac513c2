package com.zaldedor.cas.synchronization.interfaces;

/**
 * A synchronised e-mail address.
 */
public interface Emailaddress {

	String getEmail();
}
