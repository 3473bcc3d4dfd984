/*
 * Represents a local domain name with an optional forwarding host. Both are stored trimmed and
 * lower-cased, so equality, hashing and ordering go by the domain name alone.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.net.HostResolver;

public class LocalDomain implements Comparable<LocalDomain>{
	private String forwardTo, localHostName;

	
	public LocalDomain () {

	}

	public LocalDomain ( String local) {
		// A null name leaves localHostName null. Then equals returns false even for the same
		// object, and hashCode returns 0.
		if (local == null) return;
		setLocalHostName(local);
	}

	public LocalDomain ( String local, String forwardTo) {
		setForwardTo(forwardTo);
		setLocalHostName(local);
	}

	public boolean equals ( Object lc) {
		if (lc instanceof LocalDomain) return localHostName != null && localHostName.equals(((LocalDomain)lc).localHostName);
		return false;
	}

	public int compareTo ( LocalDomain lc) {
		if ( localHostName == null || lc == null || lc.localHostName == null) return 0;
		return (localHostName.compareTo(lc.localHostName));
	}

	public String getForwardTo() {
		return forwardTo;
	}

	public String getForwardToResolveIfNecessary () {
		// A null or empty forwarding host falls back to resolving the local name through
		// HostResolver.
		if ( forwardTo != null && forwardTo.length() > 0) return forwardTo;
		return HostResolver.getInstance().resolve (localHostName, false);
	}

	public String getLocalHostName() {
		return localHostName;
	}

	public int hashCode() {
		if ( localHostName== null) return 0;
		return localHostName.hashCode();
	}

	public void setForwardTo(String forwardTo) {
		// A null argument keeps the current value. For example, " Mail.Example.COM " is stored as
		// "mail.example.com".
		if ( forwardTo != null) this.forwardTo = forwardTo.trim().toLowerCase();
	}

	public void setLocalHostName(String localHostName) {
		if ( localHostName != null) this.localHostName = localHostName.trim().toLowerCase();
	}

	public String toString() {
		return localHostName;
	}

}
