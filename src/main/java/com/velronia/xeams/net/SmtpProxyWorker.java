package com.velronia.xeams.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.fileupload.RegexUtil;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.smtp.HeaderUtil;
import com.velronia.commons.util.net.smtp.SmtpEncoding;
import com.velronia.commons.util.net.smtp.SmtpReadOptions;
import com.velronia.commons.util.pool.CustomThread;
import com.velronia.commons.util.pool.ThreadPool;
import com.velronia.xeams.gateway.TrustedGateways;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.MessageSource;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.DictionaryAttackAlerter;
import com.velronia.xeams.util.GreyListManager;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.VelroniaMail;
import com.velronia.xeams.util.VersionManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.MailDateFormat;

public class SmtpProxyWorker {
	
	public static final byte CS_NOT_CONNECTED = 0;
	public static final byte CS_CONNECTED = 1;
	public static final byte CS_HELLO = 2;	
	public static final byte CS_MAILFROM = 3;
	public static final byte CS_RCPT = 4;
	public static final byte CS_RSET = 5;
	public static final byte CS_DATA = 6;
	public static final byte CS_QUIT = 7;
	public static final byte CS_UNKNOWN = 8;
	
	byte connectionState = CS_NOT_CONNECTED;
	Socket clientSocket;
	InetAddress clientAddress;
	int serverPort;
	String serverName;
	String helloCommand = "NOT_ASSIGNED";
	EmailMessageValidator validator;
	
	private static String hostName = null;
	static int workerCount = 0;
	
	String workerCountLock = "";
	
	private String lastServerReply = null;
	
	static 
	{
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
			cleanupOlderTempFiles();
		}
		catch (UnknownHostException e)
		{
			hostName = "localhost";
		}
	
	}
	
	public static void cleanupOlderTempFiles()
	{
		TempEmlCleaner cleaner = new TempEmlCleaner();
		Thread thread = new Thread(cleaner);
		thread.start();
	}
	
	private static String extractAddress(String commandLine) {
		if (commandLine == null || commandLine.length() == 0)
			return "";
		int pos = -1;
		if ((pos = commandLine.indexOf(":")) == -1)
			return "";
		commandLine = commandLine.substring(pos + 1).trim();
		String emailAddr = TGlob.extractBetween(commandLine, '<', '>', true);
		pos = -1;
		if ((pos = emailAddr.indexOf(" ")) > 0)
			return emailAddr.substring(0, pos).toLowerCase();
		return emailAddr.toLowerCase();
	}

	public static String generateReceivedHeader(ArrayList rcpt, String fromServerName, String mailFrom,
			String destinationServer, boolean authenticated, boolean adminMessage) {
		
		MailDateFormat df = new MailDateFormat();
		String smDate = df.format(new Date(System.currentTimeMillis()));
		String recipients = joinRecipients(rcpt);
		String bounceTag = "";
		if (AppConfig.getInstance().isAppendNdrHeader() && adminMessage)
			bounceTag = "X-SMNDR: true\r\n";
		String destinationHeader = "";
		if (destinationServer != null && destinationServer.length() > 0)
			destinationHeader = "X-SMDestinationServer: " + destinationServer + "\r\n";
		return "Received: from [(" + fromServerName + ")] by " + hostName
				+ " with "+SMFrontResourceHandler.getProductName()+" SMTP; " + smDate + "\r\n" +
				"X-SM_EnvelopeFrom" + ": " + mailFrom + "\r\n" + "X-SMRecipient" + ": "
				+ recipients + "\r\n" + destinationHeader + "X-SM_RECEIVED_ON" + ": " + smDate
				+ "\r\n" + bounceTag;
	}

	private static String joinRecipients(ArrayList rcpt) {
		StringBuffer sb = new StringBuffer(255);
		for (int a = 0; rcpt != null && a < rcpt.size(); a++) {
			if (a == 0) {
				sb.append(((String) rcpt.get(a)).toString());
			} else {
				sb.append(", ").append(((String) rcpt.get(a)).toString());
			}
		}
		return sb.toString();
	}

	public static int getWorkerCount() {

		return workerCount;
	}

	public static void main(String[] args)
	{
		 System.out.println(SmtpProxyWorker.extractAddress("RCPT TO:<someone@mailhost.example> NOTIFY=SUCCESS ORCPT"));
		 System.out.println(SmtpProxyWorker.extractAddress("RCPT TO:<just@email.com>"));
		 System.out.println(SmtpProxyWorker.extractAddress("RCPT TO:< just@email.com >"));
		 System.out.println(SmtpProxyWorker.extractAddress("RCPT TO: without@sign.com NOTIFY=SUCCESS ORCPT"));
		 System.out.println(SmtpProxyWorker.extractAddress("RCPT TO: just@emailWithoutSign.com"));
	}
	
	// Copies the DATA section to a temp file until the terminating <CRLF>.<CRLF>;
	// a bare LF is written as CRLF.
	public static byte[] readData(InputStream in) throws IOException {
		File temp = File.createTempFile("eml", null);
		FileOutputStream fos = new FileOutputStream(temp);
		int c = 0;
		boolean eos = false;
		long totalBytes = 0;
		boolean isDebug = LoggingFW.isDebugEnabled("IncomingMessageReader");
		if (isDebug) 
		{
			LoggingFW.log(Level.DEBUG_INT, "IncomingMessageReader", "Reading a new email and saving it to "+temp.getAbsolutePath());
		}
		try 
		{
			boolean removeStartingBlanks = true;
			
			int previousVal = '\u0000';
			StringBuffer sbDelayedBytes = new StringBuffer();
			final int LESS_THAN = 1;
			final int LESS_THAN_PLUS_NEW_LINE_CHARS = 2;
			final int FULL_NEW_LINE = 3;
			final int FULL_NEW_LINE_WITHDOT = 4;
			final int FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_DATA = 6;			
			final int FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_NEWLINE = 7;
			int state = 0;
			
			while (true) 
			{
				c = in.read();
				
				if (c == -1) 
				{
					fos.close();
					String errorString = "DATA command terminated after receiving " + totalBytes
							+ " bytes.";
					throw new IOException(errorString);
				}
				
				// Remove all starting blank spaces;
				if (removeStartingBlanks) {
					if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
						continue;
					} else 
					{
						removeStartingBlanks = false;
					}
				}
				
				totalBytes++;
				
				if (totalBytes >= AppConfig.getInstance().getMaxEmailSize()) {
					StringBuffer sb = new StringBuffer();
					sb.append("X-TOOBIGTOHANDLE: true").append("\r\n");
					sb.append("X-ORG_MESSAGE_SIZE: ").append(temp.length()).append("\r\n").append("\r\n").append(
							"Too big to handle.");
					fos.close();
					skipRemainingData(in, sbDelayedBytes.toString() + (char) c);

					return sb.toString().getBytes();
				}
				byte[] bytesToWrite = null;
				
				if (c == '\r') 
				{
					if (state == 0) 
					{
						sbDelayedBytes.append('\r');
						state = LESS_THAN;
					} 
					else if (state == LESS_THAN) 
					{
						if (sbDelayedBytes.length() > 0) 
						{
							bytesToWrite = sbDelayedBytes.toString().getBytes();
							previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
							fos.write(bytesToWrite);
							sbDelayedBytes.setLength(0);
						}						
					} else if (state == LESS_THAN_PLUS_NEW_LINE_CHARS) {						
						if (sbDelayedBytes.length() > 0) {
							bytesToWrite = sbDelayedBytes.toString().getBytes();
							previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
							fos.write(bytesToWrite);
							sbDelayedBytes.setLength(0);
						}							
						sbDelayedBytes.append('\r');
						state = LESS_THAN;
					} 
					else if (state == FULL_NEW_LINE) 
					{
						sbDelayedBytes.append('\r');
						state = FULL_NEW_LINE_WITHDOT;
					}
					else 
					{
						sbDelayedBytes.append('\r');
						if (state == FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_DATA && sbDelayedBytes.length() > 2) 
						{
							// Remove "\r\n" and simply add \r
							sbDelayedBytes.setLength(sbDelayedBytes.length() - 2);
							sbDelayedBytes.append('\r');
							state = FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_NEWLINE;
						}
						if (sbDelayedBytes.length() > 0) 
						{
							bytesToWrite = sbDelayedBytes.toString().getBytes();
							previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
							fos.write(bytesToWrite);
						}
						if (state != FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_NEWLINE)
							state = 0;
						sbDelayedBytes.setLength(0);
					}
				} 
				else if (c == '\n') 
				{
					// Previous was not \r so convert it to \r\n and proceed
					if (state == 0) 
					{
						sbDelayedBytes.append('\r').append('\n');
					} 
					else if (state == FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_NEWLINE) 
					{
						state = 0;
						sbDelayedBytes.append('\n');
					} 
					else 
					{
						// Simply append without doing anything
						sbDelayedBytes.append('\n');
					}

					if (state == LESS_THAN) 
					{
						state = LESS_THAN_PLUS_NEW_LINE_CHARS;
					} 
					else if (state == FULL_NEW_LINE_WITHDOT) 
					{
						if (previousVal == '\r')
							fos.write('\n');
						
						fos.close();
						eos = true;
						byte[] fileBytes = TGlob.readFileToBytes(temp);
						if (LoggingFW.isDebugEnabled("IncomingMessageReader")) {
							StringBuffer sb = new StringBuffer();
							sb.append("Done reading file ");
							sb.append(temp.getAbsolutePath());
							sb.append(". Total bytes: ");
							sb.append(fileBytes.length);
							LoggingFW.log(Level.DEBUG_INT, "IncomingMessageReader", sb.toString());
						}
						return fileBytes;
					} 
					else 
					{
						state = 0;
						if (sbDelayedBytes.length() > 0) 
						{
							bytesToWrite = sbDelayedBytes.toString().getBytes();
							previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
							fos.write(bytesToWrite);
						}
						sbDelayedBytes.setLength(0);
					}
				} 
				else if (c == '.') 
				{
					sbDelayedBytes.append('.');
					if (state == LESS_THAN_PLUS_NEW_LINE_CHARS) 
					{
						state = FULL_NEW_LINE;
					} 
					else if (state == FULL_NEW_LINE) 
					{
						state = FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_DATA;
					} 
					else if (state == FULL_NEW_LINE_WITHDOT_FOLLOWEDBY_DATA) 
					{
						if (sbDelayedBytes.length() > 1) 
						{
							sbDelayedBytes.setLength(sbDelayedBytes.length() - 1);
						}
						state = 0;
						if (sbDelayedBytes.length() > 0) 
						{
							bytesToWrite = sbDelayedBytes.toString().getBytes();
							previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
							fos.write(bytesToWrite);
						}
						sbDelayedBytes.setLength(0);
					} 
					else 
					{
						state = 0;
						if (sbDelayedBytes.length() > 0) 
						{
							bytesToWrite = sbDelayedBytes.toString().getBytes();
							previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
							fos.write(bytesToWrite);
						}
						sbDelayedBytes.setLength(0);
					}
				} 
				else 
				{
					if (sbDelayedBytes.length() > 0) 
					{
						bytesToWrite = sbDelayedBytes.toString().getBytes();
						previousVal = bytesToWrite[sbDelayedBytes.length() - 1] ;
						fos.write(bytesToWrite);
					}
					sbDelayedBytes.setLength(0);
					state = 0;
					previousVal = c;
					fos.write(c);
				}
				
			}
		} 
		finally 
		{
			try 
			{
				if (!eos) 
				{
					fos.close();
				}
			} 
			catch (IOException e1) 
			{
			}
			if (!LoggingFW.isDebugEnabled("IncomingMessageReader") && !temp.delete())
				System.out.println("Could not delete: " + temp.getAbsolutePath());
		}
	}

	// Reads and discards the rest of the DATA section up to the terminating <CRLF>.<CRLF>.
	private static void skipRemainingData(InputStream in, String pending) throws IOException {
		long window = 0;
		for (int i = 0; i < pending.length(); i++)
			window = (window << 8) | (pending.charAt(i) & 0xFF);
		while ((window & 0xFFFFFFFFFFL) != 0x0D0A2E0D0AL) {
			int c = in.read();
			if (c == -1)
				throw new EOFException("DATA command terminated before the end of the message.");
			window = (window << 8) | c;
		}
	}

	public static byte[] readDataNotUsedAnyMore(BufferedReader in) throws IOException {
		String line;
		File tempFile = File.createTempFile("eml", null);
		FileOutputStream fos = new FileOutputStream(tempFile);
		boolean eos = false;
		try {
			while (true) {
				line = in.readLine();
				if (line == null) {
					fos.close();
					throw new EOFException();
				} else {
					if (LoggingFW.isDebugEnabled("SmtpProxyWorker"))
						LoggingFW.log(Level.DEBUG_INT, "SmtpProxyWorker", "CLIENT DATA -->: " + line);
				}
				if (line.equals(".")) {
					break;
				}
				if (line.startsWith(".") && line.length() >= 2 && line.charAt(1) == '.') {
					line = line.substring(1);
				}
				fos.write(line.getBytes(SmtpEncoding.CHARSET));
				fos.write("\r\n".getBytes());
			}
			fos.flush();
			fos.close();
			eos = true;
			if (tempFile.length() > AppConfig.getInstance().getMaxEmailSize()) {
				StringBuffer sb = new StringBuffer();
				sb.append("X-TOOBIGTOHANDLE: true").append("\r\n");
				sb.append("X-ORG_MESSAGE_SIZE: ").append(tempFile.length()).append("\r\n").append("\r\n").append(
						"Too big to handle.");
				return sb.toString().getBytes();
			} else {
				return TGlob.readFileToBytes(tempFile);
			}
		} finally {
			try {
				if (!eos) {
					fos.close();
				}
			} catch (IOException e1) {
			}
			if (!tempFile.delete()) {
				System.out.println("Could not delete: " + tempFile.getAbsolutePath());
			}
		}
	}

	public static void resetWorkerCount() {
		workerCount = 0;
	}

	public SmtpProxyWorker(EmailMessageValidator validator, Socket clientSocket, String serverName,
			InetAddress clientAddress, int serverPort) {
		this.clientSocket = clientSocket;
		this.validator = validator;
		this.serverPort = serverPort;
		this.clientAddress = clientAddress;
		this.serverName = serverName;
	}

	final void closeSocket() {
		try {
			clientSocket.close();
		} catch (IOException ioex) {
		} finally {
			clientSocket = null;
		}
	}

	protected void handleEmailAsyncronouslyMT(EmailMsgHolder holder) {
		
		EmailBodyBytes bytes = new EmailBodyBytes(holder.getRawEmail());
		for (int a =0 ; a < holder.getRecipients().size(); a++) {
			SmtpQueue.getInstance().pushInQueue(bytes, (String) holder.getRecipients().get(a));
		}		
	}

	final void relayServerResponse(String overrideString, BufferedReader serverResponseReader, 
			DataOutputStream out, int logConversationId, boolean detectStartTlsAndIgnoreCompression, 
			boolean showVersionInfo, List recipients) throws IOException 
	{
		while (true)
		{
			String line = null;
			line = serverResponseReader.readLine();
			if (line == null) 
			{
				throw new EOFException();
			}

			if (showVersionInfo)
			{
				String signature = AppConfig.getInstance().getSmtpSignature();	
				String defaultSignature = " - via Xeams-Proxy Version: 4.7" 
						+ " - build: " + VersionManager.CURRENT_BUILD_NUMBER + "; "
						+ TGlob.formatDate(System.currentTimeMillis());
				
				if (signature != null && signature.trim().length() > 0) 
				{
					if (signature.startsWith("HIDDEN:"))
					{
						signature = signature.substring(7).trim() + " - Version info hidden due to policy";
						line = line.substring(0,4) + signature;
					}
					else
					{
						line = line.substring(0,4) + signature + defaultSignature;
					}					
				}
				else
				{
					line = line + defaultSignature; 
				}
			}
			
			LoggingFW.log(Level.DEBUG_INT, this, "FROM Server to Client: --> " + line);
			
			if (detectStartTlsAndIgnoreCompression && line.startsWith("220")) 
			{
				out.writeBytes(line);
				out.writeBytes("\r\n");
				continue;
			}
			else if ((line.trim().equals("250-CHUNKING") || 
					line.trim().startsWith("250-X") || 
					line.trim().equals("250-BINARYMIME") || 
					line.trim().equals("250-TLS") || 							
					line.trim().equals("250-8BITMIME") || 
					line.trim().equals("250-PIPELINING") || 
					line.trim().equals("250-STARTTLS")) &&
					detectStartTlsAndIgnoreCompression)
			{
				LoggingFW.log(Level.DEBUG_INT, this, "Ignoring " + line);
				// Hide these extensions from the client.
				continue;
			}
			else if (detectStartTlsAndIgnoreCompression &&
					(	line.trim().startsWith("250 CHUNKING") || 
						line.trim().startsWith("250 BINARYMIME") ||
						line.trim().startsWith("250 TLS") || 
						line.trim().startsWith("250 X") || 
						line.trim().startsWith("250 STARTTLS")))
			{
				// We convert all chucking replies to an OK. 							
				line = "250 OK";
			}
			
			if (this.connectionState == SmtpProxyWorker.CS_RCPT)
			{
				if (recipients != null && !line.trim().startsWith("25") && recipients.size() > 0)
				{
					recipients.remove(recipients.size() - 1);
				}
			}
			
			if (overrideString != null && overrideString.length() > 0) {
				out.writeBytes(overrideString);
				if (logConversationId > 0 && LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
					StringBuffer sb = new StringBuffer();
					sb.append("[");
					sb.append(TGlob.padStringR(String.valueOf(logConversationId), 10, ' '));
					sb.append("] S <-- ").append(overrideString);
					LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", sb.toString());
				}
			} else {
				out.writeBytes(line);
				if (logConversationId > 0 && LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
					StringBuffer sb = new StringBuffer();
					sb.append("[");
					sb.append(TGlob.padStringR(String.valueOf(logConversationId), 10, ' '));
					sb.append("] S <-- ").append(line);
					LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", sb.toString());
				}
			}
			out.writeBytes("\r\n");
			
			if (line.length() > 3 && line.charAt(3) == '-')
				continue;

			lastServerReply = line;
			out.flush();
			break;
		}
	}

	public static String readOneLine(InputStream in, String charsetName) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean dontProcessNewLineChar = false;
		int c = -1;
		while ((c = in.read()) != -1) // while not end of this stream
		{
			if (c == '\r') // carriage return
			{
				dontProcessNewLineChar = true;
				continue;
			} else if (c == '\n') // new line
			{
				if (!dontProcessNewLineChar) {
					LoggingFW.log(Level.DEBUG_INT, "IncomingMessageReader", "Received a LF without CR");
				}
				break;
			}

			baos.write(c);
		}
		// The stream ended before a new line began: the client closed the connection
		if (c == -1 && baos.size() == 0) {
			throw new EOFException("Connection closed by the client");
		}
		return baos.toString(charsetName);
	}

	public static String readOneLine(InputStream in, SmtpReadOptions options) throws IOException {
		return readOneLine(in, options.getCharsetName());
	}

	private boolean saveDotTerminatedFile(EmailMsgHolder emailMsgHolder, File emlFile) 
	{
		try
		{
			OutputStream os = new FileOutputStream(emlFile);
			try
			{
				emailMsgHolder.getDotTerminateBytes(os);
			}
			finally
			{
				os.close();
			}
			return true;
		}
		catch(IOException ioex)
		{
			LoggingFW.log(Level.ERROR_INT, this, "Unable to save DotTerminatedFile in SmtpProxyWorker. " + ioex.getMessage());
			return false;
		}
	}
	
	void addScoreHeaders(EmailMsgHolder emailMsgHolder, boolean addCientConnectionDestinatinServer) 
	{
		String scoreString = "X-SMScore: " + emailMsgHolder.getFinalScore() + "\r\n";

		if (addCientConnectionDestinatinServer)
		{
			scoreString += "X-SMDestinationServer: " + clientAddress.getHostAddress() + ":"
					+ serverPort + "\r\n";
		}

		// A modified message, if any, replaces the raw email before the headers are altered.
		if (emailMsgHolder.getModifiedMessageHolder() != null) {
			emailMsgHolder.setRawEmail(emailMsgHolder.getModifiedMessageHolder());
		}
		
		String header = scoreString + emailMsgHolder.getMessageHeader();
		header = VelroniaMail.removeSMRecipientHeader(header);
		emailMsgHolder.alterMessageHeader(header);
	}

	
	static void writeLineToStream(String line, OutputStream os, int logConversationId) throws IOException	{
		
		if (logConversationId > 0 && LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			sb.append(TGlob.padStringR(String.valueOf(logConversationId), 10, ' '));
			sb.append("] S <-- ").append(line);
			LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", sb.toString());
		}
		
		line += "\r\n";
		os.write(line.getBytes());
		os.flush();
	}
	
	public void startWorking() {
	
		WorkerRunnable workerRunnable = new WorkerRunnable(this);
		Thread thread = new Thread(workerRunnable);
		thread.start();
	}
	public void startWorkingOld() {
		
		WorkerTask workerTask = new WorkerTask(this);
		ThreadPool pool = ThreadPool.getInstance();
		if (pool == null) {
			LoggingFW.log(Level.ERROR_INT, this, "No more threads available in the Thread Pool");
			return;
		}

		CustomThread thread = (CustomThread) pool.getObject();
		if (thread == null) {
			LoggingFW.log(Level.ERROR_INT, this, "No more threads available in the Thread Pool");
			return;
		}
		thread.setParent(workerTask);
		thread.setMessage(null);
		thread.interrupt();
	}

	// Relays one client connection to the real SMTP server; each message is checked
	// by the validator before it is forwarded.
	void mainLoop() {
		ArrayList rcpt = new ArrayList(20);
		String mailFrom = null;
		boolean authenticated = false;
		boolean authPending = false;
		boolean quitReceived = false;
		connectionState = CS_CONNECTED;
		InputStream clientIn;
		DataOutputStream clientOut;
		try {
			clientSocket.setSoTimeout(300000);
			clientIn = clientSocket.getInputStream();
			clientOut = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream(), 1500));
		} catch (IOException ioex) {
			closeSocket();
			return;
		}
		Socket serverSocket = null;
		BufferedReader serverIn;
		BufferedOutputStream serverOut;
		try {
			serverSocket = new Socket(clientAddress, serverPort);
			serverIn = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
			serverOut = new BufferedOutputStream(serverSocket.getOutputStream(), 1500);
			relayServerResponse(null, serverIn, clientOut, -1, false, true, null);
		} catch (IOException ioex) {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e3) {
				}
			}
			try {
				clientOut.writeBytes("421 " + serverName + ". Proxy SMTP Service temporary unavailable.\r\n");
				clientOut.close();
			} catch (IOException e2) {
				return;
			} finally {
				closeSocket();
			}
			return;
		}
		String hostAddress = clientSocket.getInetAddress().getHostAddress();
		StringBuffer response = new StringBuffer(255);
		IntrusionDetector.getInstance().entering();
		int lastStage = 0;
		long startTime = System.currentTimeMillis();
		int lastScore = 999999;
		int lcid = SequenceGenerator.getInstance().nextNumber("XeamsLCID");
		if (LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
			LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", "[" + TGlob.padStringR(String.valueOf(lcid), 10, ' ')
					+ "] ************ New connection from: " + hostAddress);
		}
		int dataCount = 0;
		String pendingReply = null;
		try {
			String line;
			while ((line = readOneLine(clientIn, SmtpEncoding.CHARSET)) != null) {
				response.setLength(0);
				LoggingFW.log(Level.DEBUG_INT, this, "CLIENT -->: " + line);
				if (LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
					LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", "[" + TGlob.padStringR(String.valueOf(lcid), 10, ' ')
							+ "] C --> " + line);
				}
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens()) {
					writeLineToStream("500 Syntax error - No command entered.", clientOut, lcid);
					continue;
				}
				String command = st.nextToken().toUpperCase();
				if (command.toLowerCase().startsWith("rcpt")) {
					String rcptAddress = extractAddress(line);
					if (!authenticated && GreyListManager.getInstance().check(hostAddress, mailFrom, rcptAddress, true) == GreyListManager.PUT_ON_HOLD) {
						writeLineToStream("450 4.2.0 <" + rcptAddress
								+ ">. Recipient address rejected: Greylisted. see http://greylisting-help.example/greylisting.htm for details.",
								clientOut, lcid);
						continue;
					}
					if (!TrustedGateways.getInstance().isTrustedGateway(hostAddress)
							&& DictionaryAttackAlerter.getInstance().isBlocked(hostAddress, rcptAddress)) {
						rcpt.clear();
						writeLineToStream("550 5.1.1 No such user here - code 420.", clientOut, lcid);
						continue;
					}
					connectionState = CS_RCPT;
					lastStage = 3;
					rcpt.add(rcptAddress);
				}
				if (command.toLowerCase().startsWith("auth")) {
					lastStage = 7;
					authPending = true;
				}
				if (command.toLowerCase().equals("rset")) {
					connectionState = CS_RSET;
					rcpt.clear();
				}
				if (line.toLowerCase().startsWith("mail from")) {
					connectionState = CS_MAILFROM;
					if (ProxyCmdProcessor.processMail(line, response)) {
						lastStage = 4;
						writeLineToStream(response.toString(), clientOut, lcid);
						continue;
					}
					String sizeValue = RegexUtil.extractGroup(line, "size[\\s]*=[\\s]*(([\\d]*))", 1, 2);
					long messageSize;
					try {
						messageSize = Long.parseLong(sizeValue);
					} catch (NumberFormatException nfe) {
						messageSize = -1;
					}
					int maxEmailSize = AppConfig.getInstance().getMaxEmailSize();
					if (messageSize > 0 && messageSize > maxEmailSize) {
						String synaManPlug = AppConfig.getInstance().getSynaManPlug();
						LoggingFW.log(Level.ERROR_INT, "LargeEmail", "Someone tried sending a large email and was denied. Message size: "
								+ TGlob.formatFileSize(messageSize) + ". " + line);
						writeLineToStream("552 Requested mail action aborted: exceeded storage allocation. " + synaManPlug,
								clientOut, lcid);
						continue;
					}
					lastStage = 2;
					mailFrom = extractAddress(line);
				}
				if (command.equals("QUIT")) {
					connectionState = CS_QUIT;
					writeLineToStream("QUIT", serverOut, -1);
					serverOut.close();
					writeLineToStream("221 " + serverName + ". SMTP Proxy connection successfully closed.", clientOut, lcid);
					closeSocket();
					try {
						LoggingFW.log(Level.DEBUG_INT, this, "Closing socking to actual server.");
						serverSocket.close();
					} catch (Exception ex) {
					}
					IntrusionDetector.getInstance().leaving(lastStage, hostAddress);
					quitReceived = true;
					break;
				}
				if (command.equals("HELO") || command.equals("EHLO")) {
					connectionState = CS_HELLO;
					helloCommand = line;
					lastStage = 1;
					writeLineToStream(command + " " + serverName, serverOut, -1);
					relayServerResponse(null, serverIn, clientOut, lcid, true, false, null);
					continue;
				}
				if (ProxyCmdProcessor.process(command, response)) {
					lastStage = 4;
					writeLineToStream(response.toString(), clientOut, lcid);
					continue;
				}
				if (command.equals("DATA")) {
					int dataLcid = lcid;
					if (++dataCount > 1) {
						dataLcid = SequenceGenerator.getInstance().nextNumber("XeamsLCID");
					}
					connectionState = CS_DATA;
					if (rcpt.size() == 0) {
						writeLineToStream("503 Send RCPT TO before DATA command", clientOut, lcid);
						continue;
					}
					lastStage = 4;
					String dataReply = "354 Enter mail, end with \".\" on a line by itself";
					clientOut.writeBytes(dataReply);
					clientOut.writeBytes("\r\n");
					clientOut.flush();
					if (dataReply.length() > 3 && (dataReply.charAt(0) == '4' || dataReply.charAt(0) == '5')) {
						continue;
					}
					StringBuffer progress = new StringBuffer(10);
					long dataStartTime = System.currentTimeMillis();
					DataProgressMonitor monitor = new DataProgressMonitor(this, serverSocket, progress, serverOut,
							serverIn, clientOut, dataStartTime, dataLcid);
					ThreadPool pool = ThreadPool.getInstance();
					if (pool == null) {
						LoggingFW.log(Level.ERROR_INT, this, "No more threads available in the Thread Pool");
					}
					CustomThread thread = pool == null ? null : (CustomThread) pool.getObject();
					if (thread == null) {
						LoggingFW.log(Level.ERROR_INT, this, "No more threads available in the Thread Pool");
					} else {
						thread.setParent(monitor);
						thread.setMessage(null);
						thread.interrupt();
					}
					byte[] data = readData(clientIn);
					if (data == null || data.length == 0) {
						throw new IOException("Blank DATA or connection was terminated before entire DATA was sent.");
					}
					if (LoggingFW.isDebugEnabled("SmtpProxyWorker")) {
						new File("/temp").mkdirs();
						TGlob.saveBytesToFile(new File("/temp/MyTest1.eml"), data);
					}
					EmailMsgHolder holder = new EmailMsgHolder(data);
					holder.fixSubjectIfNecessary(holder.getMessageHeader());
					String messageHeader = holder.getMessageHeader();
					boolean nullSender = mailFrom == null || mailFrom.trim().length() == 0;
					String destinationServer = null;
					try {
						boolean useDestinationHeader = System.getProperty("use.destination.server.header", "true")
								.equals("true");
						if (!authenticated && useDestinationHeader) {
							destinationServer = clientAddress.getHostAddress();
							if (serverPort != 25) {
								destinationServer = destinationServer + ":" + serverPort;
							}
						}
					} catch (Throwable th) {
						LoggingFW.log(Level.ERROR_INT, this, "Unable to get host name for the target server. " + th.getMessage());
					}
					String header = generateReceivedHeader(rcpt, clientSocket.getInetAddress().getHostAddress(), mailFrom,
							destinationServer, authenticated, nullSender) + messageHeader;
					String senderIp = hostAddress;
					try {
						if (TrustedGateways.getInstance().isTrustedGateway(hostAddress)) {
							String originalIp = TrustedGateways.getInstance().findOriginalSenderIp(header);
							if (originalIp != null) {
								senderIp = originalIp;
							}
						}
					} catch (InvalidInputException iie) {
						LoggingFW.log(Level.DEBUG_INT, this, "Client IP is not valid. " + iie.getMessage(), iie);
					}
					String newHeader = "X-LCID: " + lcid + "\r\n" + header;
					if (!senderIp.equals(hostAddress)) {
						newHeader = "X-SM_GatewayIP: " + hostAddress + "\r\n" + newHeader;
					}
					holder.alterMessageHeader(newHeader);
					progress.append("12");
					holder.setMessageSource(MessageSource.MS_PROXY_SERVER);
					holder.setRecipients(rcpt);
					holder.setSaveMetrics(true);
					holder.setSenderIP(senderIp);
					holder.setUserAuthenticated(authenticated);
					holder.setSenderEmail(mailFrom);
					holder.setLcid(dataLcid);
					holder.setHelloCommand(helloCommand);
					StringBuffer validatorReply = new StringBuffer(64);
					boolean dontRelay;
					if (validator == null) {
						dontRelay = false;
					} else {
						boolean smtpProxyIsAsync = AppConfig.getInstance().isSmtpProxyIsAsync();
						if (smtpProxyIsAsync && !holder.isUserAuthenticated()) {
							LoggingFW.log(Level.DEBUG_INT, this, "Handling a proxy message asynchronously");
							EmailMsgHolder copy = holder.createCopy(true);
							AsyncMessageHandler asyncHandler = new AsyncMessageHandler(this, copy);
							new Thread(asyncHandler).start();
							validatorReply.append("250 2.0.0 Message queued for async delivery");
							dontRelay = true;
						} else {
							dontRelay = validator.isSpam(holder, validatorReply);
						}
					}
					if (LoggingFW.isDebugEnabled("SmtpProxyWorker")) {
						TGlob.saveBytesToFile(new File("/temp/MyTest2.eml"), holder.getRawEmail());
					}
					progress.append("34");
					byte[] bytesToSend = null;
					File emlFile = null;
					if (dontRelay) {
						bytesToSend = "RSET\r\n".getBytes();
						if (validatorReply.length() > 0) {
							pendingReply = validatorReply.toString();
						}
					} else {
						LoggingFW.log(Level.DEBUG_INT, this, "Sending " + line);
						writeLineToStream(line, serverOut, -1);
						String serverLine = serverIn.readLine();
						if (serverLine == null) {
							throw new EOFException();
						}
						LoggingFW.log(Level.DEBUG_INT, this, "Line reader after DATA " + serverLine);
						if (serverLine.length() > 3 && (serverLine.charAt(0) == '4' || serverLine.charAt(0) == '5')) {
							LoggingFW.log(Level.WARN_INT, this,
									"Actual SMTP Server returned error in response to a DATA command. lcid = " + lcid
											+ ". Line is " + serverLine);
							if (thread != null) {
								thread.interrupt();
								thread.setParent(null);
							}
							writeLineToStream(serverLine, clientOut, lcid);
							continue;
						}
						addScoreHeaders(holder, false);
						emlFile = File.createTempFile("eml", null);
						if (!saveDotTerminatedFile(holder, emlFile)) {
							int length = holder.getRawEmail().length;
							bytesToSend = new byte[length + 5];
							System.arraycopy(holder.getRawEmail(), 0, bytesToSend, 0, length);
							bytesToSend[length] = '\r';
							bytesToSend[length + 1] = '\n';
							bytesToSend[length + 2] = '.';
							bytesToSend[length + 3] = '\r';
							bytesToSend[length + 4] = '\n';
							emlFile.delete();
							emlFile = null;
						}
						String recipients = joinRecipients(rcpt);
						if (LoggingFW.isDebugEnabled("SMTP_PROXY_AUDIT_TRAIL")) {
							String subject = "";
							String auditHeader = holder.getMessageHeader();
							if (auditHeader != null) {
								subject = HeaderUtil.getHeaderValue("subject", auditHeader);
							}
							LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_AUDIT_TRAIL", "[" + TGlob.padStringR(String.valueOf(lcid), 10, ' ')
									+ "] " + hostAddress + ", [To: " + recipients + "], From: " + mailFrom + ","
									+ holder.getRawEmail().length + "," + subject);
						}
					}
					progress.append("56");
					if (thread != null) {
						thread.interrupt();
						thread.setParent(null);
					}
					if (emlFile != null) {
						TGlob.writeFileToOutputStream(emlFile, serverOut);
						emlFile.delete();
					} else {
						serverOut.write(bytesToSend);
					}
					serverOut.flush();
					LoggingFW.log(Level.DEBUG_INT, this, "Sending to client: " + pendingReply);
					relayServerResponse(pendingReply, serverIn, clientOut, lcid, false, false, rcpt);
					pendingReply = null;
					lastScore = holder.getFinalScore();
					rcpt.clear();
					continue;
				}
				if (command.equals("VERB")) {
					writeLineToStream("500 Gatewaying of VERB command is not implemented.", clientOut, lcid);
					connectionState = CS_UNKNOWN;
					continue;
				}
				writeLineToStream(line, serverOut, -1);
				List previousRecipients = new ArrayList();
				previousRecipients.addAll(rcpt);
				lastServerReply = null;
				relayServerResponse(null, serverIn, clientOut, lcid, false, false, rcpt);
				if (authPending) {
					String authReply = lastServerReply == null ? "" : lastServerReply.trim();
					if (authReply.startsWith("235")) {
						authenticated = true;
						authPending = false;
					} else if (!authReply.startsWith("334")) {
						authPending = false;
					}
				}
				// Recipients rejected by the real server count towards dictionary attack detection.
				if (!TrustedGateways.getInstance().isTrustedGateway(hostAddress) && !authenticated
						&& previousRecipients.size() > rcpt.size()) {
					DictionaryAttackAlerter.getInstance().addIP(hostAddress, previousRecipients.size() - rcpt.size());
				}
			}
		} catch (IOException ioex) {
			try {
				serverSocket.close();
			} catch (IOException e2) {
			}
			closeSocket();
			IntrusionDetector.getInstance().leaving(5, hostAddress);
			if (LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
				LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", "[" + TGlob.padStringR(String.valueOf(lcid), 10, ' ')
						+ "] ~~~~~~~~~~~~ Connection Terminated (" + (System.currentTimeMillis() - startTime) + ":"
						+ lastScore + ") " + ioex.getMessage());
			}
			return;
		} catch (Exception ex) {
			try {
				serverSocket.close();
			} catch (IOException e2) {
			}
			closeSocket();
			IntrusionDetector.getInstance().leaving(6, hostAddress);
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
			if (LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
				LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", "[" + TGlob.padStringR(String.valueOf(lcid), 10, ' ')
						+ "] ~~~~~~~~~~~~ Connection Terminated (" + (System.currentTimeMillis() - startTime) + ":"
						+ lastScore + ") " + ex.getMessage());
			}
			return;
		}
		if (!quitReceived) {
			IntrusionDetector.getInstance().leaving(lastStage, hostAddress);
		}
		if (LoggingFW.isDebugEnabled("SMTP_PROXY_CONVERSATION")) {
			LoggingFW.log(Level.DEBUG_INT, "SMTP_PROXY_CONVERSATION", "[" + TGlob.padStringR(String.valueOf(lcid), 10, ' ')
					+ "] ~~~~~~~~~~~~ Connection Terminated (" + (System.currentTimeMillis() - startTime) + ":"
					+ lastScore + ")");
		}
	}
}
