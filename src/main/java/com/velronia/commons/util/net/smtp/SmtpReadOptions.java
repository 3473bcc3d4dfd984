package com.velronia.commons.util.net.smtp;

/**
 * How SMTP command lines are read from a client: the charset that turns their bytes into text.
 */
public final class SmtpReadOptions {

	/** Reads lines as SmtpEncoding.CHARSET, which keeps every byte */
	public static final SmtpReadOptions DEFAULT = new SmtpReadOptions(SmtpEncoding.CHARSET);

	private final String charsetName;

	private SmtpReadOptions(String charsetName) {
		this.charsetName = charsetName;
	}

	public String getCharsetName() {
		return charsetName;
	}
}
