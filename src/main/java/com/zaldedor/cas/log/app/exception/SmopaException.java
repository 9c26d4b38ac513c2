package com.zaldedor.cas.log.app.exception;

/**
 * Common base of the library's checked exceptions.
 */
public class SmopaException extends Exception {

	public SmopaException(String message) {
		super(message);
	}

	public SmopaException(Throwable cause) {
		super(cause);
	}

	public SmopaException(String message, Throwable cause) {
		super(message, cause);
	}
}
