/*
 * Runs the listening side of the SMTP staging server. startServer binds a primary socket, plus an
 * optional secondary and an optional SSL socket, using ports and the bind address from
 * StagingServerConfig, then starts one thread per bound socket with a task object that receives
 * this server. Each run*Listener method loops on accept, stamps lastConnectionAt, and passes each
 * admitted socket to a new SmtpStagingWorker, or answers busy and closes it. stopServer ends the
 * loops by setting the stop flags, closing the sockets and interrupting the threads, and the
 * per-listener status fields report progress.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.AttackerIP;
import com.velronia.xeams.util.SMFrontResourceHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

public class StagingServer {

	public static final int ST_RUNNING = 1;
	public static final int ST_NOTRUNNING = 2;

	ServerSocket smtpSocket = null; // Primary SMTP port
	ServerSocket smtpSocket2 = null; // Secondary SMTP port

	ServerSocket sslSocket = null;
	boolean primaryStopped; // Set to stop the primary listener
	boolean secondaryStopped; // Set to stop the secondary listener
	boolean sslStopped;
	/**
	 * Status fields stay 0 until a listener finishes its start-up pause, so a caller may see 0
	 * rather than ST_RUNNING or ST_NOTRUNNING.
	 */
	int status;
	int status2;
	int statusSSL;

	private Thread primaryThread;
	private Thread secondaryThread;
	private Thread sslThread;

	private static StagingServer server = null;
	/**
	 * Written by every listener thread on each accepted connection; starts at construction time so
	 * the value is meaningful before any client connects.
	 */
	long lastConnectionAt; // When was the last connection established

	/**
	 * Returns the singleton object of the handler
	 */
	public static StagingServer getInstance() {
		// The constructor is public, so instances other than this lazily created one can exist, as
		// main shows.
		if (server == null) {
			server = new StagingServer();
		}
		return server;
	}

	public static void main(String[] args) {
		// Test entry point: it uses its own instance rather than the singleton, waits on
		// TGlob.prompt, then shuts down.
		StagingServer s = new StagingServer();
		s.startServer();
		TGlob.prompt("Type something", "");
		s.stopServer();
	}

	/**
	 * Constructor
	 */
	public StagingServer() {
		lastConnectionAt = System.currentTimeMillis();
	}

	/**
	 * Get the last time at which someone connected to us.
	 */
	public long getLastConnectionAt(){
		return lastConnectionAt;
	}
	
	public int getStatus() {
		return status;
	}

	public int getStatus2() {
		return status2;
	}

	public int getStatusSSL() {
		return statusSSL;
	}

	/**
	 * Create server sockets and bind them to their ports.
	 */
	private boolean bindSockets() {

		LoggingFW.log(Level.DEBUG_INT, this,
				"INIT: for staging server");

		if (StagingServerConfig.getInstance().getSmtpPort() <= 0) {
			return true;
		}

		/*
		 * Extract IP to bind to and make sure we can resolve it
		 */
		String ip = StagingServerConfig.getInstance().getBindIp();
		InetAddress inetAddress = null;
		// An empty value or "All Unassigned" leaves inetAddress null, and a failed lookup also
		// leaves it null, so the sockets then bind on all local addresses.
		if (ip != null && ip.length() > 0 && !ip.equalsIgnoreCase("All Unassigned")) { // default
			try {
				inetAddress = InetAddress.getByName(ip);
			} catch (UnknownHostException e) {
				LoggingFW.log(
						Level.ERROR_INT,
						this,
						"Failure resolving IP address for binding. "
								+ e.getMessage());
			}
		}

		try {
			/*
			 * Start listening on secure port. If the port is not specified,
			 * then don't start the listener
			 */
			final int securePort = StagingServerConfig.getInstance()
					.getSmtpPortSSL();

			if (securePort > 0) {
				// The JDK default SSL factory takes its key material from the standard
				// javax.net.ssl system properties; the backlog of each socket is the configured
				// maximum connection count.
				sslSocket = ((SSLServerSocketFactory) SSLServerSocketFactory
						.getDefault()).createServerSocket(securePort,
						AppConfig.getInstance().getMaxConnections(),
						inetAddress);

				LoggingFW.log(Level.INFO_INT, this,
						"Secure SMTP server successfully started on port "
								+ securePort);
			} else {
				sslSocket = null;
			}

			/*
			 * Start listening on primary port
			 */
			smtpSocket = new ServerSocket(
				StagingServerConfig.getInstance().getSmtpPort(), 
				AppConfig.getInstance().getMaxConnections(),
				inetAddress);
			
			LoggingFW.log(
				Level.INFO_INT, this,
				"SMTP server successfully started on port "
						+ StagingServerConfig.getInstance().getSmtpPort());

			// Start listening on secondary port, if it was configured
			if (StagingServerConfig.getInstance().getSmtpPort2() > 0) {
				smtpSocket2 = new ServerSocket(StagingServerConfig
						.getInstance().getSmtpPort2(), AppConfig.getInstance()
						.getMaxConnections(), inetAddress);
				LoggingFW
						.log(Level.INFO_INT,
								this,
								"SMTP server successfully started on secondary port "
										+ StagingServerConfig.getInstance()
												.getSmtpPort2());
			} else {
				smtpSocket2 = null;
			}

			// If any of the three binds throws, the method returns false, and the error message
			// names the primary port whichever bind failed.
			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this,
					"Failure starting staging server. Make sure no other program is listening on port "
							+ StagingServerConfig.getInstance().getSmtpPort()
							+ ". " + e.getMessage());
		}
		return false;
	}

	/**
	 * Start server
	 */
	public boolean startServer() {

		if (!bindSockets()) {
			return false;
		}

		// A thread is started only for a socket that was bound, so unused ports get no listener
		// thread.
		if (smtpSocket != null) {
			Runnable runnable = new ServerPulseTask(this);
			primaryThread = new Thread(runnable);
			primaryThread.start();
		}

		if (smtpSocket2 != null) {
			Runnable runnable = new ServerRefreshTask(this);
			secondaryThread = new Thread(runnable);
			secondaryThread.start();
		}

		if (sslSocket != null) {
			Runnable sslRunnable = new ServerCleanupTask(this);
			sslThread = new Thread(sslRunnable);
			sslThread.start();
		}

		return true;
	}

	/**
	 * Close port(s). If this is called, the server should shut down.
	 */
	public boolean stopServer() {
		try {

			// With no primary socket, nothing was started here, and the method reports success
			// without touching the flags or threads.
			if (smtpSocket == null) {
				return true;
			}

			// Close all opened sockets
			primaryStopped = true;
			// The flags are set before the sockets are closed, so the IOException that close
			// causes in a blocked accept is not logged and the loop exits at its next check.
			secondaryStopped = true;
			sslStopped = true;
			smtpSocket.close();

			if (smtpSocket2 != null && !smtpSocket2.isClosed()) {
				smtpSocket2.close();
			}

			if (sslSocket != null && !sslSocket.isClosed()) {
				sslSocket.close();
			}

			// Interrupt threads
			if (primaryThread != null) {
				// ServerSocket.accept does not react to interrupts, so closing the sockets above
				// is what frees the threads; the interrupt only ends the loops through the
				// Thread.interrupted check.
				primaryThread.interrupt();
			}

			if (secondaryThread != null) {
				secondaryThread.interrupt();
			}

			if (sslThread != null) {
				sslThread.interrupt();
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this,
					"Error while stopping staging server");
		}
		return false;
	}

	/**
	 * Accept connections on the primary port until the listener is stopped.
	 */
	void runPrimaryListener() {
		primaryStopped = false;
		// The worker count is shared through SmtpStagingWorker statics, and the secondary listener
		// resets the same counter when it starts.
		SmtpStagingWorker.resetWorkerCount();

		// Fully qualified name of this host; computed but not used further
		String localHost = null;
		try {
			localHost = InetAddress.getLocalHost().getHostName();
			if (localHost.indexOf(".") == -1) {
				localHost = localHost + "." + SMFrontResourceHandler.getDomain();
			}
		} catch (UnknownHostException e) {
			localHost = "localhost." + SMFrontResourceHandler.getDomain();
		}

		try {
			// Start-up pause of 10 seconds before the listener reports running. Catching the
			// InterruptedException clears the interrupt flag, so an interrupt during the pause
			// does not stop the loop below.
			Thread.sleep(10000L);
		} catch (InterruptedException e) {
		}
		status = ST_RUNNING;
		LoggingFW.log(Level.INFO_INT, this, "SMTP server is now ready to accept connections...");

		while (!primaryStopped) {
			if (Thread.interrupted()) {
				LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the SMTP staging server");
				break;
			}
			Socket socket;
			try {
				socket = smtpSocket.accept();
				lastConnectionAt = System.currentTimeMillis();
				// A client that sends nothing for 300000 ms (5 minutes) gets a
				// SocketTimeoutException on read.
				socket.setSoTimeout(300000);
				if (AppConfig.getInstance().getSocketLingerTime() > 0) {
					// With a positive linger time, close blocks up to that many seconds while
					// unsent data is flushed.
					socket.setSoLinger(true, AppConfig.getInstance().getSocketLingerTime());
				}
			} catch (IOException e) {
				if (!primaryStopped) {
					LoggingFW.log(Level.INFO_INT, this,
							"Either accept failed or server was stopped: " + e.getMessage());
				}
				// After a failed accept the loop re-checks the flags, so a closed socket ends the
				// loop only once the stop flag is set.
				continue;
			} catch (Exception e) {
				LoggingFW.log(Level.INFO_INT, this,
						"Generic error occurred in SMTP staging server: " + e.getMessage());
				continue;
			}

			// Admission uses <=, so with a maximum of 50 a connection is still admitted when 50
			// workers are counted and refused at 51. This primary listener alone also turns away
			// addresses that AttackerIP reports.
			if (SmtpStagingWorker.getWorkerCount() <= AppConfig.getInstance().getMaxConnections()
					&& !AttackerIP.getInstance().isAttacker(socket.getInetAddress().getHostAddress())) {
				SmtpStagingWorker worker = new SmtpStagingWorker(socket, false);
				worker.startWorking();
				continue;
			}

			// Too many connections or a known attacker
			try {
				// The busy reply is best effort; a write or close failure is ignored because the
				// client is dropped either way.
				socket.getOutputStream().write("500 Server too busy. Please try later.".getBytes());
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
		LoggingFW.log(Level.INFO_INT, this, "SMTP server terminated");
		status = ST_NOTRUNNING;
	}

	/**
	 * Accept connections on the secondary port until the listener is stopped.
	 */
	void runSecondaryListener() {
		secondaryStopped = false;
		SmtpStagingWorker.resetWorkerCount();

		// Fully qualified name of this host; computed but not used further
		String localHost = null;
		try {
			localHost = InetAddress.getLocalHost().getHostName();
			if (localHost.indexOf(".") == -1) {
				localHost = localHost + "." + SMFrontResourceHandler.getDomain();
			}
		} catch (UnknownHostException e) {
			localHost = "localhost." + SMFrontResourceHandler.getDomain();
		}

		try {
			Thread.sleep(10000L);
		} catch (InterruptedException e) {
		}
		status2 = ST_RUNNING;
		LoggingFW.log(Level.INFO_INT, this, "SMTP server is now ready to accept connections on secondary port...");

		while (!secondaryStopped) {
			if (Thread.interrupted()) {
				LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the SMTP staging server");
				break;
			}
			Socket socket;
			try {
				socket = smtpSocket2.accept();
				lastConnectionAt = System.currentTimeMillis();
				socket.setSoTimeout(300000);
				if (AppConfig.getInstance().getSocketLingerTime() > 0) {
					socket.setSoLinger(true, AppConfig.getInstance().getSocketLingerTime());
				}
			} catch (IOException e) {
				if (!secondaryStopped) {
					LoggingFW.log(Level.INFO_INT, this,
							"Either accept failed or server was stopped: " + e.getMessage());
				}
				continue;
			} catch (Exception e) {
				LoggingFW.log(Level.INFO_INT, this,
						"Generic error occurred in SMTP staging server: " + e.getMessage());
				continue;
			}

			// Here the test is >, so with a maximum of 50 a count of 50 is admitted and 51 is
			// refused, the same limit as the primary listener; no AttackerIP check is made on this
			// port.
			if (SmtpStagingWorker.getWorkerCount() > AppConfig.getInstance().getMaxConnections()) {
				try {
					socket.getOutputStream().write("500 Server too busy. Please try later.".getBytes());
					socket.close();
				} catch (IOException e) {
					// ignore
				}
				continue;
			}
			// Plain-port workers are created with false; the SSL listener passes true.
			SmtpStagingWorker worker = new SmtpStagingWorker(socket, false);
			worker.startWorking();
		}
		LoggingFW.log(Level.INFO_INT, this, "SMTP server terminated on secondary port");
		status2 = ST_NOTRUNNING;
	}

	/**
	 * Accept connections on the secure (SSL) port until the listener is
	 * stopped.
	 */
	void runSslListener() {
		// Unlike the other two listeners, this one does not reset the shared worker count at
		// start.
		sslStopped = false;

		// Fully qualified name of this host; computed but not used further
		String localHost = null;
		try {
			localHost = InetAddress.getLocalHost().getHostName();
			if (localHost.indexOf(".") == -1) {
				localHost = localHost + "." + SMFrontResourceHandler.getDomain();
			}
		} catch (UnknownHostException e) {
			localHost = "localhost." + SMFrontResourceHandler.getDomain();
		}

		try {
			Thread.sleep(10000L);
		} catch (InterruptedException e) {
		}
		statusSSL = ST_RUNNING;
		LoggingFW.log(Level.INFO_INT, this, "Secure SMTP server (SSL) is now ready to accept connections...");

		while (!sslStopped) {
			if (Thread.interrupted()) {
				LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the SMTP staging server");
				break;
			}
			Socket socket;
			try {
				// Accept on an SSL server socket returns an SSLSocket; the handshake normally
				// begins when the worker first reads or writes, not here.
				socket = sslSocket.accept();
				lastConnectionAt = System.currentTimeMillis();
				socket.setSoTimeout(300000);
				if (AppConfig.getInstance().getSocketLingerTime() > 0) {
					socket.setSoLinger(true, AppConfig.getInstance().getSocketLingerTime());
				}
			} catch (IOException e) {
				if (!sslStopped) {
					LoggingFW.log(Level.INFO_INT, this,
							"Either accept failed or server was stopped: " + e.getMessage());
				}
				continue;
			} catch (Exception e) {
				LoggingFW.log(Level.INFO_INT, this,
						"Generic error occurred in SMTP staging server: " + e.getMessage());
				continue;
			}

			// Same busy rule as the secondary port: refused only when the worker count exceeds the
			// maximum, counting workers from every port.
			if (SmtpStagingWorker.getWorkerCount() > AppConfig.getInstance().getMaxConnections()) {
				try {
					socket.getOutputStream().write("500 Server too busy. Please try later.".getBytes());
					socket.close();
				} catch (IOException e) {
					// ignore
				}
				continue;
			}
			SmtpStagingWorker worker = new SmtpStagingWorker(socket, true);
			worker.startWorking();
		}
		LoggingFW.log(Level.INFO_INT, this, "Secure SMTP (SSL) server terminated");
		// Set after the loop ends by stop flag, interrupt check, or both; a thread that never left
		// its start-up pause still reports ST_RUNNING until it gets here.
		statusSSL = ST_NOTRUNNING;
	}
}
