/*
 * Contract for copying, moving and renaming files and for saving then restoring a file's owner,
 * with operations reporting success as a boolean.
 */
package com.velronia.commons.util.fileops;

import java.io.File;
import java.io.IOException;

public interface FileOperations {
	public boolean copyFile(File source, File target);
	public boolean captureOwner(File file) throws IOException;
	public boolean renameFile(File source, File target);
	public boolean moveFile(File source, File target, boolean deleteTarget);
	public boolean restoreOwner(File file) throws IOException;
}
