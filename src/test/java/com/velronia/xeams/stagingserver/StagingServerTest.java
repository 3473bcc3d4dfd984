package com.velronia.xeams.stagingserver;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The staging SMTP server as ServerStarter starts it, for the handled domain example.com. Each test
 * talks from its own loopback address, since refusals and failed logins count per address.
 */
public class StagingServerTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		server.settings.put("rejectEmailsForInvalidUsers", "true");
		server.settings.put("incorrectPasswordThreshold", "2");
		server.settings.put("relayHosts", "<relayHost>127.0.0.2</relayHost>");
		StagingTests.layOut(server);
		// sender pattern only, recipient pattern only
		StagingTests.write("config/CustomRejection.dat", ".*@blocked\\.test$$$all\n$$$postmaster@example\\.com\n");
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		StagingTests.stop();
	}

	private static SmtpSession session(String fromAddress) throws IOException {
		return new SmtpSession(fromAddress, server.port("smtpPort"));
	}

	@Test
	public void deliversMailForALocalUserToTheUsersFolder() throws Exception {
		SmtpSession s = session("127.0.0.1");
		assertTrue(s.mail("bob@remote.test", StagingTests.USER, "Local delivery").startsWith("250"));
		s.close();
		assertTrue(StagingTests.waitFor(20, () -> StagingTests.folder("Inbox").size() == 1));
	}

	@Test
	public void relaysOnlyAfterLoginOrForARelayHost() throws Exception {
		SmtpSession s = session("127.0.0.5");
		s.send("MAIL FROM:<" + StagingTests.USER + ">");
		assertTrue(s.send("RCPT TO:<carol@remote.test>").startsWith("550 5.7.1"));
		s.send("RSET");
		assertTrue(s.login(StagingTests.USER, "secret").startsWith("235"));
		s.send("MAIL FROM:<" + StagingTests.USER + ">");
		assertTrue(s.send("RCPT TO:<carol@remote.test>").startsWith("250"));
		s.close();

		SmtpSession relayHost = session("127.0.0.2");
		relayHost.send("MAIL FROM:<bob@remote.test>");
		assertTrue(relayHost.send("RCPT TO:<carol@remote.test>").startsWith("250"));
		relayHost.close();
	}

	@Test
	public void refusesWrongPasswordsAndThenBlocksTheAddress() throws Exception {
		SmtpSession s = session("127.0.0.3");
		assertTrue(s.login(StagingTests.USER, "wrong").startsWith("535"));
		s.send("MAIL FROM:<" + StagingTests.USER + ">");
		assertTrue(s.send("RCPT TO:<carol@remote.test>").startsWith("550 5.7.1"));
		assertTrue(s.login("nobody@example.com", "secret").startsWith("535"));
		// two failures reach the threshold: now even the right password is refused from here
		assertTrue(s.login(StagingTests.USER, "secret").startsWith("535"));
		s.close();

		SmtpSession other = session("127.0.0.4");
		assertTrue(other.login(StagingTests.USER, "secret").startsWith("235"));
		other.close();
	}

	@Test
	public void rejectsUnknownUsersAndTheCustomRejectionRules() throws Exception {
		SmtpSession s = session("127.0.0.6");
		s.send("MAIL FROM:<bob@remote.test>");
		assertTrue(s.send("RCPT TO:<nobody@example.com>").startsWith("550 5.1.1"));
		assertTrue(s.send("RCPT TO:<postmaster@example.com>").contains("(CRF)"));
		assertTrue(s.send("RCPT TO:<" + StagingTests.USER + ">").startsWith("250"));
		s.send("RSET");
		s.send("MAIL FROM:<Bob@Blocked.test>");
		assertTrue(s.send("RCPT TO:<" + StagingTests.USER + ">").contains("(CRF)"));
		s.close();
	}
}
