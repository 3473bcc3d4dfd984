/*
 * Hands the POP3 server a new UserPop3Consumer on every createConsumer call, each with its own
 * session fields.
 */
package com.velronia.xeams.pop3;

import com.velronia.commons.util.net.pop3.server.Pop3ServerConsumer;
import com.velronia.commons.util.net.pop3.server.Pop3ServerHandlerFactory;

public final class Pop3ConsumerFactory implements Pop3ServerHandlerFactory {

	public final Pop3ServerConsumer createConsumer() {
		return new UserPop3Consumer();
	}
}
