package com.velronia.xeams.util;

/**
 * Downloads and merges the rules profile once, on its own thread.
 */
final class ProfileUpdateTask implements Runnable {

	private ProfileUpdater updater;

	ProfileUpdateTask(ProfileUpdater updater) {
		this.updater = updater;
	}

	public final void run() {
		updater.mergeNow();
	}
}
