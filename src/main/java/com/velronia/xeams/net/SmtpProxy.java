/*
 * Accepts SMTP client connections and hands each one to an SmtpProxyWorker, which forwards it to a
 * relay host chosen by round robin from a semicolon-separated list. The constructor binds the
 * listening sockets, and nothing is accepted until startProxy (primary socket) or startProxy2
 * (secondary socket) runs its blocking accept loop. startProxy also refuses blocked peer addresses
 * and counts possible loop-back connections from the staging target. Both loops share the stopped
 * flag: stopProxy sets it and closes the sockets, which makes the pending accept throw, and the
 * loop then exits.
 */
package com.velronia.xeams.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.RoundRobbinGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.connector.ProxyConnector;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.AttackerIP;
import com.velronia.xeams.util.SMFrontResourceHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is responsible for setting up the listening port for incoming SMTP
 * connections
 */
public final class SmtpProxy {
	
	/**
	 * Primary listening socket; closing it in stopProxy is what unblocks a pending accept in
	 * startProxy.
	 */
	private ServerSocket serverSocket;
	/**
	 * Bound only when relayPort is above zero; while it stays null, startProxy2 returns at once.
	 */
	private ServerSocket secondaryServerSocket;
	/**
	 * Cleared when each loop starts and set by stopProxy; an accept failure is logged only while
	 * it is false, so a shutdown is not reported as an error.
	 */
	private boolean stopped;
	/**
	 * Counts primary connections whose peer equals the staging target; once it passes 100, every
	 * later accepted connection is closed until staging is turned off, which resets it to zero.
	 */
	private int cyclicCount;
	/**
	 * Object synchronized on when incrementing cyclicCount.
	 */
	private String lock;
	
	/**
	 * Overwritten by the -m switch in main; nothing else in this class reads it.
	 */
	public static int MAX_CLIENTS = 100000;
	public static final String VERSION = "2.1";

	private EmailMessageValidator validator;
	
	
	/**
	 * Each value switch consumes the next argument through ++i, so "-p 2525 -r 2526" gives
	 * smtpPort 2525 and relayPort 2526; relayPort becomes the relay's target port, not a second
	 * listening port.
	 */
	public static final void main(String[] args) {
		
		int smtpPort = 25;
		int relayPort = 25;
		InetAddress bindAddress = null;	// Optional specific address to bind to, such as a NAT address
		
		for (int i = 0; i < args.length; i++) {
			String s = args[i];
			if (s.startsWith("-")) {
				if (s.equalsIgnoreCase("-p")) {
					// An unparsable value is still consumed: for "-p -m 5", "-m" fails to parse,
					// smtpPort keeps 25, and "5" is then reported as not following a switch.
					smtpPort = parseIntArg(args, ++i, smtpPort);
				} else if (s.equalsIgnoreCase("-r")) {
					relayPort = parseIntArg(args, ++i, relayPort);
				} else if (s.equalsIgnoreCase("-m")) {
					MAX_CLIENTS = parseIntArg(args, ++i, MAX_CLIENTS);
				} else if (s.equalsIgnoreCase("-d")) {
					// -d takes an optional value and otherwise does nothing.
					String t = parseStringArg(args, ++i, "");
					if (t.length() == 0) {
						// An empty result caused by a switch-like token steps i back, so that
						// token is read as the next switch rather than swallowed.
						if (i < args.length && args[i].startsWith("-")) i--;
					}
				} else if (s.equalsIgnoreCase("-b")) {
					String t = parseStringArg(args, ++i, "");
					if (t.length() != 0) {
						try {
							// If resolution fails, bindAddress stays null and the proxy binds on
							// all interfaces.
							bindAddress = InetAddress.getByName(t);
						} catch(IOException ex) {
							System.err.println("[SMTPPROXY] BindAddress Host not found: " + t);
						}
					} else if (i < args.length && args[i].startsWith("-")) {
						i--;
					}
				} else {
					System.err.println("[SMTPPROXY] Unknown switch " + s);
				}
			} else {
				System.err.println("[SMTPPROXY] Argument " + s + " doesn't follows any switch.");
			}
		}
		String relay = TGlob.prompt("Target Server", "192.168.1.172");
				
		EmailMessageValidator validator = null;
		try {
				
			// A relay port of -1 means no secondary socket is bound.
			SmtpProxy smtpServer = new SmtpProxy( smtpPort, -1, bindAddress, validator );
			
			// Blocks in the accept loop until the proxy is stopped or the thread is interrupted.
			smtpServer.startProxy( relay, relayPort );
			
		} catch ( VelroniaException e ) {
			System.err.println("[SMTPPROXY] " + e.getMessage());
			System.exit(1);
		}
	}
	
	/**
	 * The backlog comes from AppConfig. A null natAddress binds on all local interfaces. Any bind
	 * failure is thrown as VelroniaException.
	 */
	public SmtpProxy( int serverPort, int relayPort, InetAddress natAddress, EmailMessageValidator validator ) throws VelroniaException {
		
		this.stopped = false;
		this.cyclicCount = 0;
		this.lock = "TheLock";

		this.validator = validator;
		
		if ( natAddress != null ) 
		{
			try 
			{
				// The backlog is the configured maximum connections; the socket listens only on
				// natAddress.
				this.serverSocket = new ServerSocket( serverPort, AppConfig.getInstance().getMaxConnections(), natAddress );
			} catch (IOException ioe) {
				throw new VelroniaException( "Cannot bind to port " + serverPort + "/" + natAddress.getHostAddress(), ioe );
			}
		} else {
			try {
				this.serverSocket = new ServerSocket( serverPort, AppConfig.getInstance().getMaxConnections() );
			} catch (IOException ioe) {
				throw new VelroniaException( "Cannot bind to port " + serverPort + "/*.", ioe );
			}
		}

		if ( relayPort > 0 ) {
			if ( natAddress != null ) 
			{
				try {
					this.secondaryServerSocket = new ServerSocket( relayPort, AppConfig.getInstance().getMaxConnections(), natAddress );
				} catch (IOException ioe) {
					// The primary socket is closed first, so a failed constructor leaves no port
					// bound.
					try { this.serverSocket.close(); } catch (IOException e) { }
					throw new VelroniaException( "Cannot bind to port " + serverPort + "/" + natAddress.getHostAddress(), ioe );
				}
			} else {	
				try {
					this.secondaryServerSocket = new ServerSocket( relayPort, AppConfig.getInstance().getMaxConnections() );
				} catch (IOException ioe) {
					try { this.serverSocket.close(); } catch (IOException e) { }
					throw new VelroniaException( "Cannot bind to port " + serverPort + "/*.", ioe );
				}
			}
		}
	}
	
	public final boolean isRunning() {
		// Also true before any loop has run, because the constructor clears stopped.
		return (stopped) ? false : true;
	}
	
	/**
	 * Use smtpRelay as Round Robin ID such as "192.168.1.202;203.0.113.45" It will select from one of these IP addresses
	 */
	private InetAddress selectTargetAddress(  String smtpRelay ){
		String host = null;
		try {
			// The key "SmtpProxy" keeps this rotation separate from the "CyclicProxy" rotation in
			// startProxy; the chosen entry is trimmed before resolving.
			host = RoundRobbinGenerator.getInstance().roundRobinSelect( "SmtpProxy", smtpRelay ).trim();

			return InetAddress.getByName( host );
		} catch (UnknownHostException e) {
			LoggingFW.log( Level.ERROR_INT, this, smtpRelay + " is not a valid host. Cannot connect to actual SMTP server. " 
					+ e.getMessage() );				
		}
		// A null return makes both accept loops skip the connection just accepted.
		return null;
	}
	
	public final void startProxy2(  String smtpRelay, int smtpRelayPort ) {
		
		// Without a bound secondary socket there is nothing to accept.
		if ( this.secondaryServerSocket == null ) {
			return;
		}
		
		this.stopped = false;

		LoggingFW.log( Level.INFO_INT, this, "Starting secondary proxy server");
		
		InetAddress ia = null;
		Socket aSocket;
		String hostName = null;
		
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			// A bare name gets the configured domain appended, e.g. "mail" plus "example.org"
			// gives "mail.example.org".
			if ( hostName.indexOf( "." ) == -1 ) 
				hostName += "." + AppConfig.getInstance().getMachineDomainName();
		} catch (UnknownHostException uhe) {
			hostName = "localhost.example";
		}

		while ( stopped == false ) {
			
			// The interrupt is seen only between accepts, so an interrupt during a blocking accept
			// acts after the next connection or socket close.
			if ( Thread.interrupted() ) {
				LoggingFW.log( Level.INFO_INT, this, "Thread inturrupted. Will terminate the SMTP server" );
				break;
			}
			
			try {
				aSocket = this.secondaryServerSocket.accept();
			} catch ( IOException ioe ) {
				if ( stopped == false ) {
					LoggingFW.log( Level.INFO_INT, this, "Either accept failed or server was stopped: " + ioe.getMessage() );
				}
				// After stopProxy, continue leads back to the while test, which now ends the loop.
				continue;
			} catch ( Exception e) {
				continue;
			}
			
			ia = this.selectTargetAddress( smtpRelay );
			if ( ia == null ) {
				continue;
			}
			
			if ( LoggingFW.isDebugEnabled( this  )) {
				LoggingFW.log( Level.DEBUG_INT, this, "Selected server = " + ia.getHostAddress() + ". Target server = " + smtpRelay );
			}
			
			// The worker takes over the accepted socket; the loop goes straight back to accept.
			SmtpProxyWorker spw = new SmtpProxyWorker( this.validator, aSocket, hostName, ia, smtpRelayPort );
			spw.startWorking();
		}
		
		LoggingFW.log( Level.INFO_INT, this, "Secondary SMTP Proxy server terminated");
	}	
	
	public final void startProxy(  String smtpRelay, int smtpRelayPort ) {
		this.stopped = false;

		LoggingFW.log( Level.INFO_INT, this, "Starting proxy server");
		
		InetAddress ia = null;
		Socket aSocket;
		String hostName = AppConfig.getInstance().getSmtpHeloCommand();
		// The HELO value from configuration wins; an empty or blank one falls back to the local
		// host name.
		if ( hostName.trim().length() == 0 ) // Fall back to the local host name when no HELO value is configured
			hostName = HostInfo.getLocalHostName();

		// Set to RUNNING before the loop and to STOPPED after it exits.
		ProxyConnector.getInstance().setStatus( ProxyConnector.RUNNING );

		while ( this.stopped == false ) {
			
			if ( Thread.interrupted() ) {
				LoggingFW.log( Level.INFO_INT, this, "Thread inturrupted. Will terminate the SMTP server" );
				break;
			}
			
			try {
				aSocket = this.serverSocket.accept();
			} catch ( IOException ioe ) {
				if ( this.stopped == false ) {
					LoggingFW.log( Level.INFO_INT, this, "Either accept failed or server was stopped: " + ioe.getMessage() );
				}
				continue;
			} catch ( Exception e) {
				continue;
			}
			
			// Check whether this is a blocked IP address or not
			if ( AttackerIP.getInstance().isAttacker( aSocket.getInetAddress().getHostAddress() )) {
				// The peer gets a 500 reply and the socket is closed before any relay is chosen;
				// if the write fails, the socket is still closed.
				try {
					aSocket.getOutputStream().write( new String( "500 Server too busy. Please try later." ).getBytes() );
					aSocket.close();
				} catch (IOException ioe) {
					// the socket is closed even when the reply fails
					try { aSocket.close(); } catch (IOException e) { }
				}
				continue;
			}
			
			// Prevent cyclic connection if (a) staging host is enabled, and (b) message is arriving from the same IP where it is being sent
			// from the proxy.
			if (  AppConfig.getInstance().isStagingServerEnabled() == true ) {
				try {
					// The target host may be a list, so one entry is picked by round robin; a host
					// name is resolved so it can be compared with the peer's dotted address.
					String ip = RoundRobbinGenerator.getInstance().roundRobinSelect( "CyclicProxy", AppConfig.getInstance().getTargetSmtpHost() );
					if ( TGlob.isValidIP( ip ) == false ) {
						ip = InetAddress.getByName( ip.trim() ).getHostAddress();
					}
					if ( aSocket.getInetAddress().getHostAddress().equals( ip ) ) {
						LoggingFW.log( Level.WARN_INT, this, "Staging server is enabled and received a message from the same host where proxy server forwards the message. This could be a cyclic message.");
						// Only the increment is guarded; the check and the reset below read and
						// write the field without the lock.
						synchronized (this.lock) {
							cyclicCount++;
						}
					}
				} catch (Exception e) {
					LoggingFW.log( Level.WARN_INT, this, e.getMessage(), e );
				}				
			} else {
				this.cyclicCount = 0; // Do not keep count if it is not enabled
			}
			
			// With the count above 100, from the 101st match on, the connection is closed without
			// any reply.
			if ( this.cyclicCount > 100 ) { // Don't allow cyclic behavior for any more connections
				try {
					aSocket.close();
					LoggingFW.log( Level.ERROR_INT, this, "More than 100 cyclic connections have been detected. " + SMFrontResourceHandler.getProductName()
							+ " Proxy interface will not accept any more connections from host " + AppConfig.getInstance().getTargetSmtpHost() + " to avoid an infinite loop. You should use the staging interface to send out-bound messages." );
				} catch (IOException e) {
					LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
				}

				continue;
			}
			
			ia = this.selectTargetAddress( smtpRelay );
			if ( ia == null ) {
				continue;
			}
			
			if ( LoggingFW.isDebugEnabled( this  )) {
				LoggingFW.log( Level.DEBUG_INT, this, "Selected server = " + ia.getHostAddress() + ". Target server = " + smtpRelay );
			}
			
			SmtpProxyWorker spw = new SmtpProxyWorker( this.validator, aSocket, hostName, ia, smtpRelayPort );
			spw.startWorking();
		}
		
		LoggingFW.log( Level.INFO_INT, this, "SMTP Proxy server terminated");
		// Paired with the RUNNING status set before the loop, so the status is STOPPED after any
		// exit from the loop.
		ProxyConnector.getInstance().setStatus( ProxyConnector.STOPPED );
	}
	
	public final void stopProxy() {
		// Set before the sockets are closed, so the accept failures the close causes are not
		// logged.
		this.stopped = true;
		
		if ( this.serverSocket != null )
			try {
				this.serverSocket.close();
			} catch (IOException e) {
			}
			
		if ( this.secondaryServerSocket != null )
			try {
				this.secondaryServerSocket.close();
			} catch (IOException e) {
			}
	}
		
	private static final int parseIntArg(String[] args, int index, int defaultValue) {
		// A switch at the end of the arguments keeps its default.
		if (index >= args.length) {
			return defaultValue;
		}
		int i = defaultValue;
		try {
			i = Integer.valueOf(args[index]).intValue();
		} catch (Exception exception) {
			LoggingFW.log ( Level.ERROR_INT, "com.velronia.net.proxy", "Invalid number: " + args[index] );
		}
		return i;
	}

	private static final String parseStringArg(String[] args, int index, String defaultValue) {
		if (index >= args.length) {
			return defaultValue;
		}
		// A value that starts with "-" is treated as missing, so the caller can step back and read
		// it as a switch.
		if (args[index].startsWith("-")) {
			return defaultValue;
		}
		return args[index];
	}
}
