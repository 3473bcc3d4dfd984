package com.velronia.commons.util.net.imap.server;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Builds the IMAP ENVELOPE of a message: date, subject, from, sender, reply-to, to, cc, bcc,
 * in-reply-to and message-id, in that order, with NIL for a missing field.
 */
public class MailAttributeParser {

	private String envelope;

	/**
	 * Reads the envelope fields from the headers of the message. Sender and reply-to default to
	 * from when they are missing. Throws when an address header cannot be parsed.
	 */
	public void setAttributesFor(MimeMessage message) throws MessagingException {
		String from = addresses(message, "From");
		String sender = addresses(message, "Sender");
		String replyTo = addresses(message, "Reply-To");

		StringBuffer buffer = new StringBuffer(512);
		buffer.append("(");
		buffer.append(text(message, "Date", false)).append(" ");
		buffer.append(text(message, "Subject", true)).append(" ");
		buffer.append(from).append(" ");
		buffer.append(sender.equals("NIL") ? from : sender).append(" ");
		buffer.append(replyTo.equals("NIL") ? from : replyTo).append(" ");
		buffer.append(addresses(message, "To")).append(" ");
		buffer.append(addresses(message, "Cc")).append(" ");
		buffer.append(addresses(message, "Bcc")).append(" ");
		buffer.append(text(message, "In-Reply-To", false)).append(" ");
		buffer.append(text(message, "Message-ID", false));
		buffer.append(")");
		envelope = buffer.toString();
	}

	/**
	 * The parenthesised envelope built by the last setAttributesFor, null before that.
	 */
	public String getEnvelope() {
		return envelope;
	}

	/**
	 * Unfolded header value as a quoted string. With encode, non-ASCII text becomes a MIME
	 * encoded-word.
	 */
	private String text(MimeMessage message, String name, boolean encode) throws MessagingException {
		String value = message.getHeader(name, null);
		if (value == null) return "NIL";
		value = MimeUtility.unfold(value);
		if (encode) value = encode(value);
		return quote(value);
	}

	/**
	 * Address header as an IMAP address list: ("name" NIL "mailbox" "host") for each address. A
	 * group is opened with (NIL NIL "group" NIL) and closed with (NIL NIL NIL NIL).
	 */
	private String addresses(MimeMessage message, String name) throws MessagingException {
		String value = message.getHeader(name, ",");
		if (value == null) return "NIL";
		InternetAddress[] list = InternetAddress.parseHeader(MimeUtility.unfold(value), false);
		if (list.length == 0) return "NIL";

		StringBuffer buffer = new StringBuffer(128);
		buffer.append("(");
		for (int i = 0; i < list.length; i++) {
			if (list[i].isGroup()) {
				String group = list[i].getAddress();
				buffer.append("(NIL NIL ").append(quote(group.substring(0, group.indexOf(':')).trim())).append(" NIL)");
				InternetAddress[] members = list[i].getGroup(false);
				for (int j = 0; members != null && j < members.length; j++) {
					appendAddress(buffer, members[j]);
				}
				buffer.append("(NIL NIL NIL NIL)");
			} else {
				appendAddress(buffer, list[i]);
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	private void appendAddress(StringBuffer buffer, InternetAddress address) {
		String email = address.getAddress();
		int at = email == null ? -1 : email.lastIndexOf('@');
		String personal = address.getPersonal();
		buffer.append("(");
		buffer.append(personal == null || personal.length() == 0 ? "NIL" : quote(encode(personal)));
		buffer.append(" NIL ");
		buffer.append(email == null || at == 0 ? "NIL" : quote(at < 0 ? email : email.substring(0, at)));
		buffer.append(" ");
		buffer.append(at < 0 || at == email.length() - 1 ? "NIL" : quote(email.substring(at + 1)));
		buffer.append(")");
	}

	private String encode(String value) {
		try {
			return MimeUtility.encodeText(value);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private String quote(String value) {
		return "\"" + ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(value) + "\"";
	}
}
