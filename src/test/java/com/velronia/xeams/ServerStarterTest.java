package com.velronia.xeams;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Test;

public class ServerStarterTest {

	private static String greeting(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(20000);
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		} finally {
			s.close();
		}
	}

	@Test
	public void startsTheEnabledListenersAndStopsThem() throws Exception {
		TestServer server = new TestServer();
		server.start();

		assertTrue(greeting(server.port("smtpPort")).startsWith("220"));
		assertTrue(greeting(server.port("proxyPort")).startsWith("220"));
		assertTrue(greeting(server.port("pop3Port")).startsWith("+OK"));
		assertTrue(greeting(server.port("imapPort")).startsWith("* OK"));
		new Socket("127.0.0.1", server.port("connectorServerPort")).close();

		ServerStarter.shutdown();
		for (String listener : new String[] { "smtpPort", "proxyPort", "pop3Port", "imapPort", "connectorServerPort" }) {
			try {
				new Socket("127.0.0.1", server.port(listener)).close();
				fail(listener + " still accepts connections");
			} catch (IOException expected) {
			}
		}
	}
}
