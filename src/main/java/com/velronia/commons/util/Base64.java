package com.velronia.commons.util;

/**
 * Base64 encoding and decoding of byte arrays to and from character arrays.
 */
public class Base64 {

	/**
	 * Encodes the bytes as Base64 on a single line, without line breaks.
	 */
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Decodes Base64 characters into bytes. Line breaks and other characters outside the
	 * Base64 alphabet are skipped.
	 */
	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data));
	}
}
