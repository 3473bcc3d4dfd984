package com.velronia.commons.net.httpclient.util;

import org.apache.commons.httpclient.URIException;

import java.util.BitSet;

/**
 * Static helpers for encoding URI strings.
 */
public final class URIUtil {

	static {
		new BitSet(1);
	}

	public static String decode(final String escaped, final BitSet allowed,
			final String charset) throws URIException {
		return new String(URIUtil$Coder.encodeChars(escaped, allowed, charset));
	}

}
