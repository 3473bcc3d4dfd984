package com.velronia.commons.util.net.imap.server;

/**
 * One address parsed by AddressParser: the user id (local part), the domain, the personal name
 * and the original text the address came from.
 */
public class EmailAddress {

	private String userId;
	private String domain;
	private String personal;
	private String original;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPersonal() {
		return personal;
	}

	public void setPersonal(String personal) {
		this.personal = personal;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	/**
	 * The host part of an IMAP address, i.e. the domain.
	 */
	public String getHost() {
		return domain;
	}

	/**
	 * The mailbox part of an IMAP address, i.e. the user id.
	 */
	public String getMailbox() {
		return userId;
	}

	public String getPersonalName() {
		return personal;
	}
}
