/*
 * Implements file operations with java.io streams and File.renameTo; owner capture and restore are
 * not supported and return false. moveFile tries a rename, retries once after a one-second pause,
 * then falls back to a streamed copy followed by deleting the source.
 */
package com.velronia.commons.util.fileops;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamFileOperations implements FileOperations {

	public StreamFileOperations() {}

	@Override
	public final boolean copyFile(File source, File target) {
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			// Copies in 4096-byte chunks; the loop ends when read returns -1 at end of file.
			final byte[] bytes = new byte[4096];
			int length;
			while ((length = fis.read(bytes)) > 0) {
				fos.write(bytes, 0, length);
			}
			return true;
		} catch (IOException ex) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to copy " + source + " to " + target + ". Error: " + ex.getMessage());
			return false;
		} finally {
			// Each stream is closed in its own try so a failure closing one still lets the other
			// close; close errors are ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	@Override
	public final boolean captureOwner(File file) {
		return false;
	}

	@Override
	public final boolean renameFile(File source, File target) {
		return moveFile(source, target, true);
	}

	@Override
	public final boolean moveFile(File source, File target, boolean deleteTarget) {
		// Renaming a file onto itself is treated as success without touching the disk.
		if (source.equals(target)) {
			return true;
		}
		long size = source.length();
		boolean result = source.renameTo(target);
		if (result) {
			// A rename that reports success but leaves a different length is logged and turned
			// into a failure.
			if (target.length() != size) {
				LoggingFW.log(Level.ERROR_INT, this, "The size of the renamed file does not match original. Original size: " + TGlob.formatNumber(size) + ". Renamed size: " + TGlob.formatNumber(target.length()));
				result = false;
			}
		} else { // Rename failed!, try to sleep and to rename
			try {
				// Waits one second and retries the rename once; an interrupt only cuts the wait
				// short.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {}
			result = source.renameTo(target);
			if (!result) { // rename failed again, fall back to copying
				result = copyFile(source, target);
				if (result) {
					source.delete();
				}
			}
		}
		return result;
	}

	@Override
	public final boolean restoreOwner(File file) {
		return false;
	}

}
