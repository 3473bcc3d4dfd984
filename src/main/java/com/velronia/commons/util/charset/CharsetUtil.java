package com.velronia.commons.util.charset;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Charset name helpers.
 */
public final class CharsetUtil {

	private CharsetUtil() {
	}

	/**
	 * Returns the canonical name of a charset named in a message, e.g. "latin1" gives
	 * "ISO-8859-1". A name Java does not support is returned trimmed.
	 */
	public static String normalize(String charset) {
		String cs = charset.trim();
		try {
			if (Charset.isSupported(cs)) {
				return Charset.forName(cs).name();
			}
		} catch (IllegalCharsetNameException e) {
			// not a legal charset name, so not supported
		}
		return cs;
	}
}
