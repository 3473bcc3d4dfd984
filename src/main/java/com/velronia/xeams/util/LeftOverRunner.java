package com.velronia.xeams.util;

/**
 * Waits until the given time and then sends the messages left over from the last run.
 */
final class LeftOverRunner implements Runnable {

	private LeftOverProcessor processor;
	private long timeOfFirstRun;

	LeftOverRunner(LeftOverProcessor processor, long timeOfFirstRun) {
		this.processor = processor;
		this.timeOfFirstRun = timeOfFirstRun;
	}

	public final void run() {
		long wait = timeOfFirstRun - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
		}
		processor.processLeftOverFiles();
	}
}
