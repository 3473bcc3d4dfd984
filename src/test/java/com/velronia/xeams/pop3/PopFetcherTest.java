package com.velronia.xeams.pop3;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.stagingserver.StagingTests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The POP fetcher as ServerStarter starts it, reading a POP3 account on a POP3 server in the test
 * and handing the message on to the staging server for alice.
 */
public class PopFetcherTest {

	private static final String MESSAGE = "From: bob@remote.test\r\nTo: jane@pop.test\r\nSubject: Fetched by POP\r\n\r\nHello.\r\n";

	/** The commands the POP3 server received */
	private static final List<String> commands = new CopyOnWriteArrayList<String>();
	private static ServerSocket pop;

	/** A POP3 server with one message in the account jane / pop-secret */
	private static void servePop() {
		while (!pop.isClosed()) {
			try (Socket s = pop.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				OutputStream out = s.getOutputStream();
				out.write("+OK POP3 ready\r\n".getBytes());
				for (String line; (line = in.readLine()) != null;) {
					commands.add(line);
					String[] c = line.split(" ");
					String reply = "+OK";
					if (c[0].equals("CAPA") || c[0].equals("PASS") && !line.equals("PASS pop-secret")) {
						reply = "-ERR";
					} else if (c[0].equals("STAT") || c[0].equals("LIST") && c.length > 1) {
						reply = "+OK 1 " + MESSAGE.length();
					} else if (c[0].equals("LIST")) {
						reply = "+OK\r\n1 " + MESSAGE.length() + "\r\n.";
					} else if (c[0].equals("UIDL")) {
						reply = c.length > 1 ? "+OK 1 m1" : "+OK\r\n1 m1\r\n.";
					} else if (c[0].equals("RETR") || c[0].equals("TOP")) {
						reply = "+OK\r\n" + (c[0].equals("TOP") ? MESSAGE.substring(0, MESSAGE.indexOf("\r\n\r\n") + 4) : MESSAGE) + ".";
					}
					out.write((reply + "\r\n").getBytes());
					if (c[0].equals("QUIT")) {
						break;
					}
				}
			} catch (IOException closed) {
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		pop = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(PopFetcherTest::servePop);
		t.setDaemon(true);
		t.start();
		TestServer server = new TestServer();
		server.settings.put("popFetchEnabled", "true");
		server.settings.put("popFetchers", "<popFetcher><popFetchPopServer>127.0.0.1:" + pop.getLocalPort() + "</popFetchPopServer>"
				+ "<popFetchUser>jane</popFetchUser><popFetchPwd>pop-secret</popFetchPwd>"
				+ "<popFetchRecipient>" + StagingTests.USER + "</popFetchRecipient></popFetcher>");
		StagingTests.layOut(server);
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws IOException {
		StagingTests.stop();
		pop.close();
	}

	@Test
	public void fetchesAMessageHandsItOnAndDeletesItFromTheAccount() throws Exception {
		assertTrue(StagingTests.waitFor(60, () -> StagingTests.folder("Inbox").size() == 1));
		assertTrue(StagingTests.waitFor(10, () -> commands.contains("DELE 1")));
	}
}
