package com.velronia.commons.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * SequenceGenerator's command, run as a user runs it (it ends the JVM): it lists the sequences of
 * sequence.dat, sets the one named, and x ends it; the next run lists what the last one saved.
 */
public class SequenceGeneratorTest {

	private static String run(File dir, String input) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SequenceGenerator.class.getName()).directory(dir).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(input.getBytes());
		in.close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void setsAndListsSequences() throws Exception {
		File dir = new File("sequences").getAbsoluteFile();
		DirectoryIO.delete(dir);
		dir.mkdirs();
		String out = run(dir, "invoice\n100\norders\n7\ninvoice\n50\nx\n");
		assertTrue(out, out.contains("invoice = 100\n"));
		assertTrue(out, out.contains("orders = 7\n"));
		assertTrue(out, out.endsWith("Done...\n"));
		assertTrue(new File(dir, "sequence.dat").exists());

		out = run(dir, "x\n");
		assertTrue(out, out.contains("invoice = 100\n"));
		assertTrue(out, out.contains("orders = 7\n"));
		assertFalse(out, out.contains("= 50"));
	}
}
