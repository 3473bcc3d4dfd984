package com.velronia.commons.util.fileio;

/**
 * Creates FileIO instances.
 */
public class FileIOFactory {

	public static FileIO createFileIO() {
		return new FileIO();
	}
}
