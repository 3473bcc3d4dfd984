package com.velronia.commons.util;

import com.velronia.commons.contract.ThreaderTask;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Runs a ThreaderTask on new threads, with no more than maxThreads active at once, by polling. A
 * maxThreads of 0 runs each task inline on the calling thread.
 */
public class Threader {

	ThreaderTask task;
	volatile int activeThreads;
	private int maxThreads;
	String threadNamePrefix = "T";
	private int threadsStarted;
	/**
	 * Lock object for the counter updates in startANewThread.
	 */
	String mutex = "Mutex";

	/**
	 * The user of this class can specify the prefix of the threads. Because
	 * this handles threads, a number is appended to the prefix. An example
	 * prefix would be Read Thread. In this case, the names of the threads are
	 * like this: Read Thread 1, Read Thread 2, etc. The default prefix is
	 * <em>T</em>.
	 */
	public String getThreadNamePrefix() {
		return threadNamePrefix;
	}

	/**
	 * Constructor that accepts an instance of com.velronia.commons.contract.ThreaderTask and the maximum number of threads
	 * that can be active.
	 * 
	 * @param cb An object implementing ThreaderTask that has the
	 *  {@link com.velronia.commons.contract.ThreaderTask#runInADifferentThread(ThreadDataHolder)} method
	 * @param maxThreads The maximum number of threads that can be active at any one time. Another
	 *            thread has to wait for one of the active threads to finish up.
	 *            If 0 (ZERO) is specified, the task is called in the same thread.
	 * @throws InvalidInputException Raised if the maximum threads value is a negative number.
	 */
	public Threader(ThreaderTask cb, int maxThreads)
			throws InvalidInputException {

		super();

		if (maxThreads < 0) {
			throw new InvalidInputException(
					"Max threads cannot be a negative value.");
		}

		this.task = cb;
		this.maxThreads = maxThreads;
		this.activeThreads = 0;
		this.threadsStarted = 0;
	}

	/**
	 * Returns the current number of threads that are active.
	 * 
	 * @return The number of ACTIVE threads
	 */
	public int getActiveThreadCount() {
		return this.activeThreads;
	}

	/**
	 * Starts a new thread
	 * 
	 * @param holder
	 *        Object extending ThreadDataHolder that is passed to the task
	 */
	public void startANewThread(ThreadDataHolder holder) {

		// If max threads is set to 0 (ZERO), then dont even start the thread,
		// just run the task.
		if (this.maxThreads == 0) {
			// Inline call: no iteration number is assigned and activeThreads stays 0.
			task.runInADifferentThread(holder);
			return;
		}

		// Polls every 500 ms until a slot frees. Interrupts are swallowed, so the wait continues.
		// Counters and the iteration number are set before t.start(), so the task always sees its
		// number and a waiter already counts the thread as active.
		while (true) {
			synchronized (this.mutex) {
				if (this.activeThreads < this.maxThreads) {
					this.activeThreads++;
					this.threadsStarted++;
					holder.setInterationNumber(this.threadsStarted);
					break;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		ThreadRunner runner = new ThreadRunner(this, holder);
		Thread t = new Thread(runner);
		t.start();
	}

	/**
	 * The user of this class can specify the prefix of the threads. Because
	 * this handles threads, a number is appended to the prefix. An example
	 * prefix would be Read Thread. In this case, the names of the threads are
	 * like this: Read Thread 1, Read Thread 2, etc. The default prefix is
	 * <em>T</em>.
	 * 
	 * @param prefix
	 * 		The prefix to be appended to the thread number.
	 */
	public void setThreadNamePrefix(String prefix) {
		this.threadNamePrefix = prefix;
	}

	/**
	 * Pauses the calling thread until every thread is complete.
	 * 
	 * @param timeout
	 *            How long to wait before surrendering. In milliseconds.
	 */
	public void waitUntilEveryThreadIsComplete(long timeout) {
		long startTime = System.currentTimeMillis();
		// The count is checked only every 500 ms, so the return can lag the last thread by up to
		// half a second.
		while (this.activeThreads > 0) {
			try {
				Thread.sleep(500);
				// A timeout of 0 or less waits without limit. When time runs out, this logs and
				// returns while threads may still be running.
				if (timeout > 0
						&& System.currentTimeMillis() > (startTime + timeout)) {
					LoggingFW.log(Level.WARN_INT, this, "Waited for "
							+ TGlob.formatTimeWithUnits(timeout)
							+ ". The threader is giving up now.");
					return;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

}
