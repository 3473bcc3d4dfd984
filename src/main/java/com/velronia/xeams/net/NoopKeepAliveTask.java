package com.velronia.xeams.net;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ThreadPoolCallback;
import com.velronia.xeams.util.AppConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * <p>
 * Title: NoopKeepAliveTask
 * </p>
 * 
 * <p>
 * Description: Keeps a proxied SMTP session alive while a message is being
 * processed. Depending on the length of the session's state buffer, the task
 * sends NOOP commands to the receiving server and/or progress lines to the
 * sending client. It stops when the buffer has any other length, when the
 * client socket is closed, or after 1000 iterations.
 * </p>
 */

final class NoopKeepAliveTask implements ThreadPoolCallback
{
	/**
	 * The state buffer of the SMTP session. Its length decides what this task
	 * does in each iteration.
	 */
	private final StringBuffer buffer;

	/**
	 * The socket connecting this machine (xeams) to the client.
	 */
	private final Socket xeamsToClientSocket;

	/**
	 * The output stream connecting this machine (xeams) to the server.
	 */
	private final BufferedOutputStream xeamsToServerSocketOs;

	/**
	 * The input stream from the server
	 */
	private final BufferedReader serverToXeamsAdapter;

	/**
	 * The parent object of this task, used to send the commands and replies.
	 */
	private SmtpProxyWorker proxyWorker;

	/**
	 * Stream used to write progress lines to the client.
	 */
	private final DataOutputStream xeamsToClientAdapter;

	/**
	 * The time when we initiated the process of receiving the message.
	 */
	private final long masterStartTime;

	/**
	 * For logging purposes
	 */
	private final int lcid;

	/**
	 * Constructor
	 * 
	 * @param proxyWorker
	 *          SmtpProxyWorker A reference to the parent object
	 * @param xeamsToClientSocket
	 *          Socket The socket connecting Xeams to the client
	 * @param buffer
	 *          StringBuffer The state buffer of the SMTP session
	 * @param xeamsToServerSocketOs
	 *          BufferedOutputStream The output stream connecting this machine
	 *          (xeams) to the server.
	 * @param serverToXeamsAdapter
	 *          BufferedReader The input stream from the server
	 * @param xeamsToClientAdapter
	 *          DataOutputStream Stream used to write progress lines to the client.
	 * @param masterStartTM
	 *          long The time when we initiated the process of receiving the
	 *          message.
	 * @param lcid
	 *          int The lcid of the parent thread. For logging purposes
	 */
	NoopKeepAliveTask(SmtpProxyWorker proxyWorker, final Socket xeamsToClientSocket,
			final StringBuffer buffer, final BufferedOutputStream xeamsToServerSocketOs,
			final BufferedReader serverToXeamsAdapter, final DataOutputStream xeamsToClientAdapter, final long masterStartTM,
			final int lcid)
	{
		this.proxyWorker = proxyWorker; 
		this.xeamsToClientSocket = xeamsToClientSocket;
		this.buffer = buffer;
		this.xeamsToServerSocketOs = xeamsToServerSocketOs;
		this.serverToXeamsAdapter = serverToXeamsAdapter;
		this.xeamsToClientAdapter = xeamsToClientAdapter;
		masterStartTime = masterStartTM;
		this.lcid = lcid;
	}

	/**
	 * @see com.velronia.commons.util.pool.ThreadPoolCallback#runInAnotherThread(java.lang.Object)
	 */
	public final void runInAnotherThread(Object param)
	{
		// Recorded only so the server-abort log line can report which branch was running when the
		// exception was thrown.
		int state = -1;  // Used for logging only
		// Tells the catch block which side failed. It is false while talking to the server and
		// true just before writing to the client.
		boolean clientAbortedTheConnection = false;
		int counter = 0;
		
		try
		{
			while (true)
			{
				// Hard upper bound on the loop. With an interval of 30 seconds the task gives up
				// after about 1000 × 30 s = 30000 s, roughly 8 h 20 min.
				if (++counter > 1000)
				{
					LoggingFW.log(Level.DEBUG_INT, this,
							"Breaking NOOP loop forcefully after 1000 iterations.");
					break;
				}	

				// The interval is configured in seconds and multiplied into milliseconds. Sleeping
				// before the checks means the first NOOP goes out one full interval after the task
				// starts.
				Thread.sleep(AppConfig.getInstance().getProxyNoopInterval() * 1000);

				// Verify that the socket to the client is still open
				if (xeamsToClientSocket.isClosed())
				{
					LoggingFW.log(Level.DEBUG_INT, this, "Socket closed to client");
					break;
				}

				// Decide to break or not
				if (buffer.length() == 0)
				{
					state = 0;	
					clientAbortedTheConnection = false;
					SmtpProxyWorker.writeLineToStream("NOOP", xeamsToServerSocketOs, -1);
					// Blocks until the server answers. A null means the server closed the stream,
					// which is turned into an IOException and logged as a server abort.
					String reply = serverToXeamsAdapter.readLine();
					if (reply == null)
					{
						LoggingFW.log(Level.DEBUG_INT, this, "NOOPed up");
						throw new IOException("Server closed connection right after NOOP");
					}
					LoggingFW.log(Level.DEBUG_INT, this, "0 - Server response after noop " + reply);
					
				} else if (buffer.length() == 2)
				{
					state = 2;	
					clientAbortedTheConnection = false;
					SmtpProxyWorker.writeLineToStream("NOOP", xeamsToServerSocketOs, -1);
					String reply = serverToXeamsAdapter.readLine();
					if (reply == null)
						throw new IOException("Server closed connection right after NOOP");
					LoggingFW.log(Level.DEBUG_INT, this, "2 - Server response after noop " + reply);
					// Set only after the server exchange has succeeded, so only a failure of the
					// client write below is logged as the sender terminating.
					clientAbortedTheConnection = true;	
					// A "250-" line is an SMTP multiline continuation, so the client keeps waiting
					// for the final reply instead of timing out.
					SmtpProxyWorker.writeLineToStream("250-Your message is being processed. Please wait...", xeamsToClientAdapter, -1);
				} else if (buffer.length() == 4)	
				{
					state = 4;	
					// In this state only the client is kept alive; the server is not contacted.
					clientAbortedTheConnection = true;	
					SmtpProxyWorker.writeLineToStream("250-Your message is being processed. Please wait...", xeamsToClientAdapter, -1);
				} else
				{	
					LoggingFW.log(Level.DEBUG_INT, this, "NOOPing is over");
					break;
				} 
			}

		} catch (InterruptedException ex2)
		{
			// An interrupt ends the task without a retry.
			LoggingFW.log(Level.DEBUG_INT, this, "NOOP thread interrupted");

		} catch (IOException ex)
		{
			// Client-side failures are logged at the lower level. Server-side failures also log
			// the elapsed time since masterStartTime, the state and the lcid.
			if (clientAbortedTheConnection)
			{
				LoggingFW.log(Level.DEBUG_INT, this, "Sender terminated the TCP/IP connection.");
				
			} else
			{
				LoggingFW.log(Level.INFO_INT, this, "Receiving server aborted connection " +
						"while NOOPing" + " after " + (System.currentTimeMillis() - masterStartTime) +
						" milliseconds, state = " + state + 
						", lcid = " + lcid +
						". Details: " + ex.getMessage());
			}
		}
	}
}
