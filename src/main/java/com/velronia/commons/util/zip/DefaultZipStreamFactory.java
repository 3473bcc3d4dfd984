/*
 * Wraps a byte array in a ZipInputStream so ZIP data held in memory can be read entry by entry.
 */
package com.velronia.commons.util.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public final class DefaultZipStreamFactory implements ZipStreamFactory {

	@Override
	public final ZipInputStream createZipStream(byte[] bytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		return new ZipInputStream(bais);
	}

}
