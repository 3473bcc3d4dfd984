package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Reads only the header block of a saved .eml file and gives the recipients (X-SMRecipient) and
 * the sender's IP (from the topmost Received header, the one this server added).
 */
public class EmlHeaderReader {

	private File file;
	private InternetHeaders headers;

	public EmlHeaderReader(File file) {
		this.file = file;
	}

	/**
	 * Reads the headers. Must be called before the getters.
	 * @return false if the file cannot be read or its headers cannot be parsed
	 */
	public boolean parse() {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// InternetHeaders stops at the blank line, so the body is not read
			headers = new InternetHeaders(in);
			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to read " + file.getName() + ". " + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to parse headers of " + file.getName() + ". " + e.getMessage());
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
		return false;
	}

	/**
	 * @return All X-SMRecipient values separated by ", ", or "" if there are none
	 */
	public String getRecipients() {
		String value = headers.getHeader("X-SMRecipient", ", ");
		return value == null ? "" : value;
	}

	/**
	 * @return IP address found in the topmost Received header, or "" if there is none
	 */
	public String getSenderIP() {
		String[] received = headers.getHeader("Received");
		if (received == null || received.length == 0) {
			return "";
		}
		return ReceivedHeaderParser.extractIP(received[0]);
	}
}
