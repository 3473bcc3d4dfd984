package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.MXRecord;
import com.velronia.xeams.stagingserver.StagingServerConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Plain SMTP client: connects to a server, greets it with EHLO or HELO and sends an email to one
 * recipient (MAIL FROM, RCPT TO, DATA). A failed delivery throws JavaMailWrapperSendException with
 * severity 1 when the server rejected the email for good (5xx reply) and 2 when a later attempt may
 * succeed, along with the SMTP reply code.
 */
public class SmtpClient {

	private Socket socket;
	private BufferedReader in;
	private OutputStream out;
	private int soTimeout = 60000;
	private String lastResponse;
	private String ehloResponse;

	/**
	 * @param timeout connect and read timeout in milliseconds for connections opened after this call
	 */
	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	/**
	 * Opens the connection and reads the greeting of the server.
	 */
	public void connect(String host, int port) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), soTimeout);
		socket = s;
		socket.setSoTimeout(soTimeout);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), SmtpEncoding.CHARSET));
		out = new BufferedOutputStream(socket.getOutputStream());
		readResponse();
	}

	/**
	 * Sends EHLO; the reply is kept for getEhloResponse.
	 * @return true if the server accepted it
	 */
	public boolean sendEhlo() throws IOException {
		ehloResponse = command("EHLO " + InetAddress.getLocalHost().getHostName());
		return replyCode(ehloResponse) == 250;
	}

	/**
	 * @return true if the server accepted HELO
	 */
	public boolean sendHelo() throws IOException {
		return replyCode(command("HELO " + InetAddress.getLocalHost().getHostName())) == 250;
	}

	/** Reply to the last EHLO, all lines */
	public String getEhloResponse() {
		return ehloResponse;
	}

	/** Last reply of the server, all lines */
	public String getLastResponse() {
		return lastResponse;
	}

	/**
	 * Sends QUIT and closes the connection. Does nothing when no connection is open.
	 */
	public void disconnect() {
		if (socket == null) {
			return;
		}
		try {
			command("QUIT");
		} catch (IOException e) {
			// the connection is closed below anyway
		}
		try {
			socket.close();
		} catch (IOException e) {
			LoggingFW.log(Level.DEBUG_INT, this, "Unable to close SMTP connection. " + e.getMessage());
		}
		socket = null;
	}

	/**
	 * Delivers the email to the mail servers (MX records) of the recipient's domain, in order of
	 * priority, until one accepts it or rejects it for good.
	 */
	@SneakyThrows
	public void send(EmailBodyBytes email, String recipient, String from) {
		sendToMx(email, recipient, from);
	}

	/**
	 * Delivers the email through the given server.
	 * @param server host name or IP, optionally followed by :port (default 25)
	 */
	@SneakyThrows
	public void sendVia(String server, EmailBodyBytes email, String recipient, String from) {
		deliver(server, email, recipient, from);
	}

	/**
	 * Delivers the email to the SMTP server of this machine: the staging server on its port.
	 */
	public void sendEmail(EmailBodyBytes email, String recipient, String from) throws VelroniaException {
		deliver("localhost:" + StagingServerConfig.getInstance().getSmtpPort(), email, recipient, from);
	}

	private void sendToMx(EmailBodyBytes email, String recipient, String from) throws JavaMailWrapperSendException {
		String domain = JavaMailWrapper.extractDomain(recipient);
		List mxRecords = DNSLookup.getAllIpFromMXRecord("", domain);
		if (mxRecords.size() == 0) {
			throw new JavaMailWrapperSendException(2, "No MX record found for " + domain);
		}
		for (int i = 0; i < mxRecords.size(); i++) {
			MXRecord mx = (MXRecord) mxRecords.get(i);
			try {
				deliver(mx.getIp(), email, recipient, from);
				return;
			} catch (JavaMailWrapperSendException e) {
				if (e.getSeverityLevel() == 1 || i == mxRecords.size() - 1) {
					throw e;
				}
				LoggingFW.log(Level.INFO_INT, this, "Unable to send email to " + recipient + " through " + mx.getIp()
						+ ", trying the next MX server. " + e.getMessage());
			}
		}
	}

	private void deliver(String server, EmailBodyBytes email, String recipient, String from) throws JavaMailWrapperSendException {
		String host = server;
		int port = 25;
		int pos = server.indexOf(':');
		if (pos > 0) {
			host = server.substring(0, pos);
			port = Integer.parseInt(server.substring(pos + 1).trim());
		}
		try {
			connect(host, port);
			check(lastResponse, 2, server);
			if (!sendEhlo() && !sendHelo()) {
				check(lastResponse, 2, server);
			}
			check(command("MAIL FROM:<" + from + ">"), 2, server);
			check(command("RCPT TO:<" + recipient + ">"), 2, server);
			check(command("DATA"), 3, server);
			email.getDotTerminateBytes(out);
			out.flush();
			check(readResponse(), 2, server);
		} catch (IOException e) {
			throw new JavaMailWrapperSendException(2, "Unable to send email to " + recipient + " through " + server + ". " + e.getMessage());
		} finally {
			disconnect();
		}
	}

	/** Throws when the reply is not of the expected class (2 for 2xx, 3 for 3xx) */
	private void check(String reply, int expected, String server) throws JavaMailWrapperSendException {
		int code = replyCode(reply);
		if (code / 100 != expected) {
			throw new JavaMailWrapperSendException(code >= 500 ? 1 : 2, code, "SMTP server " + server + " replied: " + reply);
		}
	}

	private String command(String line) throws IOException {
		out.write((line + "\r\n").getBytes(SmtpEncoding.CHARSET));
		out.flush();
		return readResponse();
	}

	/** Reads a reply, following its continuation lines ("250-...") */
	private String readResponse() throws IOException {
		StringBuffer sb = new StringBuffer();
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("Connection closed by the SMTP server");
			}
			if (sb.length() > 0) {
				sb.append("\r\n");
			}
			sb.append(line);
		} while (line.length() > 3 && line.charAt(3) == '-');
		lastResponse = sb.toString();
		return lastResponse;
	}

	private static int replyCode(String reply) {
		try {
			return Integer.parseInt(reply.substring(0, 3));
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			return 0;
		}
	}
}
