package com.velronia.commons.util.pool;

final class ThreadPoolTestCallback implements ThreadPoolCallback {
	// The test whose work is run in another thread.
	private ThreadPoolTest test;

	ThreadPoolTestCallback(ThreadPoolTest t) {
		test = t;
	}

	/**
	 * obj is ignored. Every call just runs the test's intensiveCall.
	 */
	public final void runInAnotherThread(Object obj) {
		test.intensiveCall();
	}
}
