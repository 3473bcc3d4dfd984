package com.velronia.xeams.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Selects the jar files of the lib directory for the Rules Engine's class path.
 */
class LibJarFilter implements FilenameFilter {
	LibJarFilter(EngineStarter starter) {
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(".jar");
	}
}
