package com.velronia.commons.util;

/**
 * Thread data for TestThreader, carrying the time the task was queued.
 */
final class TimedThreadData extends ThreadDataHolder {

	long startTime;

	/**
	 * The argument is not stored.
	 */
	TimedThreadData(TestThreader test) {}
}
