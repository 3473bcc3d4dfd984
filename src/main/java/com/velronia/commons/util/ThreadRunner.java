package com.velronia.commons.util;

/**
 * Runs the Threader's task on its own thread, named prefix + iteration number, and frees the
 * Threader's slot when the task ends.
 */
final class ThreadRunner implements Runnable {

	private Threader threader;
	private ThreadDataHolder holder;

	ThreadRunner(Threader threader, ThreadDataHolder holder) {
		this.threader = threader;
		this.holder = holder;
	}

	public final void run() {
		Thread.currentThread().setName(threader.threadNamePrefix + holder.getInterationNumber());
		try {
			threader.task.runInADifferentThread(holder);
		} finally {
			synchronized (threader.mutex) {
				threader.activeThreads--;
			}
		}
	}
}
