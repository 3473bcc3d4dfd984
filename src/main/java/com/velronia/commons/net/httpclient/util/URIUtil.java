/*
 * Decodes escaped URI text in the given charset by handing it to the URI subclass helper.
 */
package com.velronia.commons.net.httpclient.util;

import org.apache.commons.httpclient.URIException;

import java.util.BitSet;

/**
 * Static helpers for decoding URI strings.
 */
public final class URIUtil {

	static {
		new BitSet(1);
	}

	public static String decode(final String escaped, final BitSet allowed,
			final String charset) throws URIException {
		// The allowed set is not passed on, so it has no effect on the result.
		return URIUtil$Coder.decodeChars(escaped, charset);
	}

}
