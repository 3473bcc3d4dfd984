package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ArchiveManager's worker zips the spam days that are archiveAfter (10) days old or older into
 * SpamEmails/archives, and deletes such possible-spam days, which are not archived.
 */
public class ArchiveManagerTest {

	private static final String OLD = TGlob.calculateDateString(-12);

	/** Writes a stored message, its name as RulesProfile gives it, and its reason file */
	private static String message(String folder, String date, int serial, String subject) throws Exception {
		File day = new File(folder, date);
		day.mkdirs();
		String name = "00001_500_" + date + "_" + serial;
		Files.write(new File(day, name + ".eml").toPath(), ("X-SMRecipient: carol@example.com\r\nFrom: eve@example.org\r\n"
				+ "Subject: " + subject + "\r\n\r\nArchived body.\r\n").getBytes("US-ASCII"));
		Files.write(new File(day, name + ".rsn").toPath(), "Subject;500;Final Score".getBytes("US-ASCII"));
		return name + ".eml";
	}

	private static List entries(String folder, String date) throws Exception {
		List names = new ArrayList();
		ZipFile zip = new ZipFile(new File(folder + "archives", date + ".zip"));
		for (Enumeration e = zip.entries(); e.hasMoreElements();) {
			names.add(e.nextElement().toString());
		}
		zip.close();
		return names;
	}

	@BeforeClass
	public static void startWithOldDays() throws Exception {
		for (String left : new String[] { "SpamEmails", "PossibleSpams" }) {
			DirectoryIO.delete(new File(left));
		}
		message("SpamEmails", OLD, 901, "Okapi sighting");
		message("SpamEmails", TGlob.calculateDateString(-3), 902, "Recent okapi");
		TestServer server = new TestServer();
		server.settings.put("archiveAfter", "10");
		server.settings.put("archiveSpamMessages", "true");
		server.settings.put("archivePossibleSpamMessages", "false");
		ArchiveManager.workInterval = 200;
		server.start();
		// The worker's first run: the message is deleted once its zip is saved
		for (int i = 0; i < 100 && new File("SpamEmails/" + OLD + "/00001_500_" + OLD + "_901.eml").exists(); i++) {
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stop() {
		ServerStarter.shutdown();
	}

	@Test
	public void oldDaysAreZippedAndTheArchiveSearchFindsAMessage() throws Exception {
		String spam = RulesProfile.getFolderName(0, "");
		String name = "00001_500_" + OLD + "_901";
		assertTrue(entries(spam, OLD).containsAll(Arrays.asList(name + ".eml", name + ".rsn")));
		assertFalse(new File(spam + OLD, name + ".eml").exists());
		assertEquals(2, new File(spam + TGlob.calculateDateString(-3)).list().length);

		ArchiveHandler search = new ArchiveHandler();
		search.setParameters("content", OLD, "okapi sighting", false, 0, 0, 0);
		File[] archives = search.getArchiveFolderList(spam + "archives", OLD);
		List found = search.performSearch(archives);
		assertEquals(1, found.size());
		assertEquals("Okapi sighting", ((MessageFileHolder) found.get(0)).getSubject());
		assertEquals(0, search.performSearch(search.getArchiveFolderList(spam + "archives", TGlob.calculateDateString(-11))).size());
	}

	@Test
	public void onlyDaysOlderThanArchiveAfterAreZippedOrDeleted() throws Exception {
		String spam = RulesProfile.getFolderName(0, "");
		String possible = RulesProfile.getFolderName(2, "");
		String tenDays = TGlob.calculateDateString(-10);
		String nineDays = TGlob.calculateDateString(-9);
		String zipped = message(spam, tenDays, 911, "Ten days");
		String kept = message(spam, nineDays, 912, "Nine days");
		// A day already archived: the new message joins the earlier ones in its zip
		String added = message(spam, OLD, 913, "Late arrival");
		message(possible, tenDays, 914, "Ten days");
		message(possible, nineDays, 915, "Nine days");

		ArchiveManager.instance.archiveMessages(spam, "", 0);
		ArchiveManager.instance.archiveMessages(possible, "", 2);

		assertTrue(entries(spam, tenDays).contains(zipped));
		assertTrue(new File(spam + nineDays, kept).exists());
		assertFalse(new File(spam + "archives", nineDays + ".zip").exists());
		List old = entries(spam, OLD);
		assertEquals(4, old.size());
		assertTrue(old.contains(added) && old.contains("00001_500_" + OLD + "_901.eml"));

		assertFalse(new File(possible + tenDays).exists());
		assertEquals(2, new File(possible + nineDays).list().length);
		assertEquals(0, new File(possible + "archives").list().length);
	}
}
