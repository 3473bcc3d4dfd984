package com.velronia.xeams.mailinglist;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.EmlFileNameFilter;
import com.velronia.xeams.stagingserver.SmtpSession;
import com.velronia.xeams.stagingserver.StagingTests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list news@example.com (members alice and carol@remote.test) behind the staging server as
 * ServerStarter starts it. Mail for remote.test waits in the outbound queue (no host here takes it).
 */
public class MailingListManagerTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		StagingTests.layOut(server);
		StagingTests.write("config/MailingListConfig.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MailingListConfiguration>\n"
				+ "<mailingLists>\n<mailingList>\n<name>News</name>\n<listAddress>news@example.com</listAddress>\n"
				+ "<emails><email>" + StagingTests.USER + "</email><email>carol@remote.test</email></emails>\n"
				+ "</mailingList>\n</mailingLists>\n</MailingListConfiguration>\n");
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		StagingTests.stop();
	}

	/** The queued message that contains all the texts; waits up to 20 s for it, then null */
	private static String queued(String... texts) throws Exception {
		String[] found = new String[1];
		StagingTests.waitFor(20, () -> {
			File[] files = new File("OutboundMailQueue").listFiles(new EmlFileNameFilter());
			for (int i = 0; files != null && i < files.length; i++) {
				try {
					String msg = new String(Files.readAllBytes(files[i].toPath()), "ISO-8859-1");
					if (Arrays.stream(texts).allMatch(msg::contains)) {
						found[0] = msg;
					}
				} catch (IOException e) {
					// being written
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void answersASubscribeMailWithAVerificationMailAndSubscribesOnTheReply() throws Exception {
		SmtpSession s = new SmtpSession("127.0.0.1", server.port("smtpPort"));
		assertTrue(s.mail("bob@remote.test", "subscribe-news@example.com", "Please add me").startsWith("250"));
		String verification = queued("Subject: Confirm subscription to news@example.com", "X-SMRecipient: bob@remote.test");
		assertNotNull(verification);
		Matcher token = Pattern.compile("Reply-to: (subs_verify-\\S+)").matcher(verification);
		assertTrue(token.find());

		assertTrue(s.mail("bob@remote.test", token.group(1), "Re: Confirm").startsWith("250"));
		s.close();
		MailingList list = MailingListManager.getInstance().getMailingList("news@example.com");
		assertTrue(StagingTests.waitFor(20, () -> list.getEmails().contains("bob@remote.test")));
	}

	@Test
	public void sendsAMembersMessageToTheLocalAndTheRemoteMembers() throws Exception {
		SmtpSession s = new SmtpSession("127.0.0.1", server.port("smtpPort"));
		assertTrue(s.mail(StagingTests.USER, "news@example.com", "News of the day").startsWith("250"));
		s.close();
		assertNotNull(queued("Subject: News of the day", "X-SMRecipient: carol@remote.test", "X-SM_MAILING_LIST: news@example.com"));
		assertTrue(StagingTests.waitFor(20, () -> StagingTests.folder("Inbox").size() == 1));
	}
}
