package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives JavaMail the user name and password for SMTP authentication.
 */
public class SmtpAuthenticator extends Authenticator {

	private String user;
	private String password;

	public SmtpAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
