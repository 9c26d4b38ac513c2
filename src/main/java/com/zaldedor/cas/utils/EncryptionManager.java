package com.zaldedor.cas.utils;

import android.util.Base64;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing and encoding of secrets (PINs, card numbers).
 */
public class EncryptionManager {

	public static byte[] sha1(byte[] data) throws TechnicalException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new TechnicalException(e);
		}
	}

	/** URL-safe Base64 ('-' and '_'), on one line, with '=' padding. */
	public static String base64UrlEncode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
