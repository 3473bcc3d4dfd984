/*
 * Performs file operations through java.nio.file, logging failures instead of throwing, except the
 * owner calls, which pass IOException on. captureOwner and restoreOwner share the owner and
 * ownedFile fields, so a capture must come before the restore of the same file, and only the last
 * captured file is remembered. renameFile delegates to moveFile, which tries an NIO move first and
 * on other I/O errors falls back to copyFile plus deleting the source.
 */
package com.velronia.commons.util.fileops;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;

public final class NioFileOperations implements FileOperations {

	private UserPrincipal owner = null;
	private File ownedFile = null;

	public NioFileOperations() {}

	@Override
	public final boolean copyFile(File source, File target) {
		try {
			// Without REPLACE_EXISTING this fails when the target already exists; COPY_ATTRIBUTES
			// carries over file attributes such as the modification time.
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		} catch (IOException ex) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to copy " + source + " to " + target + ". Error: " + ex.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public final boolean captureOwner(File file) throws IOException {
		// NOFOLLOW_LINKS reads the owner of a symbolic link itself rather than of the file it
		// points to.
		owner = Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS);
		this.ownedFile = file;
		return true;
	}

	@Override
	public final boolean renameFile(File source, File target) {
		return moveFile(source, target, true);
	}

	@Override
	public final boolean moveFile(File source, File target, boolean deleteTarget) {
		try {
			// The size is taken before the move so the moved file can be checked against it; a
			// mismatch is logged and the method returns false.
			long size = source.length();
			Path ret = Files.move(source.toPath(), target.toPath());
			if (ret.toFile().exists()) {
				if (target.length() != size) {
					LoggingFW.log(Level.ERROR_INT, this, "The size of the renamed file does not match original. Original size: " + TGlob.formatNumber(size) + ". Renamed size: " + TGlob.formatNumber(ret.toFile().length()));
				} else {
					return true;
				}
			}
		} catch (FileAlreadyExistsException fafe) {
			// An existing target counts as failure and skips the copy fallback.
			return false;
		} catch (UnsupportedOperationException e) {
			return false;
		} catch (IOException e) { // fall back to copying
			// Other I/O failures fall back to a copy, after which the source is removed.
			if (copyFile(source, target)) {
				if (source.delete()) {
					return true;
				}
				// Removes the copy so the file is not left in both places.
				target.delete();
				LoggingFW.log(Level.ERROR_INT, this, "Unable to remove " + source + " after copying it to " + target + ". Error: " + e.getMessage());
			} else {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to rename " + source + " to " + target + ". Error: " + e.getMessage());
			}
		}
		return false;
	}

	@Override
	public final boolean restoreOwner(File file) throws IOException {
		if ((this.ownedFile.equals(file)) && (owner != null)) {
			Files.setOwner(file.toPath(), this.owner);
			return true;
		}
		return false;
	}

}
