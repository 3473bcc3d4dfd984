package com.velronia.xeams.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A client's side of an SMTP conversation with the proxy, from a given loopback address.
 */
public class SmtpTalk {

	public final Socket socket;
	private final BufferedReader in;
	/** The first reply line the proxy sent */
	public final String greeting;

	public SmtpTalk(String fromAddress, int port) throws IOException {
		socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(fromAddress), 0);
		socket.setSoTimeout(30000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		greeting = reply();
	}

	/**
	 * Sends a line and returns the last line of the reply (earlier lines of a multi-line reply are
	 * skipped); null when the proxy closed the connection.
	 */
	public String send(String line) throws IOException {
		socket.getOutputStream().write((line + "\r\n").getBytes("ISO-8859-1"));
		return reply();
	}

	public String reply() throws IOException {
		String line;
		while ((line = in.readLine()) != null && line.length() > 3 && line.charAt(3) == '-') {
		}
		return line;
	}

	/** Sends a message in one transaction and returns the reply to its end */
	public String mail(String from, String to, String message) throws IOException {
		send("MAIL FROM:<" + from + ">");
		send("RCPT TO:<" + to + ">");
		send("DATA");
		return send(message + "\r\n.");
	}

	public void close() throws IOException {
		socket.close();
	}
}
