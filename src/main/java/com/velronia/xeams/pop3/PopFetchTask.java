/*
 * Runs on the fetch thread: it waits five seconds, then calls the owner's fetchAllPop each
 * interval until stopRequested is set; an interrupt is logged and the loop rechecks the flag.
 */
package com.velronia.xeams.pop3;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

final class PopFetchTask implements Runnable {
	private PopFetcher owner;

	PopFetchTask(PopFetcher owner) {
		this.owner = owner;
	}
	
	public final void run() {
		
		try {
			Thread.sleep(5*1000);
		} catch (InterruptedException e1) {
			LoggingFW.log (Level.ERROR_INT, this, e1.getMessage());
		}
		
		while(true) {
			try {
				// Fetch repeatedly until a stop is requested; the interval is in minutes
				while (!owner.stopRequested) {
					owner.fetchAllPop();
					// An interval of 5 minutes sleeps 300000 ms.
					Thread.sleep (AppConfig.getInstance().getPopFetchInterval() * 60000);
				}
				return;

			} catch (InterruptedException e) {
				LoggingFW.log (	Level.INFO_INT
							, this
							, "POP3 Fetcher interrupted"
				);
			}
		}
	}
}
