/*
 * Drives Threader with the test itself as the task. testThreads queues 50 TimedThreadData holders
 * through a Threader capped at 5 concurrent threads, then blocks until the active count drops to
 * zero. Each run logs its start and end with the active count and checks that the thread name's
 * numeric suffix matches the holder's iteration number. It then sleeps a random one to five
 * seconds so slots stay busy and later starts have to wait.
 */
package com.velronia.commons.util;

import com.velronia.commons.contract.ThreaderTask;
import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

public class TestThreader extends TestCase implements ThreaderTask {

	/**
	 * Assigned before the first start, because runInADifferentThread reads it from the worker
	 * threads to report the active count.
	 */
	private Threader threader;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

	}

	public void testThreads() {
		try {
			threader = new Threader(this, 5);
			for (int i = 0; i < 50; i++) {
				TimedThreadData data = new TimedThreadData(this);
				data.startTime = System.currentTimeMillis();
				threader.startANewThread(data);
			}
			System.out.println("Waiting for threads to finish.");
			// -1 is not positive, so the wait never times out and polls until every thread has
			// finished.
			threader.waitUntilEveryThreadIsComplete(-1L);
			System.out.println("Done...");
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void runInADifferentThread(ThreadDataHolder holder) {
		TimedThreadData data = (TimedThreadData) holder;
		System.out.println("Starting: " + Thread.currentThread().getName()
				+ ". Active threads: " + threader.getActiveThreadCount()
				+ " - " + data.getInterationNumber() + " ("
				+ data.startTime + ")");
		try {
			// substring(1) drops only the first character of the name, so the parse relies on a
			// one-character prefix such as the default T.
			int threadNumber = Integer.parseInt(Thread.currentThread().getName()
					.substring(1));
			assertEquals(threadNumber, data.getInterationNumber());

			Thread.sleep(TGlob.getARandomInt(1000, 5000));
		} catch (InterruptedException e) {
		}
		System.out.println("Ending: " + Thread.currentThread().getName()
				+ ". Active threads: " + threader.getActiveThreadCount() + " - "
				+ data.getInterationNumber() + " (" + data.startTime + ")");
	}

}
