package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Goes through the SMTP queue once a minute until the engine shuts down.
 */
final class QueueProcessor implements Runnable {
	private static final long INTERVAL = 60 * 1000L;

	private final SmtpQueue queue;

	QueueProcessor(SmtpQueue queue) {
		this.queue = queue;
	}

	public final void run() {
		while (!EngineStarter.shutdownInProgress) {
			try {
				queue.processQueue();
			} catch (Exception e) {
				LoggingFW.log(Level.ERROR_INT, this, "Error processing the SMTP queue. " + e.getMessage(), e);
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
