package com.velronia.xeams.rulesengine;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestDns;
import com.velronia.xeams.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class RulesEngineJobTest {

	/**
	 * Scores a message with profile 1 the way the SMTP proxy hands it to the rules engine.
	 */
	static EmailCheckResult score(String from, String subject, String body, boolean expectSpam) {
		String raw = "From: " + from + "\r\nTo: bob@example.org\r\nSubject: " + subject + "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\n" + body + "\r\n";
		EmailMsgHolder holder = new EmailMsgHolder();
		holder.setRawEmail(raw.getBytes());
		holder.setRecipients(new ArrayList<String>(Arrays.asList("bob@example.org")));
		holder.setSaveMetrics(true);
		holder.setSenderIP("192.0.2.10");
		holder.setSenderEmail(from);
		holder.setHelloCommand("EHLO mail.example.net");
		EmailCheckResult result = new EmailCheckResult();
		assertEquals(expectSpam, REProfileManager.getInstance().getProfile(1).isSpam(holder, result));
		return result;
	}

	static void assertStored(String folder, EmailCheckResult result) {
		String name = result.getLocalFileName().toString();
		assertTrue(folder + " holds " + name, new File(folder + "/" + MessageFileHolder.parseFileDate(name) + "/" + name).isFile());
	}

	@Test
	public void scoresMessagesWithTheShippedProfileAndStoresThemByStatus() throws Exception {
		TestDns dns = new TestDns("mx-host=example.org,mail.example.org,10", "host-record=mail.example.org,192.0.2.25");
		TestServer server = new TestServer();
		server.settings.put("dnsServer", dns.address());
		server.start();
		try {
			EmailCheckResult spam = score("promo@deals.biz", "You are a WINNER: cheap viagra", "Click here to claim your prize.", true);
			assertEquals(RulesProfile.SPAM, spam.getMsgType());
			assertEquals(200, spam.getFinalScore());
			assertTrue(spam.getReason().toString(), spam.getReason().indexOf("80;Subject Contains word <b>viagra</b>") >= 0);
			assertStored("SpamEmails", spam);

			// example.net has no MX record on the DNS server
			EmailCheckResult possible = score("carol@example.net", "Lottery winner announced", "The results are in.", false);
			assertEquals(RulesProfile.POSSIBLE_SPAM, possible.getMsgType());
			assertEquals(80, possible.getFinalScore());
			assertTrue(possible.getReason().toString(), possible.getReason().indexOf("40;No MX record found for <b>example.net</b>") >= 0);
			assertTrue(possible.getModifiedSubject().toString(), possible.getModifiedSubject().toString().matches("\\[.+\\] Lottery winner announced"));
			assertStored("PossibleSpams", possible);

			EmailCheckResult good = score("alice@example.org", "Minutes of the meeting", "Hi Bob, the minutes are attached.", false);
			assertEquals(RulesProfile.GOOD, good.getMsgType());
			assertEquals(0, good.getFinalScore());
			assertEquals("", good.getReason().toString());
			assertStored("GoodEmails", good);

			// a filter the administrator removes is gone from the saved profile
			RulesProfile profile = REProfileManager.getInstance().getProfile(1);
			profile.removeSubjectFilter(0);
			assertTrue(profile.saveProfile());
			assertEquals(2, new String(Files.readAllBytes(new File("config/Profile_1.xml").toPath()), "UTF-8").split("<subjectFilter>").length);
		} finally {
			ServerStarter.shutdown();
			dns.stop();
		}
	}
}
