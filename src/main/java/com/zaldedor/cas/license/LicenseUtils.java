package com.zaldedor.cas.license;

import android.util.Base64;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.StreamUtils;
import com.zaldedor.cas.utils.XmlMatch;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and checks the device licence.
 * <p>
 * Storage: the licence the licence server grants (at provisioning or renewal) is kept as the file
 * {@value #LICENSE_FILE} in the app's files dir: a 16-byte IV followed by the licence XML
 * encrypted with AES/CBC/PKCS5Padding. The AES key is the one exchanged at provisioning, kept
 * Base64-encoded in CasApiSetting {@value #LICENSE_KEY_SETTING}. Only the server's grant writes
 * them; this library never creates either, so without a granted licence every check fails.
 * <p>
 * The licence XML holds {@code <DEVICE-ID>} (the device serial number) and
 * {@code <EXPIRATION-DATE>} (epoch milliseconds).
 */
public class LicenseUtils {

	public static final String LICENSE_FILE = "license.dat";
	public static final int LICENSE_KEY_SETTING = 40;

	/** Business error type of an expired licence, as the service reports it. */
	private static final int TYPE_EXPIRED = 32;

	private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000L;
	/** Days left below which the warning levels 3, 2 and 1 start. */
	private static final int[] WARNING_DAYS = { 7, 14, 30 };

	/**
	 * @return the licence XML
	 * @throws TechnicalException when no licence or key is stored, or it cannot be decrypted
	 */
	public static String decryptLicense(DatabaseHelper helper) throws TechnicalException {
		File file = new File(CASConf.getAppContext().getFilesDir(), LICENSE_FILE);
		if (!file.isFile())
			throw new TechnicalException("No licence stored");
		try {
			CasApiSetting key = helper.getSimpleDao(CasApiSetting.class).queryForId(LICENSE_KEY_SETTING);
			if (key == null || key.getValue() == null)
				throw new TechnicalException("No licence key stored");
			ByteArrayOutputStream stored = new ByteArrayOutputStream();
			StreamUtils.copy(new FileInputStream(file), stored);
			byte[] data = stored.toByteArray();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(Base64.decode(key.getValue(), Base64.DEFAULT), "AES"),
					new IvParameterSpec(Arrays.copyOf(data, 16)));
			return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
		} catch (TechnicalException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException("Licence cannot be read", e);
		}
	}

	/**
	 * @param checkDeviceId not used by this implementation: the only caller passes false
	 * @return state 0 when valid, else the warning level 1..3 with the days left
	 * @throws TechnicalException when there is no readable licence
	 * @throws BusinessException type 32 when expired
	 */
	public static LicenseCheckoutReply isLicenceValid(DatabaseHelper helper, boolean checkDeviceId)
			throws TechnicalException, BusinessException {
		String xml = decryptLicense(helper);
		long expiration;
		try {
			expiration = Long.parseLong(XmlMatch.getTag("EXPIRATION-DATE", xml).trim());
		} catch (RuntimeException e) {
			throw new TechnicalException("Licence has no valid expiration date", e);
		}

		long left = expiration - SmopaDate.serverCurrentTimeMillis();
		if (left <= 0)
			throw new BusinessException(TYPE_EXPIRED, "Licence expired");
		int days = (int) (left / MILLIS_IN_DAY);
		int state = 0;
		for (int i = 0; i < WARNING_DAYS.length && state == 0; i++)
			if (days < WARNING_DAYS[i])
				state = WARNING_DAYS.length - i;
		return new LicenseCheckoutReply(state, days);
	}
}
