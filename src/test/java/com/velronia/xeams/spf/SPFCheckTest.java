package com.velronia.xeams.spf;

import static org.junit.Assert.*;

import com.velronia.xeams.TestDns;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.SPFFilter;
import com.velronia.xeams.util.AppConfig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SPF results of the rules engine's SPF filter, with the records served by a DNS server on this
 * machine that AppConfig's dnsServer names.
 */
public class SPFCheckTest {

	private static TestDns dns;
	private static SPFFilter filter = new SPFFilter();

	@BeforeClass
	public static void startDns() throws Exception {
		dns = new TestDns("txt-record=pass.test,v=spf1 ip4:192.0.2.0/24 -all",
				"txt-record=soft.test,v=spf1 a:mail.soft.test ~all", "host-record=mail.soft.test,198.51.100.20",
				"txt-record=mx.test,v=spf1 mx ?all", "mx-host=mx.test,mail.mx.test,10", "host-record=mail.mx.test,203.0.113.5",
				"txt-record=include.test,v=spf1 include:pass.test -all", "txt-record=redirect.test,v=spf1 redirect=pass.test",
				"txt-record=two.test,v=spf1 +all", "txt-record=two.test,v=spf1 -all", "txt-record=trusted.test,v=spf1 ip4:192.0.2.10 -all");
		TestServer server = new TestServer();
		server.settings.put("dnsServer", dns.address());
		server.layOut();
		Files.write(Paths.get("config/spfTrustedDomains.dat"), "trusted.test\n".getBytes());
		Files.write(Paths.get("config/spfBypass.dat"), "198.51.100.99\n".getBytes());
		AppConfig.getInstance();
		SPFScore scores = filter.getSPFScore();
		scores.setPASSScore(-1);
		scores.setFAILScore(200);
		scores.setSOFTFAILScore(40);
		scores.setNEUTRALScore(5);
		scores.setNONEScore(3);
		scores.setUNKNOWNScore(7);
		scores.setTRUSTEDPASSScore(-200);
	}

	@AfterClass
	public static void stopDns() {
		dns.stop();
	}

	private static SPFResult check(String sender, String ip) {
		return filter.performSPFCheck(sender, ip, new EmailCheckResult(), new FormattedEmail("Subject: hi\r\n\r\nHello\r\n".getBytes()));
	}

	private static int score(String sender, String ip) {
		return check(sender, ip).getScore();
	}

	@Test
	public void mechanismsGiveTheirResults() {
		assertEquals(-1, score("alice@pass.test", "192.0.2.10"));
		assertEquals(200, score("alice@pass.test", "198.51.100.7"));
		assertEquals("SPF check returned <b>fail</b> for domain pass.test and IP 198.51.100.7", check("alice@pass.test", "198.51.100.7").getMessage());
		assertEquals(-1, score("alice@soft.test", "198.51.100.20"));
		assertEquals(40, score("alice@soft.test", "198.51.100.21"));
		assertEquals(-1, score("alice@mx.test", "203.0.113.5"));
		assertEquals(5, score("alice@mx.test", "203.0.113.6"));
		assertEquals(-1, score("alice@include.test", "192.0.2.10"));
		assertEquals(200, score("alice@include.test", "198.51.100.7"));
		assertEquals(-1, score("alice@redirect.test", "192.0.2.200"));
		assertEquals(200, score("alice@redirect.test", "198.51.100.7"));
		assertEquals(-200, score("alice@trusted.test", "192.0.2.10"));
	}

	@Test
	public void missingOrBrokenRecordsAndSkippedSenders() {
		assertEquals(3, score("alice@nothing.test", "192.0.2.10"));
		// Two SPF records for one domain
		assertEquals(7, score("alice@two.test", "192.0.2.10"));
		// Addresses on the bypass list and on the LAN are not checked
		assertNull(check("alice@pass.test", "198.51.100.99"));
		assertNull(check("alice@pass.test", "10.1.2.3"));
		assertNull(check("alice@pass.test", ""));
		// a bounce (empty envelope sender) that the proxy hands to the staging server has two empty headers
		assertNull(filter.performSPFCheck("", "198.51.100.7", new EmailCheckResult(), new FormattedEmail(
				"X-SM_EnvelopeFrom: \r\nX-SM_EnvelopeFrom: \r\nFrom: alice@pass.test\r\nSubject: hi\r\n\r\nHello\r\n".getBytes())));
	}
}
