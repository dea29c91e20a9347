/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding under a 16-byte key taken from the key string, and
 * returns the result as Base64 without line breaks.
 */
package com.nortadex.echosdk;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 of the stamp form: the key's first 16 bytes (zero-padded), the result in Base64. */
public class AES {

	public static String encrypt(String text, String key) throws Exception {
		byte[] k = new byte[16];
		byte[] kb = key.getBytes("UTF-8");
		// A 5-byte key leaves bytes 5 to 15 zero, and a 20-byte key loses its last 4.
		System.arraycopy(kb, 0, k, 0, Math.min(16, kb.length));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
