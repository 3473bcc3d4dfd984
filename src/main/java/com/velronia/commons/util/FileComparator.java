package com.velronia.commons.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name.
 */
public class FileComparator implements Comparator<File> {

	public int compare(File f1, File f2) {
		return f1.getName().compareTo(f2.getName());
	}
}
