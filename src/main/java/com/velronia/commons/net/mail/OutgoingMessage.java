package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A message to compose and send: recipients, subject, body and attachments (InlineAttachment,
 * File or file path), as JavaMailWrapper.prepareManualMessageWithAttachments reads it.
 */
public class OutgoingMessage {

	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	/** true if the body is HTML */
	public boolean html;
	private List attachments;

	public String getTo() {
		return to;
	}

	public void setTo(String to) throws VelroniaException {
		this.to = checkAddresses(to);
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) throws VelroniaException {
		this.cc = checkAddresses(cc);
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) throws VelroniaException {
		this.bcc = checkAddresses(bcc);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	/**
	 * @param addresses comma separated addresses, or null
	 * @throws VelroniaException when the addresses cannot be parsed
	 */
	private static String checkAddresses(String addresses) throws VelroniaException {
		if (addresses != null) {
			try {
				InternetAddress.parse(addresses, false);
			} catch (AddressException e) {
				throw new VelroniaException("Invalid email address: " + addresses + ". " + e.getMessage(), e);
			}
		}
		return addresses;
	}
}
