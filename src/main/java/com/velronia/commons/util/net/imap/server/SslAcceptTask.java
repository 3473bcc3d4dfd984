package com.velronia.commons.util.net.imap.server;

/**
 * Runs the accept loop of the SSL IMAP port on its own thread.
 */
final class SslAcceptTask implements Runnable {

	private ImapServer server;

	SslAcceptTask(ImapServer server) {
		this.server = server;
	}

	public final void run() {
		server.runSslServer();
	}
}
