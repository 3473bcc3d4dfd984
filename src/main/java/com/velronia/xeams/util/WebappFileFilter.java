package com.velronia.xeams.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Visits the entries of the web application that webfront.zip unpacked and selects its files.
 */
class WebappFileFilter implements FileFilter {
	WebappFileFilter(EngineStarter starter) {
	}

	public boolean accept(File pathname) {
		return pathname.isFile();
	}
}
