package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.smtp.SmtpEncoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the mail servers (MX records) of a domain and reads the greeting each of them sends
 * when connected to on the SMTP port.
 */
public class EmailValidator {

	private static final int SMTP_PORT = 25;

	/** Connect and read timeout in milliseconds */
	private static final int TIMEOUT = 30000;

	/** Told of the text sent to and received from the servers. May be null. */
	private EmailValidationViewer viewer;

	/**
	 * What a mail server answered when connected to.
	 */
	public static class SMTPServerInfo {
		public String ipAddress;
		public String greeting;
	}

	/**
	 * @param viewer optional callback for the raw text exchanged with the servers, or null
	 */
	public EmailValidator(EmailValidationViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Connects to every mail server of the domain in MX order and reads its greeting, then
	 * sends QUIT. If a server cannot be reached or read, its greeting is the error message.
	 *
	 * @param dnsServer DNS server for the lookups; "" for the default.dns.server setting, or else
	 *            the DNS servers of this machine
	 * @param domain the domain whose mail servers are probed
	 * @return a list of SMTPServerInfo, one per mail server IP address
	 */
	public List getSMTPServerInfo(String dnsServer, String domain) {
		List mxRecords = DNSLookup.getAllIpFromMXRecord(dnsServer, domain);
		List list = new ArrayList(mxRecords.size());
		for (int i = 0; i < mxRecords.size(); i++) {
			SMTPServerInfo info = new SMTPServerInfo();
			info.ipAddress = ((MXRecord) mxRecords.get(i)).getIp();
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(info.ipAddress, SMTP_PORT), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), SmtpEncoding.CHARSET));
				info.greeting = readReply(in);
				if (viewer != null) {
					viewer.receivedFromServer(info.greeting);
				}
				OutputStream out = socket.getOutputStream();
				out.write("QUIT\r\n".getBytes(SmtpEncoding.CHARSET));
				out.flush();
				if (viewer != null) {
					viewer.sentToServer("QUIT");
				}
			} catch (IOException e) {
				LoggingFW.log(Level.WARN_INT, this, "Unable to read the greeting of " + info.ipAddress + " (" + domain + "). " + e.getMessage());
				info.greeting = e.getMessage();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					LoggingFW.log(Level.DEBUG_INT, this, "Unable to close connection to " + info.ipAddress + ". " + e.getMessage());
				}
			}
			list.add(info);
		}
		return list;
	}

	/**
	 * Reads a reply with its continuation lines ("220-...") joined by a space
	 */
	private String readReply(BufferedReader in) throws IOException {
		StringBuffer sb = new StringBuffer();
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("Connection closed by the server");
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(line);
		} while (line.length() > 3 && line.charAt(3) == '-');
		return sb.toString();
	}
}
