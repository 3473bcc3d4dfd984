package com.velronia.xeams.net;

import com.velronia.xeams.rulesengine.EmailMsgHolder;

/**
 * Checks a message for spam and, if it is not spam, adds the score headers
 * and hands it on for asynchronous handling.
 */
final class EmailHandlerTask implements Runnable {
	private final EmailMsgHolder message;
	private SmtpProxyWorker worker;

	EmailHandlerTask( SmtpProxyWorker worker, EmailMsgHolder msg) {
		this.worker = worker;
		this.message = msg;
	}

	public final void run() {
		StringBuffer scoreBuffer = new StringBuffer();
		// A message judged spam gets no score headers and is not passed on. The score buffer is
		// not read here.
		boolean spamBlocked = this.worker.validator.isSpam( this.message, scoreBuffer );
		if (spamBlocked == false) {
			worker.addScoreHeaders( this.message, true );
			this.worker.handleEmailAsyncronouslyMT( this.message );
		}
	}
}
