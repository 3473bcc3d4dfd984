package com.velronia.xeams.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.xeams.popxeams.panel.MailSettings;

public class PopProfileAdapterTest {

	@Test
	public void readsAProfileAndSavesItBackWithAChangedValue() throws Exception {
		File data = Files.createTempDirectory("xeams").toFile();
		new File(data, "config").mkdirs();
		System.setProperty("xeams.data.directory", data.getPath());
		File profile = new File(data, "config/PMP_home.xml");
		Files.write(profile.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XeamsPopImapProfile>\n"
				+ "\t<email>pop.example.com</email>\n\t<fullName>110</fullName>\n\t<host>jane</host>\n"
				+ "\t<profileName>secret &amp; more</profileName>\n\t<protocol>jane@example.com</protocol>\n"
				+ "\t<password>bob@example.com</password>\n\t<uid>Hello</uid>\n</XeamsPopImapProfile>\n").getBytes("UTF-8"));

		MailSettings ms = new MailSettings();
		assertTrue(new PopProfileAdapter().readProfile(ms, "home"));
		assertEquals("pop.example.com", ms.getServer());
		assertEquals("secret & more", ms.getPassword());

		ms.setPort("995");
		new PopProfileAdapter().saveProfile(ms, "home");

		MailSettings again = new MailSettings();
		assertTrue(new PopProfileAdapter().readProfile(again, "home"));
		assertEquals("995", again.getPort());
		assertEquals("secret & more", again.getPassword());
		assertEquals("Hello", again.getSubject());
		assertFalse(new PopProfileAdapter().readProfile(new MailSettings(), "missing"));
	}
}
