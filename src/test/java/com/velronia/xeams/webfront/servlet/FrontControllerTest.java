package com.velronia.xeams.webfront.servlet;

import static org.junit.Assert.*;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.applet.AppletMonitorHandler;
import com.velronia.xeams.net.SmtpTalk;
import com.velronia.xeams.rulesengine.EmailStatusListener;
import com.velronia.xeams.rulesengine.EngineMonitor;
import com.velronia.xeams.rulesengine.REProfileManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FrontController in the web container that ServerStarter starts: the Live Monitor's feed
 * and the cluster's alive check. Messages go to the staging server (example.com is its domain),
 * from 127.0.0.7, an address that other tests' searches of stored messages do not count.
 */
public class FrontControllerTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		server.start();
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
	}

	private static String get(String path) throws Exception {
		return TGlob.fetchUrl("http://127.0.0.1:" + server.port("webServerPort") + path).trim();
	}

	private static void send(SmtpTalk c, String subject) throws IOException {
		assertTrue(c.mail("alice@sender.test", "bob@example.com", "From: alice@sender.test\r\nSubject: " + subject + "\r\n\r\nclick here").startsWith("250"));
	}

	/** The next object the server sends to the applet's port, read as the applet reads it */
	private static EngineMonitor read(ServerSocket applet) throws IOException {
		EngineMonitor[] got = new EngineMonitor[1];
		new AppletMonitorHandler(applet.accept(), m -> got[0] = m).run();
		return got[0];
	}

	@Test
	public void monitorGetsEachCheckedMessageUntilItStops() throws Exception {
		ServerSocket applet = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		applet.setSoTimeout(30000);
		assertEquals("OK", get("/FrontController?operation=startMonitor&port=" + applet.getLocalPort()));

		SmtpTalk c = new SmtpTalk("127.0.0.7", server.port("smtpPort"));
		c.send("HELO client.test");
		send(c, "first note");
		EngineMonitor first = read(applet);
		assertTrue(first.getSubject(), first.getSubject().startsWith("first note"));
		assertTrue(first.getSpamReason(), first.getSpamReason().contains("click here"));
		send(c, "second note");
		EngineMonitor second = read(applet);
		assertTrue(second.getSubject().startsWith("second note"));
		assertEquals(first.getTotalGood() + first.getTotalPossibleSpam() + first.getTotalSpam() + 1,
				second.getTotalGood() + second.getTotalPossibleSpam() + second.getTotalSpam());

		// After stopMonitor nothing more is sent to the host
		assertEquals("OK", get("/FrontController?operation=stopMonitor"));
		send(c, "third note");
		applet.setSoTimeout(3000);
		try {
			applet.accept();
			fail("sent after stopMonitor");
		} catch (SocketTimeoutException expected) {
		}
		c.close();
		applet.close();

		// Without a port the applet gets an answer other than OK, which it shows
		assertTrue(get("/FrontController?operation=startMonitor").startsWith("Error: "));
	}

	@Test
	public void aliveCheckAnswersAsTheSlaveLooksForIt() throws Exception {
		assertTrue(get("/IsAlive.jsp").indexOf("Server is alive") > 0);
	}

	@Test
	public void listenerWhosePeerIsGoneIsDroppedAfterItsFailures() throws Exception {
		int gone = TestServer.freePort();
		assertEquals("OK", get("/FrontController?operation=startMonitor&port=" + gone));
		EmailStatusListener listener = listener("127.0.0.1:" + gone);

		SmtpTalk c = new SmtpTalk("127.0.0.7", server.port("smtpPort"));
		c.send("HELO client.test");
		for (int i = 0; i < 15; i++) {
			send(c, "unseen " + i);
		}
		waitForFailures(listener, 15);
		assertSame(listener, listener("127.0.0.1:" + gone));
		// The profile drops it after more than 15 failures
		send(c, "unseen 15");
		send(c, "unseen 16");
		c.close();
		// Messages are checked on threads of their own, so the last two may both fail before it goes
		for (int i = 0; i < 300 && listener("127.0.0.1:" + gone) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(listener("127.0.0.1:" + gone));
		assertTrue(listener.getFailureCount() > 15);
	}

	/** The staging server checks a message after it answers, so its failures come a little later */
	private static void waitForFailures(EmailStatusListener listener, int count) throws InterruptedException {
		for (int i = 0; i < 300 && listener.getFailureCount() < count; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertEquals(count, listener.getFailureCount());
	}

	/** The listener of profile 1 for a host and port, or null */
	private static EmailStatusListener listener(String name) {
		for (Iterator it = REProfileManager.getInstance().getProfile(1).getStatusListeners(); it.hasNext();) {
			EmailStatusListener l = (EmailStatusListener) it.next();
			if (l.toString().equals(name)) {
				return l;
			}
		}
		return null;
	}
}
