package com.velronia.xeams.rulesengine.reports;

import static org.junit.Assert.*;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.net.SmtpSink;
import com.velronia.xeams.net.SmtpTalk;
import com.velronia.xeams.util.Name3IntegersPair;
import com.velronia.xeams.util.NameIntegerPair;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The day's report of profile 1 as the SMTP proxy fills it while it scores mail.
 */
public class ReportsTest {

	private static TestServer server;
	private static SmtpSink target;

	/** Profile 1 with two subject rules: "viagra" makes spam, "winner" possible spam */
	private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n"
			+ "\t<profileId>1</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>0</domainWeight>\n"
			+ "\t<ipWeight>100</ipWeight>\n\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n"
			+ "\t<subjectFilters>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>150</weight></subjectFilter>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>winner</searchFor><weight>70</weight></subjectFilter>\n"
			+ "\t</subjectFilters>\n</RulesProfile>\n";

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		int port = TestServer.freePort();
		target = new SmtpSink("127.0.0.1", port);
		server.settings.put("targetSmtpPort", "" + port);
		server.settings.put("stagingServerEnabled", "false");
		server.layOut();
		Files.write(new File("config/Profile_1.xml").toPath(), PROFILE.getBytes("UTF-8"));
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		target.close();
	}

	private static int hourNow() {
		return (int) ((System.currentTimeMillis() - TGlob.calculateMidnightTime()) / 3600000L);
	}

	@Test
	public void countsScoredMessagesByTypeHourAndReasonAndSavesThemAtShutdown() throws Exception {
		ReportCollector report = ReportCollectorManager.getInstance().getCollector(1);
		int good = report.getGoodCount(), possible = report.getPossibleSpamCount(), spam = report.getSpamCount();
		int hour = hourNow();
		Name3IntegersPair before = (Name3IntegersPair) report.calculateExHourlySummary().get(hour);
		int viagraHits = reasonCount(report, "viagra");

		SmtpTalk c = new SmtpTalk("127.0.0.1", server.port("proxyPort"));
		c.send("EHLO client.test");
		c.mail("alice@sender.test", "bob@example.com", "Subject: lunch on Friday\r\n\r\nSee you.");
		c.mail("alice@sender.test", "bob@example.com", "Subject: you are a winner\r\n\r\nClaim it.");
		c.mail("alice@sender.test", "bob@example.com", "Subject: cheap viagra\r\n\r\nBuy now.");
		c.send("QUIT");

		assertEquals(good + 1, report.getGoodCount());
		assertEquals(possible + 1, report.getPossibleSpamCount());
		assertEquals(spam + 1, report.getSpamCount());
		if (hour == hourNow()) {
			Name3IntegersPair after = (Name3IntegersPair) report.calculateExHourlySummary().get(hour);
			assertEquals(before.getGoodCount() + 1, after.getGoodCount());
			assertEquals(before.getPossibleSpamCount() + 1, after.getPossibleSpamCount());
			assertEquals(before.getSpamCount() + 1, after.getSpamCount());
		}
		assertEquals(viagraHits + 1, reasonCount(report, "viagra"));

		// The shutdown saves the day's report under Reports/
		ServerStarter.shutdown();
		ReportCollector saved = (ReportCollector) TGlob.deserializeObjectFromFile(false, "Reports/1_" + TGlob.calculateDateString() + ".smr");
		assertEquals(report.getSpamCount(), saved.getSpamCount());
		assertEquals(viagraHits + 1, reasonCount(saved, "viagra"));
	}

	private static int reasonCount(ReportCollector report, String subjectRule) throws InvalidInputException {
		for (Object o : report.getReport(ReportCollector.FT_SUBJECT)) {
			NameIntegerPair pair = (NameIntegerPair) o;
			if (pair.getName().equals(subjectRule)) {
				return pair.getIntValue();
			}
		}
		return 0;
	}

	@Test
	public void putsEachCountInTheHourOfItsFiveMinuteSlotAndEachReasonUnderItsFilter() throws Exception {
		ReportCollector report = new ReportCollector(7);
		long midnight = TGlob.calculateMidnightTime();
		assertEquals(0, report.calculateFiveMinuteIndex(midnight + 299999));
		assertEquals(1, report.calculateFiveMinuteIndex(midnight + 300000));
		assertEquals(165, report.calculateFiveMinuteIndex(midnight + (13 * 3600 + 47 * 60 + 10) * 1000L));
		assertEquals(287, report.calculateFiveMinuteIndex(midnight + 86399000));

		// 1:47 PM: slot 165 belongs to the 1 PM row; 11:55 PM: slot 287 to the last row
		report.fiveMinuteHistory[165].incCount(0);
		report.fiveMinuteHistory[165].incCount(2);
		report.fiveMinuteHistory[287].incCount(1);
		// A count kept the old way (by time) moves into its slot once, not again on the next summary
		report.addMessageHistoryOld(1);
		report.calculateExHourlySummary();
		List hours = report.calculateExHourlySummary();
		assertEquals("12 AM", ((Name3IntegersPair) hours.get(0)).getName());
		Name3IntegersPair onePm = (Name3IntegersPair) hours.get(13);
		assertEquals("1 PM", onePm.getName());
		assertEquals(1, onePm.getSpamCount());
		assertEquals(1, onePm.getPossibleSpamCount());
		assertEquals("11 PM", ((Name3IntegersPair) hours.get(23)).getName());
		int good = 0;
		for (Object hour : hours) {
			good += ((Name3IntegersPair) hour).getGoodCount();
		}
		assertEquals(2, good);
		assertTrue(((Name3IntegersPair) hours.get(hourNow())).getGoodCount() >= 1);

		report.addFilterCount("viagra", ReportCollector.FT_SUBJECT);
		report.addFilterCount("viagra", ReportCollector.FT_SUBJECT);
		report.addFilterCount("click here", ReportCollector.FT_BODY);
		report.addFilterCount("viagra", 99);
		assertEquals(1, report.getReportCount(ReportCollector.FT_SUBJECT));
		assertEquals(2, ((NameIntegerPair) report.getReport(ReportCollector.FT_SUBJECT).get(0)).getIntValue());
		assertEquals("click here", ((NameIntegerPair) report.getReport(ReportCollector.FT_BODY).get(0)).getName());
		assertEquals(-1, report.getReportCount(99));
		try {
			report.getReport(99);
			fail("an unknown filter type has no report");
		} catch (InvalidInputException expected) {
		}
		report.destroy();
	}
}
