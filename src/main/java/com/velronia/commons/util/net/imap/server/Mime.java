package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Static helpers that walk the MIME tree of a message and return the raw text of its parts for
 * IMAP FETCH.
 */
public class Mime {

	/**
	 * Lists the leaf parts of the message as MPartInfo, named the IMAP way: "1", "2", and "2.1"
	 * for the first part inside part 2. A message that is not multipart has the single part "1",
	 * which is its own body.
	 */
	public static List getParts(MimeMessage message) throws IOException, MessagingException {
		List parts = new ArrayList();
		if (message.isMimeType("multipart/*")) {
			addParts((Multipart) message.getContent(), "", parts);
		} else {
			parts.add(new MPartInfo("1", message, null));
		}
		return parts;
	}

	/**
	 * Adds the leaves of the multipart, descending into nested multiparts. Each leaf gets the
	 * delimiter line that follows it: "--boundary", or "--boundary--" for the last one.
	 */
	private static void addParts(Multipart multipart, String prefix, List parts) throws IOException, MessagingException {
		String boundary = "--" + new ContentType(multipart.getContentType()).getParameter("boundary");
		int count = multipart.getCount();
		for (int i = 0; i < count; i++) {
			MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
			String name = prefix + (i + 1);
			if (part.isMimeType("multipart/*")) {
				addParts((Multipart) part.getContent(), name + ".", parts);
			} else {
				parts.add(new MPartInfo(name, part, i == count - 1 ? boundary + "--" : boundary));
			}
		}
	}

	/**
	 * Returns the body of the part as it stands in the message, still in its transfer encoding.
	 * Any failure is logged and gives "".
	 */
	public static String getRawStringFromPart(MPartInfo partInfo) {
		try {
			return new String(getRawBytes(partInfo.getMimePart()));
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, Mime.class.getName(), e.getMessage(), e);
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, Mime.class.getName(), e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Raw (not decoded) content bytes of a message or body part.
	 */
	static byte[] getRawBytes(MimePart part) throws IOException, MessagingException {
		InputStream in = part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream()
				: ((MimeBodyPart) part).getRawInputStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * Returns every header line of the part, each ended by CRLF. The blank line that closes a
	 * header block is not included.
	 */
	public static String getAllHeaderStrings(MimePart part) {
		StringBuffer buffer = new StringBuffer(1024);
		try {
			Enumeration lines = part.getAllHeaderLines();
			while (lines.hasMoreElements()) {
				buffer.append((String) lines.nextElement()).append("\r\n");
			}
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, Mime.class.getName(), e.getMessage(), e);
		}
		return buffer.toString();
	}
}
