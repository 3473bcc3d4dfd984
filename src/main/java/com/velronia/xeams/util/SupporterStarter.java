package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Waits briefly, then initializes the Supporter
 * 
 */
final class SupporterStarter implements Runnable {

	/**
	 * Starts by waiting for 30 seconds, then gets an instance of Supporter
	 */
	public void run() {
		try {
			// If the thread is interrupted during this wait, Supporter is never initialized here;
			// the interruption is only logged.
			Thread.sleep( 30000); // Wait 30 seconds before starting
			Supporter.getInstance();
		} catch (InterruptedException ie){
			LoggingFW.log( 40000, this, ie.getMessage(), ie);
		}
	}
}
