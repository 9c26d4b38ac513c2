package com.zaldedor.configlib.unmarshal;

/**
 * The configuration could not be read: a bad asset, or an unknown factory or access level.
 */
public class UnmarshalException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmarshalException(String message, Throwable cause) {
		super(message, cause);
	}
}
