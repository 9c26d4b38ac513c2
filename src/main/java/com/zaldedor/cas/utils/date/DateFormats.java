package com.zaldedor.cas.utils.date;

import android.content.Context;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.util.Date;

/**
 * Dates shown to the user, in the device's date and time format.
 */
public class DateFormats {

	/** The ways a birthday may be written in a PIN */
	public static final SmopaDateFormat[] DATE_FORMATS_BIRTHDAYS = { new SmopaDateFormat("ddMMyy"),
			new SmopaDateFormat("MMddyy"), new SmopaDateFormat("yyMMdd"), new SmopaDateFormat("ddMM"),
			new SmopaDateFormat("MMdd") };

	/** @return date and time */
	public static String getTimestamp(Context context, Date date) {
		return formatDate(context, date) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	public static String formatDate(Context context, Date date) {
		return android.text.format.DateFormat.getDateFormat(context).format(date);
	}

	/** @return the date of a database text, "" for none, or the text itself when it is no date */
	public static String formatDateFromDB(Context context, String dbDate) {
		try {
			Date date = DbDateFormat.parseDateFromDb(dbDate);
			return date != null ? formatDate(context, date) : "";
		} catch (TechnicalException e) {
			SLog.w(e);
			return dbDate;
		}
	}
}
