package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.NetworkCalculator;
import com.velronia.xeams.stagingserver.DomainRoutingManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Greylisting keyed by the IP's long value. An IP is held on first sight and passes on a retry
 * after the wait with the same sender and recipient. Nothing in this class removes an IP from
 * passedIps.
 */
public class GreyListManager {
	private static GreyListManager instance = null;
	/**
	 * All four prefixes are ten characters wide, so the IP that follows starts in the same column.
	 */
	public static final String STATE_PASSED = "PASSED  - ";
	public static final String STATE_GREYED = "GREYED  - ";
	public static final String STATE_WAITING = "WAITING - ";
	public static final String STATE_REMOVED = "REMOVED - ";

	public static final int ALLOW_WITHOUT_DELAY = -1;
	public static final int PUT_ON_HOLD = 1;
	public static final int ERROR = 0;

	private Hashtable greyedEntries = new Hashtable();
	private Set passedIps = Collections.synchronizedSet(new HashSet());
	private Set excludedDomains = new HashSet();

	/**
	 * Zero makes the first removeExpired call run immediately.
	 */
	private long lastCleanup = 0;

	public static synchronized GreyListManager getInstance() {
		if (instance == null) {
			instance = new GreyListManager();

			// Set the default set of domains initially
			File confFile = new File(AppConfig.getConfigPath(), "ExcludedDomainsForGreyListing.dat");
			// The default file is written only when missing, so an existing file is never
			// overwritten.
			if (!confFile.exists()) {
				StringBuffer buff = new StringBuffer();
				String cr = "\r\n";
				buff.append("gmail.com").append(cr).append("googlemail.com").append(cr).append("hotmail.com")
						.append(cr).append("yahoo.com").append(cr).append("mailvendor.example");
				TGlob.saveToFile(confFile, buff.toString());
			}

			// Load from a file
			try (LineNumberReader reader = new LineNumberReader(new FileReader(confFile))) {
				String line;

				while ((line = reader.readLine()) != null) {
					// Lines are lowercased but not trimmed, so a domain with stray spaces will not
					// match.
					instance.excludedDomains.add(line.toLowerCase());
				}
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, instance, e.getMessage(), e);
			}
		}

		return instance;
	}


	private GreyListManager() {
	}


	public void addExcludedDomain(String email) {
		if (email == null) {
			return;
		}

		try {
			String domain = JavaMailWrapper.extractDomain(email);
			// Held in memory only; the configuration file is not updated.
			excludedDomains.add(domain.toLowerCase());
		} catch (Throwable e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
	}


	/**
	 * This method returns PUT_ON_HOLD, if the sender should be put on the grey list, ALLOW_WITHOUT_DELAY if
	 * not, and ERROR if the IP address cannot be parsed.
	 * 
	 * @param ip
	 * @param sender
	 * @param recipient
	 * @param isFromListeningEmailAddress 
	 */
	public int check(String ip, String sender, String recipient, boolean isFromListeningEmailAddress) {
		// Check if the sender is a valid email address
		if (sender == null || sender.trim().length() == 0) {
			// A null or blank sender, such as a bounce's empty reverse path, is never greylisted.
			return ALLOW_WITHOUT_DELAY;
		}

		// This sender dumps all entries to the log and then continues normal checking. It also
		// resets lastCleanup, which delays the next cleanup by a minute.
		if (sender.equalsIgnoreCase("printGreylistedRecords@4DebuggingOnly.com")) {
			// Dump all greyed entries to the log
			lastCleanup = System.currentTimeMillis();
			Enumeration records = greyedEntries.keys();
			while (records.hasMoreElements()) {
				Long key = (Long) records.nextElement();
				GreyEntry record = (GreyEntry) greyedEntries.get(key);
				LoggingFW.log(Level.DEBUG_INT, "GREY_LISTING", NetworkCalculator.long2ip(key.longValue()) + record.toString());
			}
		}

		// If from staging, and staging is not enabled, then terminate here
		if (!isFromListeningEmailAddress && !AppConfig.getInstance().isGreyListingEnabledForStaging()) {
			return ALLOW_WITHOUT_DELAY;
		}

		// If from the proxy, and proxy is not enabled, then terminate here
		if (isFromListeningEmailAddress && !AppConfig.getInstance().isGreyListingEnabledForProxy()) {
			return ALLOW_WITHOUT_DELAY;
		}

		// If not from the listening email address, and the IP is valid for staging, then don't greylist
		else if ( ! isFromListeningEmailAddress &&  isValidEmailForStaging( ip )) {
			return ALLOW_WITHOUT_DELAY;
		}

		// Check if the sender's domain is one of the excluded domains
		String domain = JavaMailWrapper.extractDomain(sender).toLowerCase();
		if (excludedDomains.contains(domain)) {
			return ALLOW_WITHOUT_DELAY;
		}

		// Don't grey list senders on the local network
		if (HostInfo.isIPOnLAN(ip)) {
			return ALLOW_WITHOUT_DELAY;
		}

		// Calculate the long value for the IP address
		long longIp;
		try {
			longIp = new NetworkCalculator().ip2long(ip);
		} catch (InvalidInputException e1) {
			// Error is bad
			return ERROR;
		}

		// Check if previously passed through greylisting
		if (passedIps.contains(longIp)) {
			return ALLOW_WITHOUT_DELAY;
		}

		GreyEntry entry = (GreyEntry) greyedEntries.get(longIp);

		if (entry == null) {
			entry = new GreyEntry(sender, recipient);
			greyedEntries.put(longIp, entry);
			LoggingFW.log(Level.DEBUG_INT, "GREY_LISTING", STATE_GREYED + ip + " - From: " + sender + ", To: "
					+ recipient);

			// Potentially clean up expired entries
			removeExpired();
		}

		// The email is received again, check how long has elapsed and whether it is the same email attempt or not
		else {
			// Get if the required time has elapsed or not
			int waitMinutes = Integer.parseInt(System.getProperty("grey.listing.waittime", "5"));

			// - If sufficient time has not elapsed, keep this email on greylist
			// - If sufficient time has elapsed and the sender and recipient is the same, then remove from greylist
			if (entry.getFirstSeen() < (System.currentTimeMillis() - (60 * 1000L) * waitMinutes)
					&& sender.equalsIgnoreCase(entry.getSender()) && recipient.equalsIgnoreCase(entry.getRecipient())) {
				// Add this ip address to the passed list, so that subsequent attempts don't get caught by grey listing
				// filter
				passedIps.add(longIp);

				// Remove from the list and return
				greyedEntries.remove(longIp);

				// Potentially clean up expired entries
				removeExpired();

				// Create an log entry
				LoggingFW.log(Level.DEBUG_INT, "GREY_LISTING", STATE_PASSED + ip + " - From: " + sender
						+ ", To: " + recipient);

				return ALLOW_WITHOUT_DELAY;
			}

			// It is a different sender / recipient combination OR sufficient delay has not occurred, in either case,
			// add to grey list
			else {
				entry.setLastAttempt(System.currentTimeMillis());

				// Create an log entry
				LoggingFW.log(Level.DEBUG_INT, "GREY_LISTING", STATE_WAITING + ip + " - From: " + sender
						+ ", To: " + recipient);
			}
		}

		// Return the insta failure message.
		return PUT_ON_HOLD;
	}

	/**
	 * This method returns true if the given IP address is a valid IP for domain routing in staging. If true,
	 * then greylisting is disabled.
	 * 
	 * @param ip
	 */
	private boolean isValidEmailForStaging(String ip) {
		// Check if the IP address is registered or not
		return DomainRoutingManager.getInstance().isValidIP(ip);
	}


	/**
	 * If a sufficient time has elapsed then this method deletes all expired entries from the list.
	 */
	private synchronized void removeExpired() {
		// Check only minutely
		if (lastCleanup > (System.currentTimeMillis() - 60 * 1000 - 10)) {
			return;
		}
		lastCleanup = System.currentTimeMillis();

		// First make a list of expired entries
		List expiredList = new ArrayList();
		Enumeration keys = greyedEntries.keys();
		while (keys.hasMoreElements()) {
			Long key = (Long) keys.nextElement();
			GreyEntry entry = (GreyEntry) greyedEntries.get(key);
			if (entry.isExpired()) {
				expiredList.add(key);
			}
		}

		// Now go to each expired entry and remove it
		for (Object item : expiredList) {
			Long key = (Long) item;
			GreyEntry entry = (GreyEntry) greyedEntries.remove(key);
			// Null when check removed the entry between the two passes; check does not hold this
			// lock.
			if (entry != null) {
				LoggingFW.log(Level.DEBUG_INT, "GREY_LISTING", STATE_REMOVED
						+ NetworkCalculator.long2ip(key.longValue()) + " - From: " + entry.getSender() + ", To: "
						+ entry.getRecipient());
			}
		}
	}
}
