package com.velronia.xeams.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files, not folders, whose name contains the given date string.
 */
final class TypedFileFilter implements FileFilter {

	private String date;

	TypedFileFilter(ArchiveManager manager, String date) {
		this.date = date;
	}

	public boolean accept(File file) {
		return file.isFile() && file.getName().indexOf(date) >= 0;
	}
}
