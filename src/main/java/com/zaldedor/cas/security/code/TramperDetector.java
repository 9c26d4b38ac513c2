package com.zaldedor.cas.security.code;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.utils.EncryptionManager;

import java.io.ByteArrayInputStream;

/**
 * Checks that the installed app has not been tampered with: when the property
 * {@value #CERT_PROPERTY} names the SHA-1 (hex) of the signing certificate, the app must be signed
 * with it (a re-signed, modified package is not). On tampering it sets CasApiSetting 20 (device lock
 * request), so the next screen locks the device.
 */
public class TramperDetector {

	static final String CERT_PROPERTY = "tamper.cert.sha1";

	public static void checkTramper(Context context) {
		try {
			if (!isTampered(context))
				return;
			SLog.c("Tampering detected: signing certificate does not match. Locking device.");
			DbAccess.setSetting(20, "true");
		} catch (Exception e) {
			SLog.e(e);
		}
	}

	/** @return whether the property names a certificate and the app is not signed with it */
	private static boolean isTampered(Context context) throws Exception {
		String expected = CASConf.getPropertyOrNull(CERT_PROPERTY);
		if (expected == null || expected.trim().length() == 0)
			return false;
		Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SIGNATURES).signatures;
		if (signatures != null)
			for (Signature s : signatures)
				if (expected.trim().equalsIgnoreCase(EncryptionManager.sha1Hex(new ByteArrayInputStream(s.toByteArray()))))
					return false;
		return true;
	}
}
