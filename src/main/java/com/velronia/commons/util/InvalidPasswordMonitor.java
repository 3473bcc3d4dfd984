package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.Alerter;
import com.velronia.xeams.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts failed logins per IP address. Once an IP reaches the incorrect password threshold of AppConfig
 * it is blocked for the minutes in the system property invalid.pwd.blocked.time (default 10), counted
 * from its last failure. A successful login clears the count. A threshold of 0 or less blocks nobody.
 * 
 * Sources: 1 = POP3, 2 = IMAP, 3 = SMTP.
 */
public class InvalidPasswordMonitor {

	private static InvalidPasswordMonitor instance = null;

	/**
	 * Keyed by IP address; each value is { failure count, time of the last failure }.
	 */
	private Map attempts = new HashMap();
	private List listeners = new ArrayList();

	private InvalidPasswordMonitor() {
		listeners.add(new Alerter());
	}

	public static synchronized InvalidPasswordMonitor getInstance() {
		if (instance == null) {
			instance = new InvalidPasswordMonitor();
		}
		return instance;
	}

	/**
	 * Records a login attempt and tells the listeners about a failure, and about the block when the
	 * failure reaches the threshold.
	 */
	public synchronized void addEntry(String ip, String user, byte source, boolean success) {
		if (success) {
			attempts.remove(ip);
			return;
		}
		long now = System.currentTimeMillis();
		long[] failures = (long[]) attempts.get(ip);
		if (failures == null || failures[1] + getBlockedMillis() < now) {
			failures = new long[2];
			attempts.put(ip, failures);
		}
		failures[0]++;
		failures[1] = now;
		int count = (int) failures[0];

		for (int i = 0; i < listeners.size(); i++) {
			((InvalidPasswordEventListener) listeners.get(i)).invalidPasswordEncountered(ip, user, count, source);
		}
		if (count == AppConfig.getInstance().getIncorrectPasswordThreshold()) {
			LoggingFW.log(Level.INFO_INT, this, "Blocking " + ip + " after " + count + " invalid logins to the " + getTypeDefinition(source));
			for (int i = 0; i < listeners.size(); i++) {
				((InvalidPasswordEventListener) listeners.get(i)).userBlockedEvent(ip, user, count, source);
			}
		}
	}

	public String getTypeDefinition(byte source) {
		switch (source) {
		case 1:
			return "POP3 server";
		case 2:
			return "IMAP server";
		case 3:
			return "SMTP server";
		}
		return "unknown server";
	}

	/**
	 * True while the IP has reached the threshold and its last failure is more recent than the
	 * blocked time.
	 */
	public synchronized boolean isBlocked(String ip, String user, byte source) {
		long[] failures = (long[]) attempts.get(ip);
		if (failures == null) {
			return false;
		}
		if (failures[1] + getBlockedMillis() < System.currentTimeMillis()) {
			attempts.remove(ip);
			return false;
		}
		int threshold = AppConfig.getInstance().getIncorrectPasswordThreshold();
		if (threshold > 0 && failures[0] >= threshold) {
			LoggingFW.log(Level.DEBUG_INT, this, "Refused " + user + " from blocked IP " + ip + " on the " + getTypeDefinition(source));
			return true;
		}
		return false;
	}

	private long getBlockedMillis() {
		return 60000L * Integer.parseInt(System.getProperty("invalid.pwd.blocked.time", "10"));
	}
}
