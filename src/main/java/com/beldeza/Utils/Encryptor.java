/*
 * Encrypts text for the upload protocol under a fixed key held in the class. Each call draws a
 * fresh IV, so the same input gives a different result every time. Anything decoding the result
 * must take the first 16 bytes of the decoded data as the IV.
 */
package com.beldeza.Utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the upload protocol: AES-128/CBC/PKCS5Padding under the protocol key, a random IV
 * before the cipher text, the whole URL-safe Base64 on one line without padding, so the result
 * fits into "?id=" and into one line of the settings file.
 */
public class Encryptor {

	private static final byte[] KEY = "SlideShowUpload1".getBytes(Charset.forName("US-ASCII"));

	public String encryptString(String plain) {
		try {
			// 16 bytes, the AES block size, as CBC requires.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			// Padding makes the body a multiple of 16: 5 bytes of text give 16, so the whole is 32
			// bytes and 43 Base64 characters without padding.
			byte[] body = cipher.doFinal(plain.getBytes(Charset.forName("UTF-8")));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (GeneralSecurityException e) {
			// Thrown only when the platform lacks the cipher; callers get an unchecked exception
			// instead of a checked one.
			throw new IllegalStateException(e);
		}
	}
}
