package com.velronia.xeams.util;

import com.velronia.commons.net.mail.EmailBodyBytes;

/**
 * Saves one message to the SMTP queue directory in its own thread.
 */
final class QueueSaver implements Runnable {
	private final SmtpQueue queue;
	private final EmailBodyBytes message;

	QueueSaver(SmtpQueue queue, EmailBodyBytes message) {
		this.queue = queue;
		this.message = message;
	}

	public final void run() {
		queue.saveToDisk(message);
	}
}
