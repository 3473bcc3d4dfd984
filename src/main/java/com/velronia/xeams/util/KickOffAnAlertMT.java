package com.velronia.xeams.util;

/**
 * Sends the too-many-messages alert for an authenticated user on its own thread.
 */
final class KickOffAnAlertMT implements Runnable {

	private AuthenticatedUserTracker tracker;
	private String address;
	private int count;

	KickOffAnAlertMT(AuthenticatedUserTracker tracker, String address, int count) {
		this.tracker = tracker;
		this.address = address;
		this.count = count;
	}

	public final void run() {
		tracker.sendAlertMT(address, count);
	}
}
