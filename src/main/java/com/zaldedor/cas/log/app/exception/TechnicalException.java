package com.zaldedor.cas.log.app.exception;

/**
 * A technical failure (database, I/O, device) wrapped for the caller.
 */
public class TechnicalException extends SmopaException {

	public TechnicalException(String message) {
		super(message);
	}

	public TechnicalException(Throwable cause) {
		super(cause);
	}

	public TechnicalException(String message, Throwable cause) {
		super(message, cause);
	}
}
