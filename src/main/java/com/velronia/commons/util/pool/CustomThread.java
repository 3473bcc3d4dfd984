package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Pooled worker thread. It sleeps until interrupted, then runs its parent's callback with the
 * message and goes back to the ThreadPool. An interrupt while the callback runs reaches the
 * callback; a wake-up with no parent set does nothing.
 */
public class CustomThread extends Thread {

	private ThreadPoolCallback parent;
	private Object message;

	public void setParent(ThreadPoolCallback parent) {
		this.parent = parent;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				ThreadPoolCallback p = parent;
				if (p == null) {
					continue;
				}
				try {
					p.runInAnotherThread(message);
				} catch (Throwable t) {
					LoggingFW.log(Level.ERROR_INT, this, "Pooled thread task failed. " + t.getMessage(), t);
				}
				parent = null;
				message = null;
				ThreadPool.getInstance().returnObject(this);
			}
		}
	}
}
