package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * Creates ZIP input streams that decode the entry names as UTF-8.
 */
public final class Utf8ZipStreamFactory implements ZipStreamFactory {

	@Override
	public final ZipInputStream createZipStream(byte[] bytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		// Same charset as the default constructor, stated explicitly.
		return new ZipInputStream(bais, Charset.forName("UTF-8"));
	}

}
