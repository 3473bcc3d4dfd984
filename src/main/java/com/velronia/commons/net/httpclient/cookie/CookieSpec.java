package com.velronia.commons.net.httpclient.cookie;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.cookie.MalformedCookieException;

public interface CookieSpec {

	char PATH_DELIM_CHAR = "/".charAt(0);

	/**
	 *
	 * @param host Host
	 * @param port port at which it was received
	 * @param path eg. /
	 * @param secure
	 * @param header Value of the set-cookie header
	 * @return An array of Cookies
	 * @throws MalformedCookieException
	 */
	Cookie[] parse(String host, int port, String path, boolean secure, Header header) throws MalformedCookieException;

	void validate(String host, int port, String path, boolean secure, Cookie cookie) throws MalformedCookieException;

	boolean match(String host, int port, String path, boolean secure, Cookie cookie);

	Cookie[] filter(String host, int port, String path, boolean secure, Cookie[] cookies);

	String formatCookie(Cookie cookie);

	Header formatCookies(Cookie[] cookies);

	Header toHeader(Cookie cookie);

}
