package com.velronia.xeams.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the message files (.eml) in the left over messages folder.
 */
final class LeftOverFileFilter implements FilenameFilter {

	LeftOverFileFilter(LeftOverProcessor processor) {
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".eml");
	}
}
