package com.velronia.commons.contract;

/**
 * Resolves a host name to an IP address before DNS is asked; LocalDNS keeps a list of them.
 * Returns null when the name is unknown to it.
 */
public interface HostResolver {
	public String getIP(String hostName);
}
