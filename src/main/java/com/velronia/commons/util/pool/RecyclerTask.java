/*
 * Endless loop that sleeps SLEEP_INTERVAL and then asks the ConnectionPool singleton to recycle.
 * An SQLException is logged and the loop carries on.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.SQLException;

final class RecyclerTask implements Runnable {

	RecyclerTask(ConnectionPoolRecycler p) {}

	@Override
	public final void run() {
		while (true) {
			try {
				// An interrupt skips this round's recycle.
				Thread.sleep(ConnectionPoolRecycler.SLEEP_INTERVAL);
				try {
					ConnectionPool.getInstance().recycle();
					LoggingFW.log(Level.INFO_INT, this, "Recycling database connections");
				} catch (SQLException sql) {
					LoggingFW.log(Level.ERROR_INT, this, "Could not get connection in the recycler");
				}
			} catch (InterruptedException e) {
			}

		}
	}
}
