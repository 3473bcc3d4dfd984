package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * A MimeBodyPart that also gives its Content-Type header parsed into value and parameters.
 */
final class MimeBodyPart2 extends MimeBodyPart {

	/**
	 * Returns the Content-Type header. Its value and parameters are null when the header is
	 * missing or cannot be read; invalid parameters are skipped.
	 */
	MimeCompoundHeader getContentTypeHeader() {
		String header = null;
		try {
			header = getHeader("Content-Type", null);
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
		return new MimeCompoundHeader(header, true);
	}
}
