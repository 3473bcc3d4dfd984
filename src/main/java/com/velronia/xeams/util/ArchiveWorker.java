package com.velronia.xeams.util;

/**
 * Wakes up every ArchiveManager.workInterval ms and lets the archive manager archive the message
 * folders when a day has passed since the last run.
 */
final class ArchiveWorker implements Runnable {

	ArchiveWorker() {
	}

	public final void run() {
		while (!EngineStarter.shutdownInProgress) {
			try {
				Thread.sleep(ArchiveManager.workInterval);
			} catch (InterruptedException e) {
				return;
			}
			ArchiveManager.instance.archiveIfDue();
		}
	}
}
