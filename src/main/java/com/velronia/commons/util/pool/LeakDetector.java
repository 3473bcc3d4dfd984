/*
 * Background sweep that returns connections held too long to the pool. Every two minutes it walks
 * the pool's connection-to-trace map. For each trace not of type 2, it checks whether startTime is
 * older than double LEAK_TIMEOUT, and if so logs the recorded parameters and stack trace and
 * forces the connection back.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.util.Enumeration;

final class LeakDetector implements Runnable {

	private ConnectionPool pool;

	LeakDetector(ConnectionPool p) {
		pool = p;
	}

	public final void run() {
		while (true) {

			// Check for leaked connections every two minutes
			try {
				// An interrupt only ends this sleep early; the loop itself never exits.
				Thread.sleep(120000L);
			} catch (InterruptedException e) {
			}

			Enumeration keys = pool.connTrace.keys();
			while (keys.hasMoreElements()) {
				Connection conn = (Connection) keys.nextElement();
				ConnectionTrace trace = (ConnectionTrace) pool.connTrace.get(conn);
				if (trace.type != 2) {
					if (trace.startTime < System.currentTimeMillis() - (ConnectionPool.LEAK_TIMEOUT << 1)) {
						LoggingFW.log(Level.ERROR_INT, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = " + (trace.parameters == null ? "Not provided" : trace.parameters) + "\n\nStack trace = \n\n" + trace.stackTrace);
					}
					if (trace.startTime < System.currentTimeMillis() - (ConnectionPool.LEAK_TIMEOUT << 1)) {
						LoggingFW.log(Level.WARN_INT, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool.");
						pool.returnConnection(conn);
					}
				}
			}
		}
	}
}
