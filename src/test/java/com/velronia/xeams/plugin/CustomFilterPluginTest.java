package com.velronia.xeams.plugin;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CustomFilterPluginTest {

	private static EmailCheckResult score(String subject) {
		EmailMsgHolder holder = new EmailMsgHolder();
		holder.setRawEmail(("From: news@example.net\r\nTo: bob@example.org\r\nSubject: " + subject + "\r\n\r\nHello\r\n").getBytes());
		holder.setSaveMetrics(true);
		holder.setSenderIP("192.0.2.10");
		EmailCheckResult result = new EmailCheckResult();
		REProfileManager.getInstance().getProfile(1).isSpam(holder, result);
		return result;
	}

	@Test
	public void aFilterAndAnEventSinkNamedInTheProfileAreLoadedAndCount() throws Exception {
		TestServer server = new TestServer();
		server.layOut();
		// No DNS-based check: the profile has no domain weight, no RBL server and SPF off
		Files.write(Paths.get("config/Profile_1.xml"), ("<RulesProfile><profileId>1</profileId><contentWeight>100</contentWeight>"
				+ "<domainWeight>0</domainWeight><ipWeight>0</ipWeight><possibleThreshold>60</possibleThreshold><scoreThreshold>100</scoreThreshold>"
				+ "<spfEnabled>false</spfEnabled><eventSinkClassName>" + AdSubjectFilter.class.getName() + "</eventSinkClassName><customFilters>"
				+ "<customFilter><className>com.example.NoSuchFilter</className><weight>50</weight><enabled>true</enabled></customFilter>"
				+ "<customFilter><className>" + AdSubjectFilter.class.getName() + "</className><weight>120</weight><enabled>true</enabled></customFilter>"
				+ "</customFilters></RulesProfile>").getBytes());
		ServerStarter.main(new String[0]);
		try {
			// The class that is not there is skipped; the rest of the profile loads
			assertEquals(1, REProfileManager.getInstance().getProfile(1).getCustomFilters().size());

			EmailCheckResult ad = score("[ad] Spring sale");
			assertEquals(RulesProfile.SPAM, ad.getMsgType());
			assertEquals(120, ad.getFinalScore());
			assertEquals("120;Subject is marked as an advertisement\r\n", ad.getReason().toString());

			assertEquals(RulesProfile.GOOD, score("[ad][partner] Spring sale").getMsgType());
			assertEquals(RulesProfile.GOOD, score("Spring sale").getMsgType());
		} finally {
			ServerStarter.shutdown();
		}
	}
}
