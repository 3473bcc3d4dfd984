package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks messages sent with a tracking tag (header X-SM_TRACK_RETURN, e.g. "XML" + mailing list
 * id). Their envelope sender carries the tag, so a message returned for them (a bounce) arrives at
 * an address naming the tag and is logged.
 */
public final class RecipientTracker {

	private static RecipientTracker instance = null;
	/** Tags handed out by getReturnPath, in lower case */
	private Set tags = Collections.synchronizedSet(new HashSet());

	private RecipientTracker() {
	}

	public static synchronized RecipientTracker getInstance() {
		if (instance == null) {
			instance = new RecipientTracker();
		}
		return instance;
	}

	/**
	 * Envelope sender for a message from the given address carrying the tag: local+tag@domain. An
	 * address without a domain is returned unchanged.
	 */
	public String getReturnPath(String tag, String from) {
		int pos = from.lastIndexOf('@');
		if (pos <= 0) {
			return from;
		}
		tag = tag.trim();
		tags.add(tag.toLowerCase());
		return from.substring(0, pos) + "+" + tag + from.substring(pos);
	}

	/**
	 * Logs a received message when one of its recipients is a return path made by getReturnPath,
	 * i.e. a message returned for that tag. Messages checked without an envelope (the connector's)
	 * have no recipients.
	 */
	public void trackRecipients(List recipients, byte[] rawEmail) {
		if (recipients == null) {
			return;
		}
		for (int i = 0; i < recipients.size(); i++) {
			String rcpt = (String) recipients.get(i);
			int plus = rcpt.indexOf('+');
			int at = rcpt.lastIndexOf('@');
			if (plus > 0 && at > plus && tags.contains(rcpt.substring(plus + 1, at).toLowerCase())) {
				String header = new EmailBodyBytes(rawEmail).getMessageHeader();
				LoggingFW.log(Level.INFO_INT, this, "Returned message received for " + rcpt.substring(plus + 1, at) + " at " + rcpt
						+ ". Subject: " + EmailBodyBytes.getOneHeaderValue(header, "Subject"));
			}
		}
	}
}
