package com.velronia.xeams.rulesengine;

import static org.junit.Assert.*;

import com.velronia.xeams.TestServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The subject and sender filters of a profile, read from its XML as RulesProfileAdapter reads it
 * and applied by RulesProfile.validateContent.
 */
public class ContentFiltersTest {

	private static RulesProfile profile;

	private static String filter(String kind, String extra, int operator, String value, int weight) {
		return "<" + kind + ">" + extra + "<operator>" + operator + "</operator><searchFor>" + value + "</searchFor><weight>" + weight + "</weight></" + kind + ">";
	}

	@BeforeClass
	public static void readProfile() throws Exception {
		new TestServer().layOut();
		Files.write(Paths.get("config/Profile_3.xml"), ("<RulesProfile><profileId>3</profileId><contentWeight>100</contentWeight>"
				+ "<domainWeight>0</domainWeight><ipWeight>0</ipWeight><possibleThreshold>60</possibleThreshold><scoreThreshold>100</scoreThreshold><subjectFilters>"
				+ filter("subjectFilter", "", ContentFilter.OPP_WORD, "viagra", 80)
				+ filter("subjectFilter", "", ContentFilter.OPP_CONTAINS, "free AND offer", 30)
				+ filter("subjectFilter", "", ContentFilter.OPP_REGEX, "^\\$\\d+", 20)
				+ filter("subjectFilter", "<matchCase>true</matchCase>", ContentFilter.OPP_CONTAINS, "URGENT", 25)
				+ filter("subjectFilter", "<expirationDate>1</expirationDate>", ContentFilter.OPP_CONTAINS, "meeting", 500)
				+ "</subjectFilters><senderFilters>"
				+ filter("senderFilter", "<domainPart>0</domainPart>", ContentFilter.OPP_ENDS_WITH, ".biz", 50)
				+ filter("senderFilter", "<domainPart>0</domainPart>", ContentFilter.OPP_CONTAINS, "lottery", 40)
				+ "</senderFilters></RulesProfile>").getBytes());
		profile = REProfileManager.getInstance().getProfile(3);
	}

	private static int score(String from, String smtpMailFrom, String to, String subject, StringBuffer reason) {
		String raw = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\nHello\r\n";
		FormattedEmail email = new FormattedEmail(raw.getBytes(), "EHLO mail.example.net", "192.0.2.10", smtpMailFrom, null, true);
		return profile.validateContent(email, reason, new EmailCheckResult(), false, null);
	}

	private static int subjectScore(String subject) {
		return score("alice@example.org", "alice@example.org", "bob@example.org", subject, new StringBuffer());
	}

	@Test
	public void subjectFiltersApplyTheirOperators() {
		assertEquals(5, profile.getSubjectFilters().size());
		StringBuffer reason = new StringBuffer();
		assertEquals(80, score("alice@example.org", "alice@example.org", "bob@example.org", "Cheap VIAGRA now", reason));
		assertEquals("80;Subject Contains word <b>viagra</b>\r\n", reason.toString());
		assertEquals(0, subjectScore("viagrafree pills"));
		assertEquals(30, subjectScore("Free offer inside"));
		assertEquals(0, subjectScore("Free stuff inside"));
		assertEquals(20, subjectScore("$100 bonus"));
		assertEquals(0, subjectScore("Get $100 bonus"));
		assertEquals(25, subjectScore("URGENT reply needed"));
		assertEquals(0, subjectScore("urgent reply needed"));
		// An expired filter counts no more
		assertEquals(0, subjectScore("Team meeting"));
	}

	@Test
	public void senderFiltersLookAtTheFromAddressTheEnvelopeSenderAndTheName() {
		assertEquals(2, profile.getSenderFilters().size());
		StringBuffer reason = new StringBuffer();
		assertEquals(50, score("Deals <promo@deals.biz>", "promo@deals.biz", "bob@example.org", "Hi", reason));
		assertEquals("50;Sender Ends with <b>.biz</b>\r\n", reason.toString());
		assertEquals(50, score("alice@example.org", "bounce@mailer.biz", "bob@example.org", "Hi", new StringBuffer()));
		assertEquals(40, score("Lottery Team <news@example.com>", "news@example.com", "bob@example.org", "Hi", new StringBuffer()));
		assertEquals(0, score("alice@example.org", "alice@example.org", "bob@example.org", "Hi", new StringBuffer()));
		// A sender who is also a recipient is not checked
		assertEquals(0, score("promo@deals.biz", "promo@deals.biz", "bob@example.org, promo@deals.biz", "Hi", new StringBuffer()));
	}
}
