package com.zaldedor.cas.utils.date;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The format of dates stored in the database, {@value #PATTERN} in the device's time zone.
 */
public class DbDateFormat {

	public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * @return the date, or null for a null or empty text; text after the pattern (e.g. fractions
	 *         of a second) is ignored
	 */
	public static Date parseDateFromDb(String dbDate) throws TechnicalException {
		if (dbDate == null || dbDate.trim().length() == 0)
			return null;
		try {
			return new SimpleDateFormat(PATTERN, Locale.US).parse(dbDate.trim());
		} catch (ParseException e) {
			throw new TechnicalException("Invalid database date: " + dbDate, e);
		}
	}
}
