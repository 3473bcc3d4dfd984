package com.velronia.commons.util.jrespecific;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

/**
 * Creates objects whose construction depends on the JRE version.
 */
public class JreSpecificHandler {

	/**
	 * Reads the zipped bytes with entry names in UTF-8.
	 */
	public ZipInputStream createZipInputStream(byte[] zippedBytes) {
		return new ZipInputStream(new ByteArrayInputStream(zippedBytes), StandardCharsets.UTF_8);
	}
}
