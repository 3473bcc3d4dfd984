/*
 * Creates a ZipInputStream for reading ZIP data supplied as a byte array.
 */
package com.velronia.commons.util.zip;

import java.util.zip.ZipInputStream;

public interface ZipStreamFactory {
	public ZipInputStream createZipStream(byte[] bytes);
}
