/*
 * Hands the IMAP server a consumer that serves one logged-in user's folders and messages.
 */
package com.velronia.xeams.imap;

import com.velronia.commons.util.net.imap.server.ImapServerConsumer;
import com.velronia.commons.util.net.imap.server.ImapServerHandlerFactory;

public final class ImapConsumerFactory implements ImapServerHandlerFactory {

	/**
	 * 
	 * Creates an instance of the consumer
	 */

	public final ImapServerConsumer createConsumer() {
		// Each call builds a fresh instance, so each consumer keeps its own login and selected
		// folder.
		return new ImapUserConsumer();
	}



}
