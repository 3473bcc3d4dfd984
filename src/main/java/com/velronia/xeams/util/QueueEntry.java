package com.velronia.xeams.util;

/**
 * Delivery state of one message file in the SMTP queue.
 */
class QueueEntry {
	/** Attempt counter; 1 when the message is queued, one more after each failure */
	int attempts;
	/** Name of the file in the queue directory */
	String fileName;
	/** Time of the latest attempt; 0 before the first one */
	long lastChecked;
}
