package com.velronia.commons.util.net.imap.server;

/**
 * Runs the accept loop of the plain IMAP port on its own thread.
 */
final class PlainAcceptTask implements Runnable {

	private ImapServer server;

	PlainAcceptTask(ImapServer server) {
		this.server = server;
	}

	public final void run() {
		server.runPlainServer();
	}
}
