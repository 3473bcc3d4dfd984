package com.velronia.xeams;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.net.SmtpTalk;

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

		// The first two sessions, at once, give each message its LCID: the proxy's and the staging
		// server's copies of each are four files of their own
		File folder = new File("GoodEmails", TGlob.calculateDateString());
		long start = System.currentTimeMillis() / 1000 * 1000;
		CyclicBarrier together = new CyclicBarrier(2);
		List<Thread> clients = new ArrayList<Thread>();
		for (int i = 0; i < 2; i++) {
			// Messages of their own, that no earlier run made bulk
			String text = "Note " + start + "-" + i;
			clients.add(new Thread(() -> {
				try {
					together.await();
					SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
					c.send("EHLO client.test");
					c.send("MAIL FROM:<a@sender.test>");
					c.send("RCPT TO:<b@example.com>");
					c.send("DATA");
					c.send("Subject: " + text + "\r\n\r\n" + text + "\r\n.");
				} catch (Exception e) {
				}
			}));
		}
		clients.forEach(Thread::start);
		Set<String> lcids = new HashSet<String>();
		for (int i = 0; i < 150 && lcids.size() < 4; i++) {
			Thread.sleep(200);
			lcids.clear();
			File[] files = folder.listFiles();
			for (int f = 0; files != null && f < files.length; f++) {
				if (files[f].getName().endsWith(".eml") && files[f].lastModified() >= start) {
					lcids.add(files[f].getName().replaceAll(".*_", ""));
				}
			}
		}
		assertEquals(4, lcids.size());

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
