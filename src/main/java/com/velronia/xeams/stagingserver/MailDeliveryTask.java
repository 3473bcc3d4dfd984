/*
 * Runnable that delivers one held message: it lets the worker apply rules first and, only when
 * applyRules returns false, sends the raw email to the holder's recipients.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.xeams.rulesengine.EmailMsgHolder;

final class MailDeliveryTask implements Runnable {
	private final EmailMsgHolder emailHolder;
	private SmtpStagingWorker worker;
	
	MailDeliveryTask(SmtpStagingWorker worker, EmailMsgHolder emailHolder) {
		this.worker = worker;
		this.emailHolder = emailHolder;
	}

	public final void run() {

		StringBuffer delimiter = new StringBuffer();
		if( worker.applyRules(emailHolder, delimiter) ) {
			return; // If applyRules returns true, this email was handled.
		}

		SmtpStagingWorker.sendToFinalDestination(emailHolder.getRecipients(), emailHolder.getRawEmail(), emailHolder);	
	}
}
