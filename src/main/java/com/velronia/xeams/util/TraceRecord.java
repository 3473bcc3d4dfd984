/*
 * Holds one Received line and the IP address taken from it. On request it turns that IP into a
 * country name, using the shared IP-to-country lookup, or into a host name, using a reverse DNS
 * query.
 */
package com.velronia.xeams.util;

import com.velronia.commons.ip2country.IP2CountryLookup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class holds:
 * <ul>
 * <li>One Receive line with IP</li>
 * <li>IP address in that line</li>
 * </ul> 
 */
public class TraceRecord {

	private String receivedLine = "";
	private String ip = "";

	public TraceRecord(String receivedLine, String ip) {
		this.receivedLine = receivedLine;
		this.ip = ip;
	}

	public String getIP() {
		return ip;
	}

	public String getIPCountry() {
		// The lookup must be set up elsewhere before use. Until then every record reports
		// "Unknown".
		if (!IP2CountryLookup.isInitialized()) {
			return "Unknown";
		} else {
			IP2CountryLookup lookup = IP2CountryLookup.getInstance();
			return lookup.getCountryNameFromIP(ip);			
		}
	}
	
	public String getDomainName() {
		try {
			InetAddress h = InetAddress.getByName(ip);
			return h.getHostName();			
		} catch ( UnknownHostException e) {
			// If the address cannot be resolved, the plain IP string is returned instead of a
			// name.
			return ip;
		}
	}
	
	public String getRecievedLine() {
		return receivedLine;
	}
}
