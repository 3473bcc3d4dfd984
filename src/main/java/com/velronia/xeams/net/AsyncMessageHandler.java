package com.velronia.xeams.net;

import com.velronia.xeams.rulesengine.EmailMsgHolder;

/**
 * Handles a proxied message in its own thread after the client has been
 * answered. The work is done by EmailHandlerTask.
 */
final class AsyncMessageHandler implements Runnable {
	private final EmailHandlerTask task;

	AsyncMessageHandler(SmtpProxyWorker worker, EmailMsgHolder holder) {
		task = new EmailHandlerTask(worker, holder);
	}

	public final void run() {
		task.run();
	}
}
