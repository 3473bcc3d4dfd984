package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * Reads values from a raw message header.
 */
public final class HeaderUtil {

	private HeaderUtil() {
	}

	/**
	 * Returns the unfolded value of the first header with the given name (case
	 * insensitive), or null if there is no such header.
	 * 
	 * @param name header name, e.g. "subject"
	 * @param header the raw message header
	 */
	public static String getHeaderValue(String name, String header) {
		try {
			String value = new InternetHeaders(new ByteArrayInputStream(header.getBytes(SmtpEncoding.CHARSET)))
					.getHeader(name, null);
			return value == null ? null : MimeUtility.unfold(value).trim();
		} catch (MessagingException | UnsupportedEncodingException e) {
			LoggingFW.log(Level.WARN_INT, "HeaderUtil", "Unable to parse headers. " + e.getMessage());
			return null;
		}
	}
}
