package com.velronia.commons.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * QuotedPrintable's command encodes a file into file.qp and decodes it back; long lines get soft
 * line breaks that decoding removes.
 */
public class QuotedPrintableTest {

	private static final String LONG = "This is a very long line that goes on and on past the seventy-six character limit of "
			+ "quoted printable lines, so that it needs soft line breaks to be sent.";

	@Test
	public void encodesAndDecodesAFile() throws Exception {
		File plain = new File("qp.txt");
		// A CR before a CRLF, with more input after it
		byte[] data = ("Caf\u00e9 = 5\u00a4,\ttab \r\n" + LONG + "\r\r\n" + LONG + "\r\nend").getBytes("ISO-8859-1");
		Files.write(plain.toPath(), data);
		QuotedPrintable.main(new String[] { "-e", "qp.txt" });
		String encoded = new String(Files.readAllBytes(new File("qp.txt.qp").toPath()), "US-ASCII");
		assertTrue(encoded, encoded.startsWith("Caf=E9 =3D 5=A4,\ttab=20\r\n"));

		plain.delete();
		QuotedPrintable.main(new String[] { "-d", "qp.txt" });
		assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
	}

	@Test
	public void softLineBreaks() throws Exception {
		String encoded = QuotedPrintable.encodeString(LONG);
		String[] lines = encoded.split("\r\n");
		assertTrue(lines.length > 1);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].length() <= 76);
			assertEquals(i < lines.length - 1, lines[i].endsWith("="));
		}
		assertEquals(LONG, QuotedPrintable.decodeString(encoded));
		// One byte a character, both ways; a character above 255 has none
		assertEquals("Caf=E9 ?", QuotedPrintable.encodeString("Caf\u00e9 \u20ac"));
		assertEquals("Caf\u00e9", QuotedPrintable.decodeString("Caf=E9"));

		// "=" then spaces or tabs and a CRLF or LF is a soft break; a hard break comes out as CRLF
		assertEquals("abcdef\r\nnext", QuotedPrintable.decodeString("abc= \t\r\ndef\nnext"));
		assertEquals("abcdef", QuotedPrintable.decodeString("abc=\ndef"));
		try {
			QuotedPrintable.decodeString("abc= x\r\n");
			fail("an \"=\" before text that is not a line break was taken");
		} catch (IOException e) {
		}
	}
}
