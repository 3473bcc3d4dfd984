package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.net.SmtpSink;
import com.velronia.xeams.net.SmtpTalk;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.MessageFileScoreComparator;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mails the server sends of itself and its logging settings. Mail leaves through the outbound
 * queue (SmtpQueue), whose smart host is an SMTP sink in the test, and the log submission through
 * the vendor's mail server, which support.smtp.host names: the same sink.
 */
public class MailAndLogJobsTest {

	private static TestServer server;
	private static SmtpSink sink;

	/** Profile 1 where "viagra" in the subject makes spam */
	private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n"
			+ "\t<profileId>1</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>0</domainWeight>\n"
			+ "\t<ipWeight>100</ipWeight>\n\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n"
			+ "\t<subjectFilters>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>150</weight></subjectFilter>\n"
			+ "\t</subjectFilters>\n</RulesProfile>\n";

	/** Alice's report time, in minutes after midnight: one that has passed today */
	private static final int REPORT_TIME = (int) ((System.currentTimeMillis() - TGlob.calculateMidnightTime()) / 60000) - 1;

	@BeforeClass
	public static void start() throws Exception {
		int port = TestServer.freePort();
		sink = new SmtpSink("127.0.0.1", port);
		server = new TestServer();
		server.settings.put("adminEmail", "admin@example.com");
		server.layOut();
		Files.write(new File("config/Profile_1.xml").toPath(), PROFILE.getBytes("UTF-8"));
		Files.write(new File("config/UserConfig.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserConfiguration><users>"
				+ "<user><email>alice@example.com</email><password>secret</password><reportTimes>" + REPORT_TIME + "</reportTimes></user>"
				+ "</users></UserConfiguration>\n").getBytes("UTF-8"));
		Files.write(new File("smartHosts.dat").toPath(), ("sink|127.0.0.1|" + port + "|||false|false|false\n").getBytes());
		TGlob.deleteDirectory(new File("OutboundMailQueue"));
		System.setProperty("support.smtp.host", "127.0.0.1:" + port);
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws IOException {
		ServerStarter.shutdown();
		new File("smartHosts.dat").delete();
		sink.close();
	}

	/** Waits for the queue to hold the given number of messages and sends them */
	private static void sendQueued(int count) throws InterruptedException {
		for (int i = 0; i < 200 && SmtpQueue.getInstance().getQueueLength() < count; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertEquals(count, SmtpQueue.getInstance().getQueueLength());
		SmtpQueue.getInstance().processQueue();
	}

	private static MimeMessage received() throws Exception {
		String text = sink.messages.poll(20, TimeUnit.SECONDS);
		assertNotNull("the sink got no mail", text);
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
	}

	/** A POP3 login from the given loopback address; true if accepted */
	private static boolean popLogin(String fromAddress, String password) throws IOException {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), server.port("pop3Port"), InetAddress.getByName(fromAddress), 0)) {
			s.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			OutputStream out = s.getOutputStream();
			in.readLine();
			out.write("USER alice@example.com\r\n".getBytes());
			in.readLine();
			out.write(("PASS " + password + "\r\n").getBytes());
			boolean accepted = in.readLine().startsWith("+OK");
			out.write("QUIT\r\n".getBytes());
			in.readLine();
			return accepted;
		}
	}

	@Test
	public void fiveBadPasswordsInARowSendTheAdministratorAnAlert() throws Exception {
		for (int i = 0; i < 4; i++) {
			assertFalse(popLogin("127.0.0.7", "wrong"));
		}
		// A good login starts the count again
		assertTrue(popLogin("127.0.0.7", "secret"));
		for (int i = 0; i < 4; i++) {
			assertFalse(popLogin("127.0.0.7", "wrong"));
		}
		Thread.sleep(1000);
		assertEquals(0, SmtpQueue.getInstance().getQueueLength());

		assertFalse(popLogin("127.0.0.7", "wrong"));
		sendQueued(1);
		MimeMessage alert = received();
		assertEquals("admin@example.com", alert.getHeader("To", ","));
		assertEquals("Automated alert from Xeams - your attention required", alert.getSubject());
		assertTrue(((String) alert.getContent()).contains("Too many invalid login attempts made from 127.0.0.7"));
		// blocked now, even with the right password
		assertFalse(popLogin("127.0.0.7", "secret"));
	}

	@Test
	public void aUsersNotificationMailListsTheQuarantinedMessagesWithAPieChart() throws Exception {
		SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
		c.send("EHLO client.test");
		assertTrue(c.mail("promo@sender.test", "alice@example.com", "From: promo@sender.test\r\nSubject: cheap viagra\r\n\r\nBuy now.").startsWith("250"));
		c.send("QUIT");

		// The scheduler sends the summary once the user's report time has passed
		Assume.assumeTrue(REPORT_TIME > 0);
		ScheduledTaskManager.getInstance().forceRun();
		sendQueued(1);
		MimeMessage report = received();
		assertEquals("Summary Email Report for " + TGlob.formatDateOnly(System.currentTimeMillis()), report.getSubject());
		assertEquals("alice@example.com", report.getHeader("To", ","));
		assertTrue(report.getContentType(), report.isMimeType("multipart/*"));
		Multipart parts = (Multipart) report.getContent();
		String html = null;
		boolean chart = false;
		for (int i = 0; i < parts.getCount(); i++) {
			BodyPart part = parts.getBodyPart(i);
			if (part.isMimeType("text/html")) {
				html = (String) part.getContent();
			}
			chart |= part.isMimeType("image/png");
		}
		assertTrue(html, html.contains("Summary for alice@example.com"));
		assertTrue(html, html.contains("cheap viagra"));
		assertTrue(chart);
	}

	@Test
	public void theSummarySortsADayOfMessagesThatShareScores() throws Exception {
		List<MessageFileHolder> messages = new ArrayList<MessageFileHolder>();
		Random random = new Random(1);
		for (int i = 0; i < 500; i++) {
			MessageFileHolder holder = new MessageFileHolder("1_100_20261207_" + i + ".eml", 0, false);
			holder.setScore(100 + 10 * random.nextInt(5));
			messages.add(holder);
		}
		Collections.sort(messages, new MessageFileScoreComparator());
		for (int i = 1; i < messages.size(); i++) {
			assertTrue(messages.get(i - 1).getScore() <= messages.get(i).getScore());
		}
	}

	@Test
	public void submittingTheLogsMailsThemZippedToSupport() throws Exception {
		assertTrue(new LogSubmitter().submitLog(new StringBuffer("Sent by the test\r\n")));
		MimeMessage mail = received();
		assertEquals("support@vendor.example", mail.getHeader("To", ","));
		Multipart parts = (Multipart) mail.getContent();
		boolean log = false;
		for (int i = 0; i < parts.getCount(); i++) {
			BodyPart part = parts.getBodyPart(i);
			if (part.getFileName() != null) {
				try (ZipInputStream zip = new ZipInputStream(part.getInputStream())) {
					for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
						log |= e.getName().endsWith("xeams.log");
					}
				}
			}
		}
		assertTrue(log);
		assertFalse(new File("config/allLogs.zip_").exists());
	}

	@Test
	public void turningAConversationLogOnMakesItsFileAndOffStopsIt() throws Exception {
		File file = new File("logs/SMTPConversation.log");
		file.delete();
		LoggingConfigurator.getInstance().enableLogging(LoggingConfigurator.LT_STAGING_CONVERSATION, true);
		LoggingConfigurator.getInstance().enableLogging(LoggingConfigurator.LT_STAGING_CONVERSATION, true);
		assertTrue(file.exists());
		SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("smtpPort"));
		c.send("EHLO logged.test");
		c.send("QUIT");
		c.close();

		LoggingConfigurator.getInstance().enableLogging(LoggingConfigurator.LT_STAGING_CONVERSATION, false);
		c = new SmtpTalk("127.0.0.1", server.port("smtpPort"));
		c.send("EHLO unlogged.test");
		c.send("QUIT");
		c.close();
		Thread.sleep(500);
		String log = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		// once, although turned on twice
		assertEquals(log, 1, log.split("EHLO logged.test", -1).length - 1);
		assertFalse(log, log.contains("unlogged.test"));
	}
}
