/*
 * Console check of ThreadPool. Each answer to the prompt either prints the pool size, the usage
 * count and the long-lasting elements, or takes that many threads from the pool and gives each a
 * callback to this test. Entering x exits.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.TGlob;

import java.util.Collections;
import java.util.List;

public class ThreadPoolTest {

	public static void main(String[] args) {

		ThreadPoolTest tpt = new ThreadPoolTest();
		String str;
		while (!(str = TGlob.prompt("Enter x to exit, s for status or an integer to create that many threads", "5"))
				.equals("x")) {
			if (str.equals("s")) {
				System.out.println("Pool size = " + ThreadPool.getInstance().poolSize());
				System.out.println("Use count = " + ThreadPool.getInstance().getUsageCount());
				List v = ThreadPool.getInstance().getLongLastingObject(60000);
				// The sort uses GenericPoolElement's ordering by startedAt, oldest first.
				Collections.sort(v);
				GenericPoolElement gpe;
				for (int i = 0; i < v.size(); i++) {
					gpe = (GenericPoolElement) v.get(i);
					System.out
							.println("Started At: " + TGlob.formatDate(gpe.startedAt) + " - " + gpe.toString());

				}
				continue;
			}
			try {
				int max = Integer.parseInt(str);
				for (int i = 0; i < max; i++) {
					tpt.startWorking();
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid input. Must be valid integer, x or s");
			}
		}
		System.exit(0);
	}

	public void startWorking() {

		ThreadPoolTestCallback c = new ThreadPoolTestCallback(this);
		ThreadPool tp = ThreadPool.getInstance();

		if (tp == null) {
			System.out.println("Thread pool is null");
			return;
		}

		// A null from getObject is reported and ends this request; otherwise the thread gets the
		// callback and a null message, then is interrupted.
		CustomThread ct = (CustomThread) tp.getObject();
		if (ct == null) {
			System.out.println("No more threads available in the Thread Pool");
			return;
		}

		ct.setParent(c);
		ct.setMessage(null);
		ct.interrupt();
	}

	// Simulates work by sleeping for a random time
	void intensiveCall() {
		try {
			// Sleeps for a value from TGlob.getARandomInt with bounds 20 and 5000, in
			// milliseconds; an interrupt only ends the sleep early.
			Thread.sleep(TGlob.getARandomInt(20, 5000));
		} catch (InterruptedException e) {
		}
		TGlob.getARandomInt(2, 1000);
	}

}
