package com.zaldedor.cas.utils.date;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A date format in the server's time zone.
 */
public class SmopaDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public SmopaDateFormat(String pattern) {
		super(pattern, Locale.US);
		setTimeZone(SmopaDate.getServerTimeZone());
	}
}
