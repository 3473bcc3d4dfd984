package com.velronia.xeams.search;

import static org.junit.Assert.*;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.MessageFileHolder;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages sent to the staging server are scored and stored; the scheduler's run hands them from
 * SearchQueue to IndexBuilder, and EmailSearcher finds them.
 */
public class EmailSearcherTest {

	private static final long DAY = 86400000L;

	private static void send(int port, String from, String subject, String body) throws Exception {
		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", "" + port);
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(MimeMessage.RecipientType.TO, "carol@example.com");
		m.setSubject(subject);
		m.setText(body);
		Transport.send(m);
	}

	private static List subject(Date day, int duration, String word, int msgType) {
		return new EmailSearcher().searchSubjectAndBody(day, duration, word, msgType, 1);
	}

	@BeforeClass
	public static void startAndSend() throws Exception {
		for (String left : new String[] { "SearchIndexes", "GoodEmails", "SpamEmails", "PossibleSpams" }) {
			DirectoryIO.delete(new File(left));
		}
		TestServer server = new TestServer();
		// The staging server scores what it receives; the proxy in front of it would score again
		server.settings.put("smtpProxyServerEnabled", "false");
		server.start();
		send(server.port("smtpPort"), "alice@example.org", "Quarterly zanzibar figures", "The numbers are attached.");
		send(server.port("smtpPort"), "bob@example.net", "Lunch", "Shall we meet at noon?");
		send(server.port("smtpPort"), "promo@deals.biz", "You are a winner of zanzibar viagra", "Claim it now.");
		// Until all three are scored, queued and indexed by a scheduler run
		for (int i = 0; i < 40 && subject(new Date(), 1, "zanzibar OR lunch", 6).size() < 3; i++) {
			ScheduledTaskManager.getInstance().forceRun();
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
	}

	@Test
	public void findsTodaysMessagesBySubjectWordAndBySender() throws Exception {
		List found = subject(new Date(), 1, "quarterly", 6);
		assertEquals(1, found.size());
		assertEquals("Quarterly zanzibar figures", ((MessageFileHolder) found.get(0)).getSubject());

		found = new EmailSearcher().searchSender(new Date(), 1, "bob@example.net", 6, 1);
		assertEquals(1, found.size());
		assertEquals("Lunch", ((MessageFileHolder) found.get(0)).getSubject());

		assertEquals(0, subject(new Date(), 1, "xylophone", 6).size());
	}

	@Test
	public void dateRangeAndMessageTypeChooseTheIndexes() throws Exception {
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		assertEquals(0, subject(yesterday, 1, "quarterly", 6).size());
		assertEquals(1, subject(yesterday, 2, "quarterly", 6).size());
		assertEquals(0, subject(new Date(System.currentTimeMillis() + DAY), 3, "quarterly", 6).size());
		assertEquals(0, subject(new Date(), 0, "quarterly", 6).size());

		// The good and the spam message both hold the word; 6 searches every type
		List good = subject(new Date(), 1, "zanzibar", 1);
		assertEquals(1, good.size());
		assertEquals(1, ((MessageFileHolder) good.get(0)).getFileType());
		List spam = subject(new Date(), 1, "zanzibar", 0);
		assertEquals(1, spam.size());
		assertEquals("You are a winner of zanzibar viagra", ((MessageFileHolder) spam.get(0)).getSubject());
		assertEquals(0, subject(new Date(), 1, "zanzibar", 2).size());
		assertEquals(2, subject(new Date(), 1, "zanzibar", 6).size());
	}

	@Test
	public void rebuiltIndexesHoldTheSameMessagesWithTheirHeaders() throws Exception {
		SearchQueue.getInstance().rebuildAllIndexes(null);
		assertEquals(2, subject(new Date(), 1, "zanzibar", 6).size());
		// The sender's IP and the recipients come from the stored message's headers
		assertEquals(3, new EmailSearcher().searchIP(new Date(), 1, "127.0.0.1", 6, 1).size());
		assertEquals(3, new EmailSearcher().searchRecipients(new Date(), 1, "carol@example.com", 6, 1).size());
	}
}
