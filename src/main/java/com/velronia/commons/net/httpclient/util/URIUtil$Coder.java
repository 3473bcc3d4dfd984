/*
 * Subclasses the httpclient URI type so that its protected static encode and decode helpers can be
 * called from other classes as public static methods.
 */
package com.velronia.commons.net.httpclient.util;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

import java.util.BitSet;

public class URIUtil$Coder extends URI {

	public static char[] encodeChars(final String escaped, final BitSet allowed,
			final String charset) throws URIException {
		return URI.encode(escaped, allowed, charset);
	}

	public static String decodeChars(final String escaped, final String charset) throws URIException {
		// The escaped string is turned into a char array because the inherited decode takes
		// characters; a null argument fails here with NullPointerException.
		return URI.decode(escaped.toCharArray(), charset);
	}

}
