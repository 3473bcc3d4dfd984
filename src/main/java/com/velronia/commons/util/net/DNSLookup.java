package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/*
 * DNS lookups (A, MX, PTR, TXT, ...) through the JNDI DNS provider.
 */
public class DNSLookup {

	/**
	 * Created on first call to getInstance. The instance has no fields, so every instance behaves
	 * alike.
	 */
	private static DNSLookup instance = null;
	/**
	 * Sentinel that lookupAll adds when a query returns no values or throws NamingException.
	 * Callers must filter it out before treating an entry as record data.
	 */
	public static final String NOT_FOUND = "NOTFOUND";
	/**
	 * Sentinel that lookupAll adds when any exception other than NamingException occurs.
	 */
	public static final String ERROR = "ERROR";
	/**
	 * Shared by every MX sort in this class. The order in which MX strings are walked below
	 * depends on it.
	 */
	private static NumericPrefixComparator mxRecordComparator = new NumericPrefixComparator();

	// Private constructor. Used for Singleton design pattern.
	private DNSLookup(){
	}

	/**
	 * Returns the DNS server. Be aware that the DNS server may be NULL and may
	 * even be a space separated list.
	 * 
	 * @return Returns the domain name server for this machine. One or more DNS
	 *         URLs separated by a space
	 */
	public static String getDNSServer(){
		// Creating a new environment
		Hashtable envDNS = new Hashtable();
		// No provider URL is set, so the environment read back holds whatever servers the DNS
		// provider took from the host configuration.
		envDNS.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		
		InitialDirContext iDNS = null;
		try {
			// Retrieving a new InitialDirContext
			iDNS = new InitialDirContext(envDNS);

			// Reading the provider URL from the environment
			return (String) iDNS.getEnvironment().get("java.naming.provider.url");

		} catch (NamingException e) {
			LoggingFW.log(Level.ERROR_INT, DNSLookup.class.getName(), e.getMessage(), e);
		} finally {
			closeContext(iDNS);
		}
		// Empty string on failure. A successful context can still yield null when no provider URL
		// is present.
		return "";
	}

	/*
	 * Returns the DNS servers without the dns:// prefix, joined by the given
	 * delimiter.
	 */
	public static String getDNSServerWithoutProtocol(String delimiter){
		String dns = getDNSServer();

		// A null or blank server list is passed through unchanged.
		if (dns == null || dns.trim().length() == 0) {
			return dns;
		}

		StringBuffer buf = new StringBuffer();
		TokenHolder st = new TokenHolder(dns, " ");
		for (int i = 0; i < st.getTokenCount(); i++) {
			if (i > 0) {
				buf.append(delimiter);
			}
			buf.append(st.getTokenAt(i).substring("dns://".length()));
		}
		return buf.toString();
	}

	/**
	 * Resolves an IP address to its host name(s) with a PTR lookup. If the IP
	 * is invalid or cannot be resolved, the trimmed input is returned.
	 */
	public static String getHostNameThruDNS(String hostName){

		if (hostName == null) {
			return "";
		}

		hostName = hostName.trim();
		String[] type = new String[]{"PTR"};
		String ip;

		try {
			ip = reverseIP(hostName);
			ip += ".in-addr.arpa";
		} catch (InvalidInputException e) {
			// Anything that is not a dotted IPv4 address, including a host name, comes back
			// trimmed but otherwise as given.
			return hostName;
		}
		// The cache is skipped; lookupAll only caches MX, A and TXT anyway.
		List list = DNSLookup.getInstance().lookupAll("", ip, type, false);
		if (list == null || list.size() == 0) {
			return hostName;
		}

		StringBuffer buf = new StringBuffer(512);
		for (int i = 0; i < list.size(); i++) {
			// A sentinel means the lookup failed, so the input is returned rather than a partial
			// join.
			if (((String) list.get(i)).equals(NOT_FOUND) || ((String) list.get(i)).equals(ERROR)) {
				return hostName;
			}
			if (i > 0) {
				// Several PTR names are joined with TGlob.LINE_SEP.
				buf.append(TGlob.LINE_SEP);
			}
			buf.append((String) list.get(i));
		}

		return buf.toString();
	}

	/**
	 * Get an instance of this class.
	 * 
	 * @return an instance
	 */
	public static DNSLookup getInstance(){
		if (instance == null) {
			instance = new DNSLookup();
		}
		return instance;
	}

	/**
	 * This returns the IP Address of the mail server for given domain
	 */
	public static String getIpFromMXRecord(String dnsServer, String domainName){

		// A LocalDNS entry for the domain overrides DNS. getIP must return a non-null string here.
		String ip = LocalDNS.getInstance().getIP(domainName);
		if (ip.length() > 0) {
			return ip;
		}

		// Uses the cache and returns records sorted by mxRecordComparator, so the first usable
		// record wins.
		List mxRecords = DNSLookup.getInstance().lookupAllMX(dnsServer, domainName);

		
		for (Iterator iterator = mxRecords.iterator(); iterator.hasNext();) {
			String mxRecord = (String) iterator.next();
			if (mxRecord == null || mxRecord.isEmpty()) {
				continue;
			}

			// MX strings are "<preference> <host>", e.g. "10 mx.example.com." gives
			// "mx.example.com.". With no space, indexOf is -1 and the whole string is kept.
			int i = mxRecord.indexOf(" ");
			String mailServerName = mxRecord.substring(i + 1, mxRecord.length());
			LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "Mail server = " + mailServerName);

			String hostWithoutDot;
			// The trailing root dot is dropped only for the IP checks and the returned value. The
			// A lookup still uses the dotted name.
			if (mailServerName.endsWith(".")) {
				hostWithoutDot = mailServerName.substring(0, mailServerName.length() - 1);
			} else {
				hostWithoutDot = mailServerName;
			}

			// Make sure that the MX record resolves to a non loop back IP
			if (hostWithoutDot.equals("0.0.0.0") || hostWithoutDot.equals("127.0.0.1")) {
				LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "MX record for " + mailServerName + " is invalid. It resolves to " + hostWithoutDot);
				continue;
			}

			// An MX target written as a literal IP is returned without an A lookup.
			if (TGlob.isValidIP(hostWithoutDot)) {
				return hostWithoutDot;
			}

			ip = DNSLookup.getInstance().lookupA(dnsServer, mailServerName);
			// Unresolvable hosts are skipped, so the next record in sorted order is tried.
			if (ip == null || ip.length() == 0 || ip.equals(ERROR) || ip.equals(NOT_FOUND)) {
				LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "Could not resolve an IP address for " + mailServerName);
				continue;				
			}

			LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "MX IP = " + ip);
			return ip;
		}
		
		// The code below is never reached.
		if (System.currentTimeMillis() > 0) {
			return "";
		}

		String mailServerRecord;
		if (mxRecords.size() == 0) {
			mailServerRecord = "";
		} else {
			mailServerRecord = (String) mxRecords.get(0);
		}

		if (mailServerRecord == null || mailServerRecord.length() == 0 || mailServerRecord.equals(ERROR) || mailServerRecord.equals(NOT_FOUND)) {
			return "";
		}

		int i = mailServerRecord.indexOf(" ");
		String mailServerName = mailServerRecord.substring(i + 1, mailServerRecord.length());
		LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "Mail server = " + mailServerName);

		String hostWithoutDot;
		if (mailServerName.endsWith(".")) {
			hostWithoutDot = mailServerName.substring(0, mailServerName.length() - 1);
		} else {
			hostWithoutDot = mailServerName;
		}

		// Make sure that the MX record resolves to a non loop back IP
		if (hostWithoutDot.equals("0.0.0.0") || hostWithoutDot.equals("127.0.0.1")) {
			LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "MX record for " + mailServerName + " is invalid. It resolves to " + hostWithoutDot);
			return "";
		}

		if (TGlob.isValidIP(hostWithoutDot)) {
			return hostWithoutDot;
		}

		ip = DNSLookup.getInstance().lookupA(dnsServer, mailServerName);
		if (ip == null || ip.length() == 0 || ip.equals(ERROR) || ip.equals(NOT_FOUND)) {
			LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "Could not resolve an IP address for " + mailServerName);
			return "";
		}

		LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), "MX IP = " + ip);

		return ip;
	}

	/**
	 * This returns the IP Address of the mail servers for given domain
	 */
	public static List getAllIpFromMXRecord(String dnsServer, String domainName){

		List list = new ArrayList(10);
		String ip;

		// Use local DNS cache
		ip = LocalDNS.getInstance().getIP(domainName);
		if (ip.length() > 0) {
			// A LocalDNS override yields one record with priority 10, using the domain as its own
			// host name.
			list.add(new MXRecord(10, domainName, domainName, ip));

			return list;
		}

		String[] type = new String[]{"MX"};
		// The cache is bypassed here, unlike in lookupAllMX.
		List mxRecordList = DNSLookup.getInstance().lookupAll(dnsServer, domainName, type, false);

		if (mxRecordComparator == null) {
			mxRecordComparator = new NumericPrefixComparator();
		}
		// Sorting before the loop keeps the result in MX order. Addresses of the same host keep
		// their A-record order.
		Collections.sort(mxRecordList, mxRecordComparator);

		MXRecord mxRecord;
		for (int i = 0; i < mxRecordList.size(); i++) {
			mxRecord = new MXRecord();
			String mxRecordString = (String) mxRecordList.get(i);
			// Empty and sentinel entries are skipped, so an unresolvable domain gives an empty
			// list, never a sentinel.
			if (mxRecordString == null || mxRecordString.length() == 0 || mxRecordString.equals(ERROR) || mxRecordString.equals(NOT_FOUND)) {
				continue;
			}
			
			int j = mxRecordString.indexOf(" ");
			String mailServerName = mxRecordString.substring(j + 1, mxRecordString.length());
			mxRecord.setDomainName(domainName);
			mxRecord.setHostName(mailServerName);

			try {
				// Preference is the text before the first space. A non-numeric value falls back to
				// 10 and is logged as a warning.
				mxRecord.setPriority(Integer.parseInt(mxRecordString.substring(0, mxRecordString.indexOf(" "))));
			} catch (NumberFormatException nfe) {
				mxRecord.setPriority(10);
				LoggingFW.log(Level.WARN_INT, DNSLookup.class.getName(), "Invalid priority found for MX record. " + mxRecordString);
			}

			String[] type2 = new String[]{"A"};
			String hostWithoutDot;
			if (mailServerName.endsWith(".")) {
				hostWithoutDot = mailServerName.substring(0, mailServerName.length() - 1);
			} else {
				hostWithoutDot = mailServerName;
			}

			List ips;

			// A literal-IP target needs no A lookup, as in getIpFromMXRecord.
			if (TGlob.isValidIP(hostWithoutDot)) {
				ips = new ArrayList(1);
				ips.add(hostWithoutDot);
			} else {
				ips = DNSLookup.getInstance().lookupAll(dnsServer, mailServerName, type2, false);
			}

			for (int k = 0; k < ips.size(); k++) {
				ip = (String) ips.get(k);

				if (ip == null || ip.length() == 0 || ip.equals(ERROR) || ip.equals(NOT_FOUND)) {
					continue;
				}

				mxRecord.setIp(ip);
				list.add(mxRecord);
				// One MXRecord per address. A fresh copy with an empty IP is made so the record
				// already in the list is not altered by the next setIp.
				mxRecord = new MXRecord(mxRecord.getPriority(), mxRecord.getDomainName(), mxRecord.getHostName(), "");
			}
		}

		return list;
	}

	/**
	 * This returns the IP Address of the mail servers for given domain.
	 * If there are multiple IP addresses per mail server, all IPs are returned.
	 */
	public static List getAllIpFromMXRecordOld(String dnsServer, String domainName){

		List list = new ArrayList(10);
		String ip;

		ip = LocalDNS.getInstance().getIP(domainName);
		if (ip.length() > 0) {
			// This variant returns plain IP strings, not MXRecord objects.
			list.add(ip);
			return list;
		}

		String[] type = new String[]{"MX"};
		List mxRecordList = DNSLookup.getInstance().lookupAll(dnsServer, domainName, type, false);

		if (mxRecordComparator == null) {
			mxRecordComparator = new NumericPrefixComparator();
		}
		Collections.sort(mxRecordList, mxRecordComparator);

		for (int i = 0; i < mxRecordList.size(); i++) {
			LoggingFW.log(Level.DEBUG_INT, DNSLookup.class.getName(), ((String) mxRecordList.get(i)).toString());
		}

		for (int i = 0; i < mxRecordList.size(); i++) {
			String mxRecord = (String) mxRecordList.get(i);
			if (mxRecord == null || mxRecord.length() == 0 || mxRecord.equals(ERROR) || mxRecord.equals(NOT_FOUND)) {
				list.add("");
				continue;
			}

			int j = mxRecord.indexOf(" ");
			String mailServerName = mxRecord.substring(j + 1, mxRecord.length());

			String[] type2 = new String[]{"A"};
			List ips = DNSLookup.getInstance().lookupAll(dnsServer, mailServerName, type2, false);
			for (int k = 0; k < ips.size(); k++) {
				ip = (String) ips.get(k);

				if (ip == null || ip.length() == 0 || ip.equals(ERROR) || ip.equals(NOT_FOUND)) {
					continue;
				}

				list.add(ip);
			}
		}

		return list;
	}

	/**
	 * Returns the first non-sentinel value, or "" for a null or empty list. If every value is a
	 * sentinel, the last one is returned, so callers must still check for NOT_FOUND and ERROR.
	 */
	public String lookup(String dnsServer, String domainName, String[] type){

		List list = lookupAll(dnsServer, domainName, type);

		if (list == null) {
			return "";
		}

		if (list.size() == 0) {
			return "";
		}

		String value = "";
		for (int i = 0; i < list.size(); i++) {
			value = (String) list.get(i);
			if (value.equals(ERROR) || value.equals(NOT_FOUND)) {
				continue;
			} else {
				return value;
			}
		}

		return value;
	}

	/**
	 * Same as the four-argument form with the cache enabled.
	 */
	public List lookupAll(String dnsServer, String domainName, String[] type){

		return lookupAll(dnsServer, domainName, type, true);
	}

	/**
	 * Only type[0] decides cache use. Without a cache hit the list is never empty: no values or a
	 * NamingException gives [NOT_FOUND], and any other exception appends ERROR after whatever
	 * values were already read.
	 */
	public List lookupAll(String dnsServer, String domainName, String[] type, boolean lookupCache){

		List list = new ArrayList(10);

		/*
		 * Do a lookup in the local cache. If found, return 
		 */
		int cacheType = 0;
		if (type != null && type.length > 0) {
			if (type[0].equals("MX") && lookupCache) {
				cacheType = 1;
				// A cached MX list is returned as is, without the sentinel handling below.
				List cacheResults = DNSCacheManager.getInstance().getMXRecords(domainName);
				if (cacheResults != null) {
					return cacheResults;
				}
			} else if (type[0].equals("A") && lookupCache) {
				cacheType = 2;
				// A and TXT cache entries are single strings, wrapped into a one-element list.
				String cacheResults = DNSCacheManager.getInstance().getARecord(domainName);
				if (cacheResults != null) {
					list.add(cacheResults);
					return list;
				}
			} else if (type[0].equals("TXT") && lookupCache) {
				cacheType = 3;
				String cacheResults = DNSCacheManager.getInstance().getTXTRecord(domainName);
				if (cacheResults != null) {
					list.add(cacheResults);
					return list;
				}
			}
		}

		InitialDirContext iDNS = null;
		try {
			String attrbs = null;
			// Empty on purpose: the domain travels in the provider URL, so the query targets that
			// URL's domain.
			String lookupname = "";

			/*
			 * If DNS server is not passed, use the default.dns.server system
			 * property, if it is available.
			 */
			if (dnsServer == null || dnsServer.trim().length() == 0) {
				dnsServer = System.getProperty("default.dns.server", "");
			}

			LoggingFW.log(Level.DEBUG_INT, this, "DNS Server = " + dnsServer);
			// Comma-separated servers become a space-separated URL list ending in a host-less URL;
			// see buildProviderUrl.
			String providerURL = buildProviderUrl(dnsServer, domainName);

			// Creating a new environment
			Hashtable envDNS = new Hashtable();
			envDNS.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			envDNS.put(Context.PROVIDER_URL, providerURL);

			// Retrieving a new InitialDirContext
			iDNS = new InitialDirContext(envDNS);

			// Retrieving the requested attributes for the domain
			Attributes attrs = iDNS.getAttributes(lookupname, type);

			NamingEnumeration enumeration = attrs.getAll();

			// Looping through all attributes
			while (enumeration.hasMore()) {
				Attribute attribute = (Attribute) enumeration.next();
				NamingEnumeration atts = attribute.getAll();
				while (atts.hasMore()) {
					String value = atts.next().toString();
					list.add(value);
					// Each value is cached on its own under domainName. cacheType stays 0 for
					// uncached types.
					if (lookupCache) {
						if (cacheType == 1) {
							DNSCacheManager.getInstance().addMXRecord(domainName, value);
						} else if (cacheType == 2) {
							DNSCacheManager.getInstance().addARecord(domainName, value);
						} else if (cacheType == 3) {
							DNSCacheManager.getInstance().addTXTRecord(domainName, value);
						}
					}
				}
			}

			if (list.size() == 0) {
				list.add(NOT_FOUND);
			}
		} catch (NamingException ne) {
			// Covers name-not-found and every other NamingException, with no logging.
			list.add(NOT_FOUND);
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Error occurred while communicating with the DNS: " + e.getMessage());
			// Values gathered before the failure stay in the list ahead of ERROR.
			list.add(ERROR);
		} finally {
			closeContext(iDNS);
		}
		return list;
	}

	private static void closeContext(InitialDirContext ctx){
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				// Nothing further to release.
			}
		}
	}

	public String lookupA(String dnsServer, String domainName){

		return lookup(dnsServer, domainName, new String[]{"A"});
	}

	public String lookupCNAME(String dnsServer, String domainName){

		return lookup(dnsServer, domainName, new String[]{"CNAME"});
	}

	public String lookupMX(String dnsServer, String domainName){

		return lookup(dnsServer, domainName, new String[]{"MX"});
	}

	/**
	 * The client can have multiple MX records. This method returns all of them.
	 */
	public List lookupAllMX(String dnsServer, String domainName){
		List list = lookupAll(dnsServer, domainName, new String[]{"MX"});
		// Sorts the returned list in place.
		Collections.sort(list, mxRecordComparator);
		return list;
	}

	public String lookupNS(String dnsServer, String domainName){

		return lookup(dnsServer, domainName, new String[]{"NS"});
	}

	/**
	 * This method returns the TXT record associated with a domain.
	 */
	public String lookupTXT(String dnsServer, String domainName){

		return lookup(dnsServer, domainName, new String[]{"TXT"});
	}

	public static void main(String args[]){
		
		System.out.println(getDNSServerWithoutProtocol(" "));
		if (System.currentTimeMillis() > 0) {
			return;
		}
		
		System.out.println("Fetch host info");
		System.out.println(getHostNameThruDNS("203.0.113.92"));
		System.out.println("Done");

		System.out.println("DNS Server: " + getDNSServer());

		String mx = getIpFromMXRecord("", "asdffxcvfdg.com");
		System.out.println("MX for asdff.net is = " + mx);

		List records = getAllIpFromMXRecord("", "mailhost-one.example");
		System.out.println("-------------------- MX FOR Samplecorp ---------------");
		for (int i = 0; i < records.size(); i++) {
			System.out.println(((MXRecord) records.get(i)).toString());
		}

		String domainName = "aol.com";
		while (true) {
			domainName = TGlob.prompt("Enter a domain name: ", domainName);
			if (domainName.equals("x")) {
				break;
			}

			records = getAllIpFromMXRecord("", domainName);
			for (int i = 0; i < records.size(); i++) {
				MXRecord tempRecord = (MXRecord) records.get(i);
				System.out.println("--------- Record " + (i + 1) + " of " + records.size() + " record for " + domainName);
				System.out.println("Domain Name: " + tempRecord.getDomainName());
				System.out.println("Host Name:   " + tempRecord.getHostName());
				System.out.println("IP Address : " + tempRecord.getIp());
				System.out.println("Priority   : " + tempRecord.getPriority());
			}
		}
	}

	/*
	 * Prints the DNS attributes of the given type for the given name.
	 * Arguments: [name] [type], type defaults to A.
	 */
	public static void main1(String[] argv){

		String domainName = "";
		String type = "A";

		if (argv.length > 0) {
			domainName = argv[0];
		}

		if (argv.length > 1) {
			type = argv[1];
		}

		try {
			// Creating a new environment
			Hashtable envDNS = new Hashtable();
			envDNS.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			envDNS.put(Context.PROVIDER_URL, "dns://home5.bellatlantic.net/sample-vendor.example");

			// Retrieving a new InitialDirContext
			InitialDirContext iDNS = new InitialDirContext(envDNS);
			// Retrieving the requested attributes for the given name
			Attributes attrs = iDNS.getAttributes(domainName, new String[]{type});

			NamingEnumeration enumeration = attrs.getAll();
			// Looping through all attributes
			while (enumeration.hasMore()) {
				Attribute attribute = (Attribute) enumeration.next();
				System.out.println("Attribute: " + attribute.getID());
				for (NamingEnumeration atts = attribute.getAll(); atts.hasMore();) {
					System.out.println("Value: " + atts.next());
				}
			}

		} catch (Exception e) {
			System.out.println("Error: " + e);

		}
	}

	/**
	 * @param dnsServers
	 * @param domainName
	 * @return Returns a valid provider URL
	 * 
	 * If an invalid DNS URL format is passed this method will fail and no DNS servers
	 * will be added.
	 */
	private String buildProviderUrl(String dnsServers, String domainName){

		// There could be multiple DNS servers.
		if (dnsServers == null) {
			dnsServers = "";
		}

		// Input servers are comma-separated, while the returned provider URL is space-separated.
		StringTokenizer st = new StringTokenizer(dnsServers, ",");
		StringBuffer buf = new StringBuffer(64);

		try {
			String server = "";
			while (st.hasMoreTokens()) {
				server = st.nextToken().trim();
				buf.append("dns://").append(server).append("/").append(domainName).append(" ");
			}
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Error occurred while parsing DNS names. Input dns = " + dnsServers + ", domainName = " + domainName + e.getMessage());
			// On failure only the part already built is dropped; the default URL below is still
			// appended.
			buf.setLength(0);
		}

		buf.append("dns://").append("/").append(domainName);

		return buf.toString();
	}

	/**
	 * Reverse the IP in a DNS lookup friendly format. For example, if the IP
	 * supplied is 1.2.3.4, the output will be 4.3.2.1
	 * 
	 * @param ipString
	 *            The IP address to reverse
	 * @return Returns reversed IP address
	 * @exception InvalidInputException
	 *                If the IP is invalid
	 */
	public static String reverseIP(String ipString) throws InvalidInputException{
		StringBuffer numBuf = new StringBuffer(16);
		char[] dat = ipString.toCharArray();
		int[] ip = new int[4];
		int i = 0;

		try {
			// Characters between dots are collected and parsed at each dot. A fourth dot throws at
			// once.
			for (int j = 0; j < ipString.length(); j++) {
				if (ipString.charAt(j) == '.') {
					// An empty octet, as in "1..2.3", throws NumberFormatException, which is
					// turned into InvalidInputException below.
					ip[i] = Integer.parseInt(numBuf.toString());
					numBuf.setLength(0);
					i++;
					if (i > 3) {
						throw new InvalidInputException(ipString + " is an invalid IP address");
					}
				} else {
					numBuf.append(dat[j]);
				}
			}
			// Exactly three dots are required. The last octet is parsed after the loop.
			if (i != 3) {
				throw new InvalidInputException(ipString + " is an invalid IP address");
			}
			ip[i] = Integer.parseInt(numBuf.toString());
			numBuf.setLength(0);

			for (int j = 0; j < 4; j++) {
				if (ip[j] < 0 || ip[j] > 255) {
					throw new InvalidInputException(ipString + " is an invalid IP address");
				}
			}

			numBuf.append(ip[3]).append(".").append(ip[2]).append(".").append(ip[1]).append(".").append(ip[0]);

		} catch (NumberFormatException nfe) {
			// Non-numeric parts, such as a host name, end up here.
			throw new InvalidInputException(ipString + " is an invalid IP address");
		}

		return numBuf.toString();
	}
}
