package com.velronia.commons.util;

import org.apache.commons.codec.binary.Hex;

/**
 * Message digest helpers.
 */
public class DigestUtils {

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of the string.
	 */
	public static byte[] md5(String data) {
		return org.apache.commons.codec.digest.DigestUtils.md5(data);
	}

	/**
	 * Returns the MD5 digest of the bytes.
	 */
	public static byte[] md5(byte[] data) {
		return org.apache.commons.codec.digest.DigestUtils.md5(data);
	}

	/**
	 * Returns the bytes as lower case hex, two digits per byte and no separators.
	 */
	public static String bytesToHexString(byte[] bytes) {
		return new String(Hex.encodeHex(bytes));
	}
}
