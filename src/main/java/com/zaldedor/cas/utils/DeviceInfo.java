package com.zaldedor.cas.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zaldedor.cas.configuration.CASConf;

import java.math.BigInteger;

/**
 * Facts about the device.
 */
public class DeviceInfo {

	private static final int SERIAL_DIGITS = 15;

	/**
	 * @return a serial number of {@value #SERIAL_DIGITS} decimal digits, derived from the hardware
	 *         serial and the Android id, so it stays the same on one device
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceSerialNumber() {
		Context context = CASConf.getAppContext();
		String androidId = context == null ? null
				: Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] hash = EncryptionManager.sha1((Build.SERIAL + "/" + androidId).getBytes("UTF-8"));
			BigInteger n = new BigInteger(1, hash).mod(BigInteger.TEN.pow(SERIAL_DIGITS));
			return String.format("%0" + SERIAL_DIGITS + "d", n);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
