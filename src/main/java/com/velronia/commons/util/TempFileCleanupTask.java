package com.velronia.commons.util;

/**
 * Background loop that, every interval, deletes the manager's temp files older than that interval.
 */
final class TempFileCleanupTask implements Runnable {

	private TempFileManager manager;
	private long intervalMs;

	TempFileCleanupTask(TempFileManager manager, long intervalMs) {
		this.manager = manager;
		this.intervalMs = intervalMs;
	}

	public final void run() {
		while (true) {
			manager.deleteOldTempFiles(intervalMs);
			try {
				Thread.sleep(intervalMs);
			} catch (InterruptedException e) {
			}
		}
	}
}
