package com.velronia.xeams.net;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import org.junit.Test;

/**
 * Greylisting on the SMTP proxy: a sender and recipient pair from an IP is held until it comes
 * again after the wait (the grey.listing.waittime property, in minutes).
 */
public class SmtpProxyGreylistingTest {

	@Test
	public void holdsNewSendersUntilTheyRetryTheSamePairAfterTheWait() throws Exception {
		TestServer server = new TestServer();
		SmtpSink sink = new SmtpSink("127.0.0.1", server.port("targetSmtpPort"));
		server.settings.put("stagingServerEnabled", "false");
		server.settings.put("greyListingEnabledForProxy", "true");
		server.start();
		try {
			SmtpTalk c = new SmtpTalk("127.0.0.5", server.port("proxyPort"));
			c.send("HELO client.test");
			c.send("MAIL FROM:<alice@sender.test>");
			System.setProperty("grey.listing.waittime", "5");
			assertTrue(c.send("RCPT TO:<bob@example.com>").startsWith("450 4.2.0 <bob@example.com>. Recipient address rejected: Greylisted."));
			assertTrue(c.send("RCPT TO:<bob@example.com>").startsWith("450 "));

			System.setProperty("grey.listing.waittime", "0");
			Thread.sleep(5);
			// Another pair from the held IP stays held; the first pair passes and lets the IP through
			assertTrue(c.send("RCPT TO:<carol@example.com>").startsWith("450 "));
			assertEquals("250 OK", c.send("RCPT TO:<bob@example.com>"));
			assertEquals("250 OK", c.send("RCPT TO:<carol@example.com>"));
			c.close();

			// Senders of the excluded domains and the null sender are not held
			SmtpTalk other = new SmtpTalk("127.0.0.6", server.port("proxyPort"));
			other.send("HELO client.test");
			other.send("MAIL FROM:<alice@gmail.com>");
			assertEquals("250 OK", other.send("RCPT TO:<bob@example.com>"));
			other.send("RSET");
			other.send("MAIL FROM:<>");
			assertEquals("250 OK", other.send("RCPT TO:<bob@example.com>"));
			other.close();
			assertEquals(4, sink.commands.stream().filter(l -> l.startsWith("RCPT")).count());
		} finally {
			ServerStarter.shutdown();
			sink.close();
		}
	}
}
