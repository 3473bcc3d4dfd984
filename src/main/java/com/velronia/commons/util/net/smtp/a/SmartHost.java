/*
 * Holds the settings for one outgoing mail relay. It reads them from one line of eight
 * pipe-separated fields, and toString writes them back in the same field order, so a line the
 * string constructor read can be saved and parsed again. toMailConfig copies the connection
 * settings into a CustomAuthCredentials. Equality depends only on the friendly name.
 */
package com.velronia.commons.util.net.smtp.a;

import com.velronia.commons.net.mail.CustomAuthCredentials;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

public final class SmartHost {

	private String friendlyName;
	private String hostName;
	private int port;
	private String password;
	private String userName;
	private boolean integratedAuth;
	private boolean ssl;
	private boolean startTls;
	/**
	 * True only after the string constructor read all eight fields, or after setValid(true); the
	 * no-argument constructor leaves it false.
	 */
	private boolean valid;

	public SmartHost(String str) {
		TokenHolder th = new TokenHolder(str, "|", true);
		// A line with fewer than eight tokens leaves every other field at its default. A
		// non-numeric port token makes parseInt throw NumberFormatException instead of marking the
		// host invalid.
		if (th.getTokenCount() < 8) {
			valid = false;
			return;
		}

		friendlyName = th.getTokenAt(0);
		hostName = th.getTokenAt(1);
		port = Integer.parseInt(th.getTokenAt(2));
		userName = th.getTokenAt(3);
		password = th.getTokenAt(4);
		// Passwords longer than 16 characters pass through TGlob.decryptPassword with 16; shorter
		// ones are kept as read.
		if (password.length() > 16) {
			password = TGlob.decryptPassword(password, 16);
		}
		// Each flag is true only for the exact token "true"; "TRUE" reads as false.
		ssl = th.getTokenAt(5).equals("true");
		startTls = th.getTokenAt(6).equals("true");
		integratedAuth = th.getTokenAt(7).equals("true");
		valid = true;
	}

	public SmartHost() {
		valid = false;
	}

	/**
	 * The friendly name and integratedAuth are not copied, and the result is marked valid whatever
	 * this host's own valid flag is.
	 */
	public final CustomAuthCredentials toMailConfig() {
		CustomAuthCredentials cac = new CustomAuthCredentials();
		cac.setDomain(hostName);
		cac.setPort(port);
		cac.user = userName;
		cac.setPassword(password);
		cac.setSsl(ssl);
		cac.setStartTls(startTls);
		cac.markValid(true);
		return cac;
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof SmartHost) {
			// Two nulls count as equal; host, port and credentials are not compared.
			return friendlyName == null ? ((SmartHost) o).friendlyName == null : friendlyName.equals(((SmartHost) o).friendlyName);
		}
		return false;
	}

	public final String getHostName() {
		return hostName;
	}

	public final int getPort() {
		return port;
	}

	public final String getPassword() {
		return password;
	}

	public final String getUserName() {
		return userName;
	}

	public final boolean isSsl() {
		return ssl;
	}

	public final boolean isStartTls() {
		return startTls;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void setFriendlyName(String s) {
		friendlyName = s;
	}

	public final void setHostName(String s) {
		hostName = s;
	}

	public final void setPort(int i) {
		port = i;
	}

	public final void setPassword(String s) {
		password = s;
	}

	public final void setUserName(String s) {
		userName = s;
	}

	public final void setIntegratedAuth(boolean b) {
		// Integrated authentication is not supported; it always stays disabled
		integratedAuth = false;
	}

	public final void setSsl(boolean b) {
		ssl = b;
	}

	public final void setStartTls(boolean b) {
		startTls = b;
	}

	public final void setValid(boolean b) {
		valid = b;
	}

	@Override
	public final String toString() {
		// Fields are written in the constructor's token order 0 to 7, and the password passes
		// through TGlob.encryptPassword with 16.
		StringBuffer sb = new StringBuffer();
		sb.append(friendlyName).append("|");
		sb.append(hostName).append("|");
		sb.append(port).append("|");
		sb.append(userName).append("|");
		sb.append(TGlob.encryptPassword(password, 16)).append("|");
		sb.append(ssl).append("|");
		sb.append(startTls).append("|");
		sb.append(integratedAuth);
		return sb.toString();
	}

}
