package com.velronia.xeams.util;

import static org.junit.Assert.*;

import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LeftOverProcessorTest {

	@Test
	public void aMessageLeftOverAtStartIsScoredAndTheFolderRemoved() throws Exception {
		DirectoryIO.delete(new File("GoodEmails"));
		File leftOver = new File("LeftOverMessages");
		leftOver.mkdirs();
		Files.write(new File(leftOver, "1234_1.eml").toPath(), ("X-SMRecipient: carol@example.com\r\n"
				+ "From: dan@example.org\r\nSubject: Left behind walrus\r\n\r\nStill here.\r\n").getBytes("US-ASCII"));

		new TestServer().start();
		for (int i = 0; i < 40 && leftOver.exists(); i++) {
			Thread.sleep(250);
		}
		ServerStarter.shutdown();

		assertFalse(leftOver.exists());
		File[] scored = new File("GoodEmails", TGlob.calculateDateString()).listFiles((dir, name) -> name.endsWith(".eml"));
		assertEquals(1, scored.length);
		assertTrue(new String(Files.readAllBytes(scored[0].toPath()), "US-ASCII").contains("Subject: Left behind walrus"));
	}
}
