package com.velronia.commons.util.fileio;

import com.velronia.commons.util.fileops.FileOperations;
import com.velronia.commons.util.fileops.NioFileOperations;

import java.io.File;
import java.io.IOException;

/**
 * Renames files and keeps the owner of a file while it is rewritten: readOwnerInfo before the
 * file is replaced, saveOwnerInfo on the new file afterwards. The work is done by
 * NioFileOperations.
 */
public class FileIO {

	private final FileOperations fileOperations = new NioFileOperations();

	/**
	 * Remembers the owner of the file. Returns true if it was read.
	 */
	public boolean readOwnerInfo(File file) throws IOException {
		return fileOperations.captureOwner(file);
	}

	/**
	 * Sets the owner remembered by readOwnerInfo on the same file.
	 */
	public void saveOwnerInfo(File file) throws IOException {
		fileOperations.restoreOwner(file);
	}

	/**
	 * Returns false if the file could not be renamed.
	 */
	public boolean renameFile(File source, File target) {
		return fileOperations.renameFile(source, target);
	}
}
