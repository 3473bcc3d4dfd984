package com.velronia.xeams.util;

final class DelayedExit implements Runnable {
	DelayedExit(Watchdog w) {}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Delay exit
		try {
			// Run on its own thread, the 500 ms pause lets the caller return before the JVM exits
			// with status 0. An interrupt only shortens the wait.
			Thread.sleep(500);		
		} catch (InterruptedException e) {			
			// Ignore
		}
		System.exit(0);
	}
}
