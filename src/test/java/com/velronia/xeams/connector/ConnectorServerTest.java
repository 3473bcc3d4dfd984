package com.velronia.xeams.connector;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

public class ConnectorServerTest {

	/** Spam at 100, possible spam at 60; the body to use carries links to mark the message */
	private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n"
			+ "\t<profileId>1</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>100</domainWeight>\n\t<ipWeight>100</ipWeight>\n"
			+ "\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n"
			+ "\t<useFooterToMarkMessage>true</useFooterToMarkMessage>\n\t<footerHostForMarkMessages>mail.example.com</footerHostForMarkMessages>\n"
			+ "\t<footerMessageForMarkMessages>Mark it: #ACTUAL_LINK#</footerMessageForMarkMessages>\n\t<subjectFilters>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>200</weight></subjectFilter>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>offer</searchFor><weight>70</weight></subjectFilter>\n"
			+ "\t</subjectFilters>\n\t<senderFilters>\n"
			+ "\t\t<senderFilter><domainPart>0</domainPart><operator>3</operator><searchFor>.biz</searchFor><weight>200</weight></senderFilter>\n"
			+ "\t</senderFilters>\n</RulesProfile>\n";

	private static TestServer server;

	@BeforeClass
	public static void start() throws IOException {
		server = new TestServer();
		server.settings.put("subjectForPossibleSpam", "MAYBE-SPAM");
		server.layOut();
		Files.write(new File("config/Profile_1.xml").toPath(), PROFILE.getBytes("UTF-8"));
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
	}

	private static String[] ask(byte[] request) throws IOException {
		return PlugInClient.ask(server.port("connectorServerPort"), request);
	}

	private static byte[] message(String subject) throws IOException {
		return PlugInClient.request(1, "From: a@example.org\r\nTo: b@example.com\r\nSubject: " + subject + "\r\n\r\nJust a note.\r\n");
	}

	@Test
	public void answersGoodAndSpamWithTheSubjectAndBodyToUse() throws IOException {
		String[] good = ask(message("Hello there"));
		assertEquals("201", good[0]);
		assertEquals("", good[1]);
		assertTrue(good[2], good[2].contains("Just a note.") && good[2].contains("to mark email as junk"));

		String[] spam = ask(message("cheap viagra now"));
		assertEquals("202", spam[0]);
		assertTrue(spam[2], spam[2].contains("to mark email as good"));

		String[] possible = ask(message("Ein Angebot f\u00fcr Sie: offer"));
		assertEquals("201", possible[0]);
		assertEquals("[MAYBE-SPAM] Ein Angebot f\u00fcr Sie: offer", possible[1]);
		assertTrue(possible[2], possible[2].contains("Just a note.") && possible[2].contains("to mark email as good"));
	}

	@Test
	public void scoresTheSenderOfAMessageThatIsAlsoPostedToANewsgroup() throws IOException {
		// a newsgroup is a recipient that is no mail address
		assertEquals("202", ask(PlugInClient.request(1, "From: promo@deals.biz\r\nTo: b@example.com\r\nNewsgroups: alt.test\r\n"
				+ "Subject: Hello there\r\n\r\nJust a note.\r\n"))[0]);
	}

	@Test
	public void answers301ToARequestItCannotReadAndGoesOn() throws IOException {
		byte[] good = message("Hello there");
		String[] cut = ask(Arrays.copyOf(good, 25));
		assertEquals(Arrays.asList("301", "", ""), Arrays.asList(cut));

		byte[] notANumber = good.clone();
		System.arraycopy("abcdefghij".getBytes("UTF-8"), 0, notANumber, 0, 10);
		assertEquals("301", ask(notANumber)[0]);
		assertEquals("301", ask(Arrays.copyOf(good, good.length - 5))[0]);
		assertEquals("301", ask((String.format("%010d%010d%010d%010d", 1, 0, 0, -5) + "hello").getBytes("UTF-8"))[0]);

		assertEquals("201", ask(good)[0]);
	}
}
