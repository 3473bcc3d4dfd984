package com.velronia.xeams.stagingserver;

import com.velronia.commons.contract.HostResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.xeams.listener.ConfigurationListener;
import com.velronia.xeams.bean.LocalDomain;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <b>Title:</b><br/>
 * This class keeps track of the properties that the staging server needs to
 * know about including (i) SMTP port, SMTP port 2, IP, open relay setting, and
 * (ii) all domains that are accepted and needs to be relayed, (iii) list of IP
 * addresses which are allowed to relay Email.<br/>
 * <p>
 * <b>Note:</b><br/>
 * This class registers itself as a downstream resolver with the local DNS,
 * resolving the hosts that handled domains are forwarded to.
 */
public class StagingServerConfig implements HostResolver {

	// singleton object
	private static StagingServerConfig cfg = null;

	private boolean openRelay; // if TRUE, then allow relaying for all
	private int smtpPort; // port that we are listening on
	private int smtpPort2 = 0; // secondary port that we are listening on
	private String bindIp; // IP to bind to; null or empty for the default
	private int smtpPortSSL = -1; // secure SMTP

	// All domains that we accept
	private HashSet domains;
	/**
	 * getRelayHost returns this Vector as-is, so changes to that list change the configuration
	 * directly.
	 */
	private Vector relayHosts;

	// objects that are notified when the configuration is saved
	private ArrayList listeners;

	/**
	 * Return the Singleton object
	 */
	public static StagingServerConfig getInstance() {
		if (cfg == null) {
			cfg = new StagingServerConfig();
		}
		return cfg;
	}

	/**
	 * Constructor
	 */
	private StagingServerConfig() {
		domains = new HashSet(11);
		relayHosts = new Vector(32);
		listeners = new ArrayList(3);
		// The configuration is read before registering with LocalDNS, so the first resolution sees
		// the loaded domains.
		readConfig();

		/*
		 * Add this class to the Dynamic IP Resolver Chain so that channels can
		 * resolve their own IP addresses
		 */
		LocalDNS.getInstance().addDownstreamResolvers(this);
	}

	/**
	 * Add a new accepted domain to the list of domains this channel accepts and
	 * relays
	 * 
	 * @param localHostName
	 * @param forwardTo
	 * @return True if addition was successful. False if the domain name was
	 *         null or it already existed
	 */
	public boolean addDomain(String localHostName, String forwardTo) {
		if (localHostName == null) {
			return false;
		}
		return domains.add(new LocalDomain(localHostName, forwardTo));
	}

	/**
	 * Add a configurationchangelistener to the smtp server.
	 * 
	 * @param l
	 */
	public void addListener(ConfigurationListener l) {
		listeners.add(l);
	}

	/**
	 * Add this IP to list of hosts that will be allowed to relay e-mail for
	 * this machine. For example, if the host is on the local network, you might
	 * accept and relay e-mails from that computer.
	 * 
	 * @param ipAddress
	 */
	public void addRelayHost(String ipAddress) {
		relayHosts.add(ipAddress);
	}

	/**
	 * Clear all domains
	 */
	public void clearDomains() {
		domains.clear();
	}

	/**
	 * Clear all relay hosts
	 */
	public void clearRelayHosts() {
		relayHosts.clear();
	}

	/**
	 * Get the IP address to bind to. Null or empty if default is assumed
	 */
	public String getBindIp() {
		return bindIp;
	}

	/**
	 * Get domains for which E-mail exchanges should be handled. Anything other
	 * domain requires relaying
	 * 
	 * @return the domains object
	 */
	public List getHandledDomains() {
		// This returns a copy, so adding to or removing from it leaves the configured set
		// unchanged.
		List list = new ArrayList(domains.size());
		list.addAll(domains);
		return list;
	}

	/**
	 * This method resolves a host name, trying up to 3 times before it gives
	 * up and throws an error.
	 * 
	 * @param host
	 * @param numIterations
	 * @throws UnknownHostException
	 */
	private String resolveHost(String host, int numIterations)
			throws UnknownHostException {

		int i = 0;
		// Three attempts with a 200 ms pause after each failure, so an unresolvable name costs at
		// least 600 ms before the exception.
		while (i < 3) {
			try {
				return InetAddress.getByName(host).getHostAddress();
			} catch (UnknownHostException ex1) {
				TGlob.sleep(200);
			}
			i++;
		}

		LoggingFW.log(Level.ERROR_INT, this,
				"Unable to resolve "
						+ host
						+ " after 3 attempts. Ensure this is a valid name in your DNS server.");
		throw new UnknownHostException(host);
	}

	/**
	 * Get the IP Address for a specified host. The IP is read from the
	 * forwardTo property for a domain, which names the host that mail for
	 * that domain is forwarded to, optionally followed by ":port".
	 * 
	 * @param hostName
	 *            Return the host name for a host. If forwardTo points to a
	 *            domain for which we do not have an IP address, and IP address
	 *            will no be returned
	 */
	public String getIP(String hostName) {

		Iterator<LocalDomain> iter = domains.iterator();
		while (iter.hasNext()) {
			LocalDomain localDomain = iter.next();
			// hostName must not be null, because trim() is outside the try and would throw.
			if (localDomain.getLocalHostName() != null
					&& localDomain.getLocalHostName()
							.equalsIgnoreCase(hostName.trim())) {

				String forwardTo = localDomain.getForwardTo();
				// A bad port number or an unresolvable host is logged and the search goes on;
				// null is returned if nothing resolves.
				try {
					if (forwardTo != null && forwardTo.trim().length() > 0) {
						// For "mail.example.com:2525" this resolves mail.example.com and returns
						// its address followed by ":2525". A colon in first position gives k == 0,
						// so the whole string is resolved.
						int k = forwardTo.indexOf(':');
						if (k > 0) {
							int port = Integer.parseInt(forwardTo.substring(k + 1));
							String address = forwardTo.substring(0, k);
							return resolveHost(address, 3) + ":" + port;
						} 
						return resolveHost(forwardTo, 3);
					}
				} catch (Throwable e) {
					LoggingFW.log(Level.ERROR_INT, this, "Unable to resolve forward target "
							+ forwardTo + " for " + hostName + ": " + e);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the list of hosts allowed to relay e-mail.
	 */
	public List getRelayHost() {
		return relayHosts;
	}

	/**
	 * Returns the primary port that is used by the SMTP server to listen for
	 * connections, or 12500 if this property is not specified.
	 */
	public int getSmtpPort() {
		if (smtpPort <= 0) {
			// default
			smtpPort = 12500;
		}
		return smtpPort;
	}

	/**
	 * Get secondary port on which SMTP server is listening.
	 */
	public int getSmtpPort2() {
		return smtpPort2;
	}

	/**
	 * Get the secure port on which SMTP server is listening. If return -1, then
	 * it should be considered that secure port is not specified.
	 */
	public int getSmtpPortSSL() {
		// Callers treat any value of 0 or less as no secure port.
		return smtpPortSSL;
	}

	/**
	 * Check if a host name is one that is being handled by this server.
	 */
	public boolean isLocalDomain(String hostname) {
		if (hostname == null || hostname.isEmpty()) {
			return false;
		}
		hostname = hostname.toLowerCase();

		Iterator i = domains.iterator();
		while (i.hasNext()) {
			LocalDomain localDomain = (LocalDomain) i.next();
			// Only exact names match, so subdomains of a handled domain are not local here.
			if (localDomain.getLocalHostName().equalsIgnoreCase(hostname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the SMTP server should operate as an open relay. If this is set
	 * to TRUE, then the SMTP server accepts mail for domains other than its own
	 * domain.
	 * 
	 * @return True if server should function as an open relay
	 */
	public boolean isOpenRelay() {
		return openRelay;
	}

	/**
	 * Read config from the persistent store.
	 */
	public boolean readConfig() {
		StagingServerConfigAdapter adapter = new StagingServerConfigAdapter();
		return adapter.readConfig(this);
	}

	/**
	 * Remove the specified domain from the accepted domain list
	 * 
	 * @param localHostName
	 */
	public boolean removeDomain(String localHostName) {

		if (localHostName == null || localHostName.trim().length() == 0) {
			return false;
		}

		Iterator iter = domains.iterator();
		while (iter.hasNext()) {
			LocalDomain localDomain = (LocalDomain) iter.next();
			if (localDomain.getLocalHostName() != null
					&& localDomain.getLocalHostName().equalsIgnoreCase(
							localHostName.trim())) {

				// Returning right after remove ends the iteration, so the iterator never sees the
				// changed set.
				return domains.remove(localDomain);
			}
		}
		return false;
	}

	/**
	 * Save config to the persistent store.
	 */
	public boolean saveConfig() {
		StagingServerConfigAdapter adapter = new StagingServerConfigAdapter();
		StagingServerConfig domainData = this;

		// Listeners are notified before the store is written, so they pick up the in-memory
		// settings even if saving fails.
		for (int i = 0; i < domainData.listeners.size(); i++) {
			ConfigurationListener l = (ConfigurationListener) domainData.listeners
					.get(i);
			l.configurationUpdated();
		}
		return adapter.saveConfig(domainData);
	}

	/**
	 * Set the IP address to bind to. Null or empty if default is assumed
	 * 
	 * @param ipAddress
	 */
	public void setBindIp(String ipAddress) {
		bindIp = ipAddress;
	}

	/**
	 * Set open relay to true to allow the SMTP server to operate as an open
	 * relay.
	 * 
	 * @param b
	 *            True if server should function as an open relay
	 */
	public void setOpenRelay(boolean b) {
		openRelay = b;
	}

	/**
	 * Set the primary port that is used by the server to listen for connections
	 * 
	 * @param i
	 */
	public void setSmtpPort(int i) {
		smtpPort = i;
	}

	/**
	 * Set secondary port on which SMTP server is listening.
	 * 
	 * @param port
	 */
	public void setSmtpPort2(int port) {
		smtpPort2 = port;
	}

	/**
	 * Set the secure port on which SMTP server is listening. A value of -1
	 * means that the secure port is not specified.
	 * 
	 * @param smtpPortSSL
	 */
	public void setSmtpPortSSL(int smtpPortSSL) {
		this.smtpPortSSL = smtpPortSSL;
	}
}
