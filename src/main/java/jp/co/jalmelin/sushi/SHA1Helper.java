/*
 * Hashes a string to the 40-character hex form of its 20-byte SHA-1 digest.
 */
package jp.co.jalmelin.sushi;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Helper {
	/**
	 * The SHA-1 of the UTF-8 text as lowercase hex.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : sha1hash) {
			// The mask turns a byte such as -1 into 255, printed as "ff", so each byte gives
			// exactly two digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
