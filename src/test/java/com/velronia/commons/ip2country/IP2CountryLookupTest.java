package com.velronia.commons.ip2country;

import static org.junit.Assert.*;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.db.DBConfigurator;
import com.velronia.xeams.db.DBPatcher;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.REProfileManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class IP2CountryLookupTest {

	@BeforeClass
	public static void writeRanges() throws Exception {
		new TestServer().layOut();
		Files.write(Paths.get("config/ip2country.csv"), ("\"ip_start\",\"ip_end\",\"country\"\n1.0.0.0,1.0.0.255,AU\n198.51.100.0,198.51.100.127,de\n"
				+ "2001:db8::,2001:db8::ffff,FR\n192.0.2.0,192.0.2.255,CA\n").getBytes());
	}

	@Test
	public void looksUpTheRangeThatHoldsTheAddress() throws Exception {
		assertFalse(IP2CountryLookup.isInitialized());
		IP2CountryLookup lookup = IP2CountryLookup.getInstance();
		assertTrue(IP2CountryLookup.isInitialized());
		assertEquals("AU", lookup.getCountryCode("1.0.0.0"));
		assertEquals("CA", lookup.getCountryCode("192.0.2.77"));
		assertEquals("DE", lookup.getCountryCode("198.51.100.127"));
		assertEquals("", lookup.getCountryCode("198.51.100.128"));
		assertEquals("", lookup.getCountryCode("0.0.0.1"));
		assertEquals("", lookup.getCountryCode("203.0.113.1"));
		assertEquals("Canada", lookup.getCountryNameFromIP("192.0.2.1"));
		assertEquals("Unknown", lookup.getCountryNameFromIP("203.0.113.1"));
		assertEquals("Australia", lookup.getCountryName("AU"));
		try {
			lookup.getCountryCode("300.1.2.3");
			fail();
		} catch (InvalidInputException expected) {
		}

		// A country filter of a profile scores a message received from that country
		Files.write(Paths.get("config/Profile_4.xml"), ("<RulesProfile><profileId>4</profileId><contentWeight>100</contentWeight><domainWeight>0</domainWeight>"
				+ "<ipWeight>0</ipWeight><possibleThreshold>60</possibleThreshold><scoreThreshold>100</scoreThreshold><countryFilters><countryFilter>"
				+ "<countryCode>CA</countryCode><weight>70</weight><allIP>false</allIP></countryFilter></countryFilters></RulesProfile>").getBytes());
		EmailMsgHolder holder = new EmailMsgHolder(("Received: from mail.example.ca ([192.0.2.10]) by mx.example.org\r\nFrom: alice@example.ca\r\n"
				+ "Subject: hi\r\n\r\nHello\r\n").getBytes());
		holder.setSenderIP("192.0.2.10");
		holder.setSaveMetrics(true);
		EmailCheckResult result = new EmailCheckResult();
		// The engine keeps its message log in Derby, which ServerStarter starts
		DBConfigurator.getInstance();
		new DBPatcher().checkAll();
		REProfileManager.getInstance().getProfile(4).isSpam(holder, result);
		assertEquals(70, result.getFinalScore());
		assertEquals("70;Message received from <b>Canada</b>\r\n", result.getReason().toString());
	}
}
