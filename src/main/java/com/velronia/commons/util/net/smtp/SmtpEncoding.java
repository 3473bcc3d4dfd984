package com.velronia.commons.util.net.smtp;

/**
 * Character encoding used to turn SMTP command lines and message data into
 * strings and back. ISO-8859-1 maps every byte to one char, so 8 bit data
 * passes through unchanged.
 */
public final class SmtpEncoding {

	public static final String CHARSET = "ISO-8859-1";

	private SmtpEncoding() {
	}
}
