/*
 * Gives a fresh SHA-256 MessageDigest on each call and turns digest bytes into lowercase hex, two
 * characters per byte.
 */
package com.nortadex.echosdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests of the stamp data. */
public class SecureUtil {

	public static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String tohex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// The & 0xff gives 0 to 255, so a byte of -1 prints as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
