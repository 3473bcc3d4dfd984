/*
 * Keeps one lazily built recycler, and startRecycling logs SLEEP_INTERVAL in seconds and then
 * starts a thread running a RecyclerTask that is given this recycler.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

public class ConnectionPoolRecycler {

	/**
	 * Milliseconds; the default 1800000 is logged as 1800 seconds.
	 */
	public static int SLEEP_INTERVAL = 1800000; // 30 minutes default
	private static ConnectionPoolRecycler instance = null;

	private ConnectionPoolRecycler() {
	}

	public static ConnectionPoolRecycler getInstance() {
		if (instance == null) {
			instance = new ConnectionPoolRecycler();
		}

		return instance;
	}

	public void startRecycling() {
		// Integer division drops any remainder, so an interval of 90500 ms is logged as 90
		// seconds.
		LoggingFW.log(Level.INFO_INT, this, "Starting connection recycler. Will run every "
				+ (SLEEP_INTERVAL / 1000) + " seconds");
		// Every call starts another recycling thread.
		RecyclerTask rt = new RecyclerTask(this);
		new Thread(rt).start();
	}
}
