package com.velronia.xeams.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The target SMTP server of the proxy in the tests: listens on one port of a loopback address,
 * accepts every envelope and keeps the commands and messages it receives.
 */
public class SmtpSink {

	public final List<String> commands = new CopyOnWriteArrayList<String>();
	public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
	public final AtomicInteger connections = new AtomicInteger();
	private final ServerSocket server;

	public SmtpSink(String address, int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(address));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					connections.incrementAndGet();
					new Thread(() -> serve(s)).start();
				} catch (IOException closed) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = socket.getOutputStream();
			out.write("220 sink ready\r\n".getBytes());
			String line;
			while ((line = in.readLine()) != null) {
				commands.add(line);
				String verb = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
				if (verb.equals("DATA")) {
					out.write("354 go ahead\r\n".getBytes());
					StringBuilder msg = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						msg.append(line).append("\r\n");
					}
					messages.add(msg.toString());
					out.write("250 2.0.0 queued by sink\r\n".getBytes());
				} else if (verb.equals("QUIT")) {
					out.write("221 bye\r\n".getBytes());
					return;
				} else if (Arrays.asList("HELO", "EHLO", "MAIL", "RCPT", "RSET", "NOOP").contains(verb)) {
					out.write("250 OK\r\n".getBytes());
				} else {
					out.write("502 5.5.2 sink does not know it\r\n".getBytes());
				}
			}
		} catch (IOException e) {
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
