/*
 * Runnable that waits through ProxyConnector.sleepIfNecessary, then runs the server's SSL listener
 * on the calling thread.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.xeams.connector.ProxyConnector;

final class ServerCleanupTask implements Runnable {
	private StagingServer server;

	ServerCleanupTask(StagingServer server) {
		this.server = server;
	}

	public final void run() {
		// Sleep first if need to be
		ProxyConnector.sleepIfNecessary();
		server.runSslListener();
	}
}
