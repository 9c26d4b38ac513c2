package com.zaldedor.cas.utils;

import android.util.Base64;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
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

	/** The SHA-1 of what in holds, as 40 lowercase hex digits; reads in to its end and closes it. */
	public static String sha1Hex(InputStream in) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			in.close();
			throw new IOException(e);
		}
		// The digest sees every byte; the stream under it keeps none.
		StreamUtils.copy(in, new DigestOutputStream(new OutputStream() {
			@Override
			public void write(int b) {
			}
		}, md));
		return String.format("%040x", new BigInteger(1, md.digest()));
	}

	/** URL-safe Base64 ('-' and '_'), on one line, with '=' padding. */
	public static String base64UrlEncode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
