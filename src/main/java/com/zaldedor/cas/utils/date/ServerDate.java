package com.zaldedor.cas.utils.date;

import java.util.Date;

/**
 * The current time of the server's clock.
 */
public class ServerDate extends Date {

	private static final long serialVersionUID = 1L;

	public ServerDate() {
		super(SmopaDate.serverCurrentTimeMillis());
	}
}
