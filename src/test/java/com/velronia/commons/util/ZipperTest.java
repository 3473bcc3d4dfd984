package com.velronia.commons.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Zipper's command zips a folder with its sub folders; the zip's entries are relative to the
 * folder and come back out to the same tree.
 */
public class ZipperTest {

	private static String run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Zipper.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void zipsAFolderWithNestedFolders() throws Exception {
		DirectoryIO.delete(new File("zip"));
		write("zip/folder/a.txt", "first");
		write("zip/folder/sub/b.txt", "second");
		write("zip/folder/sub/deeper/c.txt", "third");
		new File("zip/folder/empty").mkdirs();

		assertEquals("zip/out.zip created successfully", run("-f", "zip/folder", "-t", "zip/out.zip").trim());
		List<String> entries = Zipper.extractContents("zip/out.zip");
		Collections.sort(entries);
		assertEquals("[a.txt, sub/b.txt, sub/deeper/c.txt]", entries.toString());
		assertFalse(new File("zip/out.zip.tmp").exists());

		List<String> extracted = new ArrayList<String>();
		assertEquals(3, Zipper.extractZipFile("zip/out.zip", "zip/back/", null, extracted));
		assertEquals("third", new String(Files.readAllBytes(new File("zip/back/sub/deeper/c.txt").toPath()), "UTF-8"));
		assertEquals("first", new String(Files.readAllBytes(new File("zip/back/a.txt").toPath()), "UTF-8"));

		assertTrue(run("-f", "zip/missing", "-t", "zip/none.zip").contains("Error: Directory zip/missing is invalid"));
		assertFalse(new File("zip/none.zip").exists());
		assertTrue(run("-f", "zip/folder").startsWith("Usage: Zipper"));
	}
}
