package com.velronia.commons.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;

import com.velronia.xeams.TestServer;

/**
 * SimpleTcpServer's command listens on the port given and prints each line a client sends.
 */
public class SimpleTcpServerTest {

	@Test
	public void printsTheLinesAClientSends() throws Exception {
		final int port = TestServer.freePort();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		Thread server = new Thread(() -> SimpleTcpServer.main(new String[] { "" + port }));
		server.setDaemon(true);
		server.start();

		for (String text : new String[] { "hello from a client\r\nsecond line\n", "next client\n" }) {
			Socket s = null;
			for (int i = 0; s == null; i++) {
				try {
					s = new Socket("127.0.0.1", port);
				} catch (java.net.ConnectException e) {
					assertTrue("the server does not listen", i < 100);
					Thread.sleep(50);
				}
			}
			OutputStream o = s.getOutputStream();
			o.write(text.getBytes());
			s.close();
		}
		String expected = "hello from a client" + System.lineSeparator() + "second line" + System.lineSeparator() + "next client"
				+ System.lineSeparator();
		for (int i = 0; i < 100 && !out.toString().equals(expected); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, out.toString());
	}
}
