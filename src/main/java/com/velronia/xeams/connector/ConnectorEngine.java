/*
 * Runs the connector listening loop: start binds a server socket on the configured port and
 * backlog, then blocks accepting connections and gives each one its own ConnectorServerHandler
 * thread until stop is called. stop clears the running flag and then closes the socket, which
 * makes the blocked accept throw so the loop exits without logging an error.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Connector Server that listens for requests and creates a thread to service each request.
 */

public final class ConnectorEngine {

	private ServerSocket serverSocket;
	/**
	 * Volatile so the accept loop sees a change made from another thread.
	 */
	private volatile boolean running = true;

	public final void start() {
		serverSocket = null;

		int attempts = 0;
		// At most five bind attempts, 5 seconds apart; after the fifth failure the process exits
		// with status 0.
		while (attempts < 5) {

			try {
				// The second argument is the accept backlog.
				serverSocket = new ServerSocket(AppConfig.getInstance().getPort(), AppConfig.getInstance().getMaxConnections());
				break;
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, "Error creating a server socket. Will try again " + e.getMessage(), e);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
				}
			}

			if (attempts == 4) {
				LoggingFW.log(Level.ERROR_INT, this, "Could not create a Connector server. Will terminate now");
				System.exit(0);
			}

			attempts++;
		}

		LoggingFW.log(Level.INFO_INT, this, "Starting Connector Server at port "+ AppConfig.getInstance().getPort() +", max connections up to "+ AppConfig.getInstance().getMaxConnections());

		Thread t;
		while (running) {
			try {

				if (serverSocket == null) {
					LoggingFW.log(Level.FATAL_INT, this, "Cannot start the connector server. Socket is null. Check if no other server is listening on port 4949");
				}
				LoggingFW.log(Level.DEBUG_INT, this, "Connector engine waiting for incoming client connection...");
				// Blocks until a client connects; each connection gets a new thread with no pool.
				t = new Thread(new ConnectorServerHandler(serverSocket.accept()));
				t.start();

			} catch (IOException ioex) {
				//If not running then its okay.
				if (running) {
					// After stop, the closed socket makes accept throw, and that case is not
					// logged.
					LoggingFW.log(Level.ERROR_INT, this, ioex.getMessage(), ioex);
				}
			}
		}
		
		LoggingFW.log(Level.INFO_INT, this, "Connector server terminating...");
	}

	/**
	 * Terminate the socket
	 */
	public final void shutdownServer() {
		try {
			if (!serverSocket.isClosed()) {
				serverSocket.close();
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
	}
	
	public final void stop(){
		setRunning(false);
		shutdownServer();
	}

	/**
	 * Lets the server know whether it should keep running
	 * @param pRunning
	 */
	public final synchronized void setRunning(boolean pRunning) {
		running = pRunning;
	}

	/**
	 * Returns whether the Connector server is running or not
	 */
	public final boolean isRunning() {
		return running;
	}

}
