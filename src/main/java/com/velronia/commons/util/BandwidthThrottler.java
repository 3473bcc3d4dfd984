/*
 * Slows a running transfer by sleeping whenever its average rate since pStartTime exceeds a target
 * in KB per second; callers call throttle repeatedly with the running byte total.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Sleeps when a transfer runs faster than the required bandwidth.
 */
public class BandwidthThrottler {

	public static void throttle(int pRequiredBandwidthInKBPS, long pTransferredSoFar, long pStartTime){
		long timeElapsed = System.currentTimeMillis()-pStartTime;
		// Zero elapsed milliseconds would divide by zero, so the first instant is never throttled.
		if (timeElapsed == 0) {
			return;
		}
		double actualKBPS = ((double)pTransferredSoFar / 1024) / timeElapsed;

		if (LoggingFW.isDebugEnabled("BandwidthThrottler")) {
			LoggingFW.log(Level.DEBUG_INT, "BandwidthThrottler", "RequiredBandwidthInKBPS = " + pRequiredBandwidthInKBPS + ", transferredSoFar = " + pTransferredSoFar + ", startTime: " + pStartTime + ", actualKBPS = " + actualKBPS * 1000 + ", timeElapsed = " + timeElapsed);
		}

		// If this is more than the required bandwidth then sleep
		if (actualKBPS * 1000 > pRequiredBandwidthInKBPS) {
			// The excess rate is used directly as milliseconds: 2048000 bytes in 1000 ms is 2000
			// KB/s, and with 500 required it sleeps 1500 ms.
			long sleepTime = (long) (actualKBPS * 1000 - pRequiredBandwidthInKBPS);
			LoggingFW.log(Level.DEBUG_INT, "BandwidthThrottler", "Will sleep for: " + sleepTime + ", actualKBPS = " + actualKBPS * 1000+ ", required: " + pRequiredBandwidthInKBPS);
			try {
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				return;
			}
		}		
	}
}
