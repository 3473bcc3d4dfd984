package com.velronia.commons.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Supplies the proxy user name and password, to the proxy alone.
 */
public class ProxyAuthenticator extends Authenticator {
	private String user;
	private String password;

	public ProxyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
