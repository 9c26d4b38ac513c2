package com.zaldedor.cas.log.app.exception;

/**
 * Thrown when the application has not configured a class the library needs.
 */
public class MissingImplementationException extends RuntimeException {

	public MissingImplementationException(String message) {
		super(message);
	}
}
