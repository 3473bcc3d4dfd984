package com.velronia.commons.util.net.smtp.smip;

import com.velronia.commons.net.mail.CustomAuthCredentials;
import com.velronia.commons.util.net.smtp.a.SmartHost;

/**
 * The SMTP server (smart host) that relays mail whose recipient domain cannot be resolved.
 */
public final class SmipHost {

	private final SmartHost host;

	SmipHost(SmartHost host) {
		this.host = host;
	}

	/**
	 * Server, port, credentials and SSL/STARTTLS settings of this host; its toHeader() is the
	 * X-SMCustomAuth header that makes JavaMailWrapper send through this host.
	 */
	public CustomAuthCredentials toMailConfig() {
		return host.toMailConfig();
	}
}
