package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.TestUpdateSite;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration with the vendor's site (its stand-in, which always refuses) and the licence check
 * that the rules engine makes on every message. No key is made here: no serial passes the check.
 */
public class LicenceAndRegistrationTest {

	private static TestUpdateSite site;

	/** Profile 1 where "viagra" in the subject makes spam */
	private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RulesProfile>\n"
			+ "\t<profileId>1</profileId>\n\t<contentWeight>100</contentWeight>\n\t<domainWeight>0</domainWeight>\n"
			+ "\t<ipWeight>100</ipWeight>\n\t<possibleThreshold>60</possibleThreshold>\n\t<scoreThreshold>100</scoreThreshold>\n"
			+ "\t<subjectFilters>\n"
			+ "\t\t<subjectFilter><operator>1</operator><searchFor>viagra</searchFor><weight>150</weight></subjectFilter>\n"
			+ "\t</subjectFilters>\n</RulesProfile>\n";

	@BeforeClass
	public static void start() throws Exception {
		site = new TestUpdateSite(VersionManager.CURRENT_BUILD_NUMBER);
		TestServer server = new TestServer();
		server.layOut();
		TestUpdateSite.pointSkinAt(site.port, new File("."));
		Files.write(new File("config/Profile_1.xml").toPath(), PROFILE.getBytes("UTF-8"));
		new File(Registrar.getLicFile()).delete();
		ServerStarter.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
		new File(Registrar.getLicFile()).delete();
		site.stop();
	}

	@Test
	public void registeringASerialIsRefusedAndWritesNoLicence() {
		StringBuffer message = new StringBuffer();
		assertFalse(new Registrar().register("S1234", message));
		assertEquals("Registration is not available at this stand-in", message.toString());
		assertFalse(new File(Registrar.getLicFile()).exists());
	}

	private static EmailCheckResult score() {
		EmailCheckResult result = new EmailCheckResult();
		REProfileManager.getInstance().getProfile(1).isSpam("From: promo@sender.test\r\nSubject: cheap viagra\r\n\r\nBuy now.\r\n", result);
		return result;
	}

	@Test
	public void mailIsScoredWithoutALicenceFileAndPassesUnscoredWithABadSerial() throws Exception {
		File licence = new File(Registrar.getLicFile());
		assertEquals(-10000, new IjazatNama().readFile());
		assertEquals("E", new IjazatNama().getPType());
		assertEquals(RulesProfile.SPAM, score().getMsgType());

		// too short; a day count that is no number; the right shape with a hash that does not match
		for (String serial : new String[] { "S12", "Sabcd0000000001ffff", "S99990000000001deadbeef" }) {
			Files.write(licence.toPath(), ("SerialNumber=" + serial + "\nCompanyName=Example\n").getBytes());
			assertEquals(serial, -10000, new IjazatNama().readFile());
			EmailCheckResult result = score();
			assertEquals(serial, RulesProfile.GOOD, result.getMsgType());
			assertEquals("License expired", result.getReason().toString());
		}
		licence.delete();
	}
}
