package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.pool.ThreadPoolCallback;

// Runs the worker's session when the thread pool calls back.
final class WorkerFlushCallback implements ThreadPoolCallback {
	private SmtpStagingWorker worker;

	WorkerFlushCallback(SmtpStagingWorker worker) {
		this.worker = worker;
	}

	/**
	 * The pool's argument is ignored; the worker is fixed at construction.
	 */
	public final void runInAnotherThread(Object o) {
		worker.serveClient();
	}
}
