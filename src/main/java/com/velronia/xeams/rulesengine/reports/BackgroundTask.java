package com.velronia.xeams.rulesengine.reports;

/**
 * Runs the daily update check on its own thread, so the collector save loop is not held up
 * while the check waits and downloads.
 */
final class BackgroundTask implements Runnable {

	private ReportCollectorManager manager;

	/**
	 * Constructor
	 */
	BackgroundTask(ReportCollectorManager manager) {
		this.manager = manager;
	}

	public final void run() {
		new UpdateCheckTask(this.manager).run();
	}
}
