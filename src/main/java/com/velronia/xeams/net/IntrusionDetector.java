package com.velronia.xeams.net;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AttackRecord;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Counts the open SMTP sessions of the proxy and the staging server, and per
 * IP the sessions that ended without delivering a message. An IP ending more
 * than MAX_ABORTED_SESSIONS such sessions within WINDOW milliseconds is logged
 * as a possible intrusion.
 * <p>
 * Stages passed to leaving: 0 connected, 1 HELO/EHLO, 2 MAIL, 3 RCPT,
 * 4 DATA (or a command answered by ProxyCmdProcessor), 5 connection dropped,
 * 6 unexpected error, 7 AUTH.
 */
public class IntrusionDetector {

	private static final int MAX_ABORTED_SESSIONS = 10;
	private static final long WINDOW = 10 * 60 * 1000L;

	private static IntrusionDetector instance = new IntrusionDetector();

	private int openSessions = 0;
	/** IP address -> AttackRecord of the sessions that ended without a message */
	private Hashtable abortedSessions = new Hashtable();
	private long lastCleanup = System.currentTimeMillis();

	private IntrusionDetector() {
	}

	public static IntrusionDetector getInstance() {
		return instance;
	}

	/**
	 * Called when an SMTP session starts.
	 */
	public synchronized void entering() {
		openSessions++;
	}

	/**
	 * Called once when an SMTP session ends.
	 * 
	 * @param stage the last stage the session reached
	 * @param ip IP address of the client
	 */
	public synchronized void leaving(int stage, String ip) {
		openSessions--;
		long now = System.currentTimeMillis();
		LoggingFW.log(Level.DEBUG_INT, this, "Session from " + ip + " ended at stage " + stage + ". Open sessions: " + openSessions);

		removeStaleRecords(now);
		if (stage == 4) {
			abortedSessions.remove(ip);
			return;
		}

		AttackRecord record = (AttackRecord) abortedSessions.get(ip);
		if (record == null || record.firstSeen < now - WINDOW) {
			record = new AttackRecord();
			record.firstSeen = now;
			abortedSessions.put(ip, record);
		}
		record.count++;
		record.lastSeen = now;
		if (record.count == MAX_ABORTED_SESSIONS + 1) {
			LoggingFW.log(Level.WARN_INT, this, "Possible intrusion from " + ip + ". " + record.count
					+ " sessions ended without a message within " + (now - record.firstSeen) / 1000
					+ " seconds. Last stage: " + stage);
		}
	}

	/**
	 * Once per WINDOW, drops the records not updated within WINDOW.
	 */
	private void removeStaleRecords(long now) {
		if (lastCleanup > now - WINDOW) {
			return;
		}
		lastCleanup = now;
		for (Iterator iter = abortedSessions.values().iterator(); iter.hasNext();) {
			if (((AttackRecord) iter.next()).lastSeen < now - WINDOW) {
				iter.remove();
			}
		}
	}
}
