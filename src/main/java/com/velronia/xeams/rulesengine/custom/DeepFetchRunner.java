package com.velronia.xeams.rulesengine.custom;

/**
 * Helper class for {@link DeepFetch}, runs every 10 minutes and cleans up
 * fetched content records.
 */
final class DeepFetchRunner implements Runnable {

	public final void run() {
		// Runs forever. An interrupt only cuts the 600000 ms sleep short, and cleanup runs at
		// once.
		while (true) {
			try {
				Thread.sleep(10 * 60 * 1000);
			} catch (InterruptedException e) {
				// Ignore
			}
			DeepFetch.cleanUpFetchedContent();
		}
	}

}
