package com.velronia.xeams.net;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMTP proxy started by ServerStarter, relaying to two SMTP sinks on this machine (the
 * round-robin targets 127.0.0.1 and 127.0.0.2 on one port).
 */
public class SmtpProxyTest {

	private static TestServer server;
	private static SmtpSink sink1;
	private static SmtpSink sink2;
	private static int targetPort;

	/** Profile 1 with two subject rules: "viagra" makes spam, "winner" possible spam */
	private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n"
			+ "\t<profileId>1</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>0</domainWeight>\n"
			+ "\t<ipWeight>100</ipWeight>\n\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n"
			+ "\t<spfEnabled>false</spfEnabled>\n\t<subjectFilters>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>150</weight></subjectFilter>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>winner</searchFor><weight>70</weight></subjectFilter>\n"
			+ "\t</subjectFilters>\n</RulesProfile>\n";

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		targetPort = TestServer.freePort();
		sink1 = new SmtpSink("127.0.0.1", targetPort);
		sink2 = new SmtpSink("127.0.0.2", targetPort);
		server.settings.put("targetSmtpHost", "127.0.0.1,127.0.0.2");
		server.settings.put("targetSmtpPort", "" + targetPort);
		server.settings.put("stagingServerEnabled", "false");
		server.settings.put("sendSMTPErrorOnSpam", "true");
		server.layOut();
		Files.write(new File("config/Profile_1.xml").toPath(), PROFILE.getBytes("UTF-8"));
		Files.write(new File("config/AttackerIP.txt").toPath(), "# blocked\n127.0.0.3\n".getBytes());
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws IOException {
		ServerStarter.shutdown();
		new File("config/AttackerIP.txt").delete();
		sink1.close();
		sink2.close();
	}

	/** The message a sink received last; a sink has it before it answers the end of DATA */
	private static String nextMessage() {
		String msg = sink1.messages.poll();
		return msg != null ? msg : sink2.messages.poll();
	}

	/** True if an .eml file under folder holds text */
	private static boolean stored(String folder, String text) throws IOException {
		return Files.walk(new File(folder).toPath()).anyMatch(p -> {
			try {
				return p.toString().endsWith(".eml") && new String(Files.readAllBytes(p), "ISO-8859-1").contains(text);
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void relaysPlainMailWithScoreHeadersAndRefusesOrTagsTheRest() throws Exception {
		ReportCollector counts = ReportCollectorManager.getInstance().getCollector(1);
		int good = counts.getGoodCount(), possible = counts.getPossibleSpamCount(), spam = counts.getSpamCount();

		SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
		assertTrue(c.greeting, c.greeting.startsWith("220 sink ready"));
		assertTrue(c.send("EHLO client.test").startsWith("250"));

		assertEquals("250 2.0.0 queued by sink", c.mail("alice@sender.test", "bob@example.com",
				"From: alice@sender.test\r\nSubject: lunch on Friday\r\n\r\nSee you at noon."));
		String plain = nextMessage();
		assertTrue(plain, plain.startsWith("X-SMScore: 0\r\n"));
		assertTrue(plain, plain.contains("X-SM_EnvelopeFrom: alice@sender.test\r\n"));
		assertFalse(plain, plain.contains("X-SMRecipient"));
		assertTrue(plain, plain.contains("Subject: lunch on Friday\r\n\r\nSee you at noon."));

		// Possible spam is tagged as the profile's possible-spam action says, and relayed
		assertEquals("250 2.0.0 queued by sink", c.mail("alice@sender.test", "bob@example.com",
				"From: alice@sender.test\r\nSubject: you are a winner\r\n\r\nClaim it."));
		String tagged = nextMessage();
		assertTrue(tagged, tagged.startsWith("X-SMScore: 70\r\n"));
		assertTrue(tagged, tagged.contains("Subject: [PossibleSpam] you are a winner\r\n"));

		// Spam is quarantined and, with sendSMTPErrorOnSpam, refused; the target gets a RSET
		String refused = c.mail("alice@sender.test", "bob@example.com",
				"From: alice@sender.test\r\nSubject: cheap viagra\r\n\r\nBuy now.");
		assertTrue(refused, refused.startsWith("554 Your e-mail is considered spam"));
		assertTrue(c.send("QUIT").startsWith("221"));
		assertNull(nextMessage());

		assertEquals(good + 1, counts.getGoodCount());
		assertEquals(possible + 1, counts.getPossibleSpamCount());
		assertEquals(spam + 1, counts.getSpamCount());
		assertTrue(stored("GoodEmails", "Subject: lunch on Friday"));
		assertTrue(stored("PossibleSpams", "Subject: you are a winner"));
		assertTrue(stored("SpamEmails", "Subject: cheap viagra"));
	}

	@Test
	public void refusesAMessageTooBigToHandleAndReadsTheNextCommandAfterIt() throws Exception {
		int maxEmailSize = AppConfig.getInstance().getMaxEmailSize();
		AppConfig.getInstance().setMaxEmailSize(100);
		try {
			SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
			assertTrue(c.send("EHLO client.test").startsWith("250"));
			StringBuilder body = new StringBuilder("Subject: the long report\r\n\r\n");
			for (int i = 0; i < 20; i++) {
				body.append("Line ").append(i).append(" of the long report\r\n");
			}
			String refused = c.mail("alice@sender.test", "bob@example.com", body.toString());
			assertTrue(refused, refused.startsWith("552 The size of your e-mail message exceeds"));
			assertNull(nextMessage());
			assertTrue(c.send("QUIT").startsWith("221"));
		} finally {
			AppConfig.getInstance().setMaxEmailSize(maxEmailSize);
		}
	}

	@Test
	public void answersBadOrMissingCommandsWithTheErrorsOfTheCode() throws Exception {
		SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
		assertEquals("500 Syntax error - No command entered.", c.send(""));
		assertEquals("500 Gatewaying of VERB command is not implemented.", c.send("VERB"));
		assertEquals("501 5.5.4 Syntax: MAIL FROM:<address>", c.send("MAIL FROM alice@sender.test"));
		assertEquals("503 Send RCPT TO before DATA command", c.send("DATA"));
		assertEquals("454 4.7.0 TLS not available due to temporary reason", c.send("STARTTLS"));
		// Commands the proxy does not know go to the target, which answers them
		assertEquals("502 5.5.2 sink does not know it", c.send("FOO bar"));

		// A client that closes its side gets the connection closed, not endless replies
		c.socket.shutdownOutput();
		assertNull(c.reply());
		c.close();
	}

	@Test
	public void refusesAnAttackerIpAsTooBusyBeforeAnyTargetIsContacted() throws Exception {
		int before = sink1.connections.get() + sink2.connections.get();
		SmtpTalk attacker = new SmtpTalk("127.0.0.3", server.port("proxyPort"));
		assertEquals("500 Server too busy. Please try later.", attacker.greeting);
		assertNull(attacker.reply());
		attacker.close();
		assertEquals(before, sink1.connections.get() + sink2.connections.get());

		SmtpTalk other = new SmtpTalk("127.0.0.4", server.port("proxyPort"));
		assertTrue(other.greeting, other.greeting.startsWith("220 sink ready"));
		other.close();
	}

	@Test
	public void sendsTheNextClientToTheNextTargetWhenOneIsDown() throws Exception {
		sink2.close();
		try {
			// The targets take turns: one of two connections meets the target that is down
			SmtpTalk first = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
			SmtpTalk second = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
			String down = first.greeting.startsWith("421") ? first.greeting : second.greeting;
			SmtpTalk up = down == first.greeting ? second : first;
			assertTrue(down, down.matches("421 .*Proxy SMTP Service temporary unavailable\\."));
			assertTrue(up.greeting, up.greeting.startsWith("220 sink ready"));
			assertEquals("250 2.0.0 queued by sink", up.mail("alice@sender.test", "bob@example.com",
					"Subject: retried\r\n\r\nSecond try."));
			assertTrue(sink1.messages.poll().contains("Subject: retried"));
			first.close();
			second.close();
		} finally {
			sink2 = new SmtpSink("127.0.0.2", targetPort);
		}
	}
}
