package com.velronia.xeams.stagingserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Base64;

/**
 * A client's side of an SMTP conversation with the staging server, from a given loopback address.
 */
public class SmtpSession {

	private final Socket socket;
	private final BufferedReader in;

	public SmtpSession(String fromAddress, int port) throws IOException {
		socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(fromAddress), 0);
		// the staging server waits 10 s before it accepts its first connection
		socket.setSoTimeout(40000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		reply();
		send("EHLO client.test");
	}

	/** Sends a line and returns the last line of the reply */
	public String send(String line) throws IOException {
		socket.getOutputStream().write((line + "\r\n").getBytes("ISO-8859-1"));
		return reply();
	}

	private String reply() throws IOException {
		String line;
		while ((line = in.readLine()) != null && line.length() > 3 && line.charAt(3) == '-') {
		}
		return line;
	}

	/** AUTH LOGIN; returns the reply to the password */
	public String login(String user, String password) throws IOException {
		send("AUTH LOGIN");
		send(Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		return send(Base64.getEncoder().encodeToString(password.getBytes("UTF-8")));
	}

	/** Sends a message in one transaction and returns the reply to its end */
	public String mail(String from, String to, String subject) throws IOException {
		send("MAIL FROM:<" + from + ">");
		send("RCPT TO:<" + to + ">");
		send("DATA");
		return send("From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\nHello.\r\n.");
	}

	public void close() throws IOException {
		send("QUIT");
		socket.close();
	}
}
