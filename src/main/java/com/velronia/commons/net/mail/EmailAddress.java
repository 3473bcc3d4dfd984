package com.velronia.commons.net.mail;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An email address as written in a header or on the SMTP envelope, e.g. "Name" &lt;user@domain&gt;.
 */
public class EmailAddress {

	private String address;

	public EmailAddress(String address) {
		this.address = address;
	}

	/**
	 * The bare address, without display name and angle brackets, in lower case. Text that cannot
	 * be parsed as an address is only trimmed and lower-cased.
	 */
	public String getCanonical() {
		String s = address.trim();
		try {
			s = new InternetAddress(s).getAddress();
		} catch (AddressException e) {
			// not parseable, keep the trimmed text
		}
		return s.toLowerCase();
	}
}
