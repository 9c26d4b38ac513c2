/*
 * Static helpers for optional text, view errors, distances, dial intents, dp and sp to pixel
 * conversion, contact validation, decimal handling and password hashing. Besides the email
 * pattern, the shared state is a pair of preconfigured DecimalFormat instances. formatDouble
 * writes the dot-decimal, comma-grouped form with DECIMAL_DOT, and parseDouble reads that form
 * back, or a comma-decimal one with DECIMAL_COMMA. The Emailaddress and Phonenumber overloads
 * reuse the string validators and add a check against the primary entry.
 */
package com.zaldedor.cac.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.interfaces.Emailaddress;
import com.zaldedor.cas.synchronization.interfaces.Phonenumber;
import com.zaldedor.cas.utils.EncryptionManager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

public class SmopaUtils {
	public static String ifNotNull(String string) {
		return string != null ? string : "";
	}

	/**
	 * Adds the separator only when there is text: (", ", "Rome") gives ", Rome", while null or ""
	 * gives "" with no stray separator.
	 */
	public static String ifNotEmpty(String separator, String string) {
		if (TextUtils.isEmpty(string)){
			return "";
		} else {
			return separator + string;
		}
	}

	/**
	 * Location.distanceBetween writes the distance in meters into the first slot of the
	 * one-element array, and that value is returned.
	 */
	public static float distanceFrom(double lat1, double lng1, double lat2, double lng2) {
		float[] distanceBetweenLocations = new float[1];
		Location
				.distanceBetween(lat1, lng1, lat2, lng2, distanceBetweenLocations);
		return distanceBetweenLocations[0];
	}

	public static void setViewError(final TextView view, final int message) {
		String errorMessage = view.getContext().getString(message);
		setViewError(view, errorMessage);
	}
	public static void setViewError(final TextView view, final String message) {
		view.setError(message);
		view.requestFocus();
	}

	public static void clearViewError(TextView view){
		view.setError(null);
	}

    public static Intent getDialIntent(String number) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        return intent;
    }

	/**
	 * Truncates getPixelsF, whose +0.5 makes this round to nearest for positive values: density
	 * 1.5 and 3 dp give 4.5+0.5=5.0, so 5.
	 */
	public static int getPixels(Context appContext, int dipValue) {
		return (int) getPixelsF(appContext, dipValue);
	}
	public static float getPixelsF(Context appContext, float dipValue) {
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		return metrics.density * dipValue + 0.5f;
	}

	public static int getSpPixels(Context appContext, int spValue){
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, appContext.getResources().getDisplayMetrics())+0.5f);
	}

	public static String getCashSymbol(Context appContext) {
		return "C";
	}



	//Address

	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public static boolean isValidEmail(String mail){
		return EMAIL_ADDRESS_PATTERN.matcher(mail).matches();
	}

	/**
	 * Rejects only strings made entirely of zeros, including the empty string, so "000" and "" are
	 * invalid while "0123" is valid.
	 */
	public static boolean isValidPhone(String phone) {
		return !phone.matches("^[0]*$");
	}

	/**
	 * Valid when the address matches the pattern and either is the primary object itself or
	 * differs from the primary's address, so a second entry repeating the primary address fails.
	 */
	public static boolean isValidEmail(Emailaddress email, Emailaddress primary) {
		return SmopaUtils.isValidEmail(email.getEmail())
				&& (email == primary || !email.getEmail().equals(primary.getEmail()));
	}

	public static boolean isValidPhone(Phonenumber phone, Phonenumber primary) {
		return SmopaUtils.isValidPhone(phone.getNumber())
				&& (phone == primary || !phone.getNumber().equals(primary.getNumber()));
	}

	//Double

	private static final DecimalFormatSymbols otherSymbolsDot = new DecimalFormatSymbols();
	private static final DecimalFormatSymbols otherSymbolsComma = new DecimalFormatSymbols();
	static {
		// Static initializers run in textual order, so these separators are set before the two
		// formats below are built from them.
		otherSymbolsDot.setDecimalSeparator('.');
		otherSymbolsDot.setGroupingSeparator(',');
		otherSymbolsComma.setDecimalSeparator(',');
		otherSymbolsComma.setGroupingSeparator('.');
	}
	private static final DecimalFormat DECIMAL_DOT = new DecimalFormat("#,##0.00",otherSymbolsDot);
	private static final DecimalFormat DECIMAL_COMMA = new DecimalFormat("0.00",otherSymbolsComma);

	/**
	 * Tries plain Java number syntax first, then a locale-style fallback: "1,234.50" picks
	 * DECIMAL_DOT and gives 1234.5, "3,50" picks DECIMAL_COMMA and gives 3.5, and null or
	 * unparseable text gives 0.
	 */
	public static double parseDouble(String doubleString) {
		try {
			return Double.parseDouble(doubleString);
		}catch(Exception ignore) {
			try {
				// A dot after the last comma is formatDouble's decimal point, its commas grouping.
				DecimalFormat format = doubleString.lastIndexOf('.') > doubleString.lastIndexOf(',') ? DECIMAL_DOT : DECIMAL_COMMA;
				return format.parse(doubleString).doubleValue();
			}catch(Exception e) {
				return 0.;
			}
		}
	}

	public static String formatDouble(double value) {
		return DECIMAL_DOT.format(value);
	}

	/**
	 * Floors to two decimals toward negative infinity, so 1.239 becomes "1.23" and -1.231 becomes
	 * "-1.24"; null gives an empty string.
	 */
	public static String formatDouble(BigDecimal value) {
		if(value!=null){
			value = value.setScale(2,BigDecimal.ROUND_FLOOR);
			return value.toString();
		}else{
			return"";
		}
	}

    /**
     * Normalizes any text parseDouble accepts into the dot-decimal, comma-grouped form, e.g. "3,5"
     * becomes "3.50".
     */
    public static String formatDouble(String doubleString) {
	return DECIMAL_DOT.format(parseDouble(doubleString));
    }

    public static Double min(Double d1, Double d2){
		if(d2==null)return d1;
		if(d1==null)return d2;
		return Math.min(d1, d2);
	}

    public static double getDouble(Double d){
		if(d!=null)return d;
		else return 0;
	}
    
	/**
	 * Hashes the UTF-8 bytes with EncryptionManager.sha1 and encodes the digest with
	 * base64UrlEncode; SetPatternActivity stores this result as the user's pattern.
	 */
	public static String getEncryptedPassword(String pass) throws TechnicalException {
		return EncryptionManager.base64UrlEncode(EncryptionManager.sha1(pass.getBytes(StandardCharsets.UTF_8)));
	}
}
