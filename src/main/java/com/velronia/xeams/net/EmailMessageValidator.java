package com.velronia.xeams.net;

import com.velronia.xeams.rulesengine.EmailMsgHolder;

/**
 * Decides whether a message received by the SMTP proxy is spam.
 */
public interface EmailMessageValidator {

	/**
	 * Returns true if the message must not be relayed. Any SMTP reply for the
	 * client is appended to reply.
	 */
	public boolean isSpam(EmailMsgHolder emailMsgHolder, StringBuffer reply);
}
