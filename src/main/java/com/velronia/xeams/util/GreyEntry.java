package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

/**
 * A sender/recipient pair held on the grey list, with the time it was first
 * seen and the time of the latest attempt.
 */
class GreyEntry {

	/** Hours without a new attempt after which an entry expires */
	private static final long EXPIRY_HOURS = 24;

	private final String sender;
	private final String recipient;
	private final long firstSeen;
	private long lastAttempt;

	GreyEntry(String sender, String recipient) {
		this.sender = sender;
		this.recipient = recipient;
		firstSeen = System.currentTimeMillis();
		lastAttempt = firstSeen;
	}

	long getFirstSeen() {
		return firstSeen;
	}

	String getSender() {
		return sender;
	}

	String getRecipient() {
		return recipient;
	}

	void setLastAttempt(long lastAttempt) {
		this.lastAttempt = lastAttempt;
	}

	/**
	 * True if there was no attempt in the last EXPIRY_HOURS hours.
	 */
	boolean isExpired() {
		return lastAttempt < System.currentTimeMillis() - EXPIRY_HOURS * 60 * 60 * 1000L;
	}

	public String toString() {
		return " - From: " + sender + ", To: " + recipient + ", First seen: " + TGlob.formatDate(firstSeen)
				+ ", Last attempt: " + TGlob.formatDate(lastAttempt);
	}
}
