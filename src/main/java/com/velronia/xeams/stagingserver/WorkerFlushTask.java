/*
 * Runnable that runs the worker's serveClient on whichever thread executes it.
 */
package com.velronia.xeams.stagingserver;

final class WorkerFlushTask implements Runnable {
	private SmtpStagingWorker worker;
	
	WorkerFlushTask(SmtpStagingWorker worker) {
		this.worker = worker;
	}

	public final void run() {
		worker.serveClient();
	}
}
