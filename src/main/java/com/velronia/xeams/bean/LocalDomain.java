/*
 * Holds a local host name with an optional forward-to host, both trimmed and lower-cased on set,
 * and identifies a domain by host name alone, since equals and hashCode ignore forwardTo. When no
 * forward target is set, the forward address is looked up through LocalDNS.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.net.LocalDNS;

public class LocalDomain {
	private String forwardTo;
	private String localHostName;

	public LocalDomain() {
	}

	public LocalDomain(String s) {
		if (s == null) {
			return;
		}
		setLocalHostName(s);
	}

	public LocalDomain(String host, String forwardto) {
		setForwardTo(forwardto);
		setLocalHostName(host);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LocalDomain) {
			String other = ((LocalDomain) o).localHostName;
			// Null-safe comparison, so two instances with no host name are equal.
			return localHostName == null ? other == null : localHostName.equals(other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (localHostName == null) {
			return 0;
		}
		return localHostName.hashCode();
	}

	/* ************************ Getters ********************************* */
	public String getForwardTo() {
		return forwardTo;
	}

	public String getLocalHostName() {
		return localHostName;
	}

	public String getForwardToResolveIfNecessary() {
		if (forwardTo != null && forwardTo.length() > 0) {
			return forwardTo;
		}
		// Used only when forwardTo is null or empty.
		return LocalDNS.getInstance().getIP(localHostName, false);
	}

	/* ************************ Setters ********************************* */
	public void setForwardTo(String forwardTo) {
		// A null argument leaves the current value unchanged instead of clearing it.
		if (forwardTo == null) {
			return;
		}
		this.forwardTo = forwardTo.trim().toLowerCase();
	}

	public void setLocalHostName(String localHostName) {
		if (localHostName == null) {
			return;
		}
		// Normalising here makes " Mail.Example.COM" and "mail.example.com" equal and hash alike.
		this.localHostName = localHostName.trim().toLowerCase();
	}

	public String toString() {
		return localHostName;
	}
}
