package com.zaldedor.cas.log.app.exception;

/**
 * A refusal by a business rule; the type tells which one (e.g. 32: licence expired).
 */
public class BusinessException extends SmopaException {

	private final int type;

	public BusinessException(int type, String message) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
