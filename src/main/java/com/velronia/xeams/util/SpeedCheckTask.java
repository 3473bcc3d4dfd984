package com.velronia.xeams.util;

/**
 * Measures DNS and HTTP speed and checks the disk space, on its own thread.
 */
final class SpeedCheckTask implements Runnable {

	private SpeedWatcher watcher;

	SpeedCheckTask(SpeedWatcher watcher) {
		this.watcher = watcher;
	}

	public final void run() {
		SpeedWatcher.checkSpeed(watcher);
		SpeedWatcher.checkDiskSpaces(watcher);
	}
}
