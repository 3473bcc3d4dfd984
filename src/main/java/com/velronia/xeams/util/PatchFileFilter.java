package com.velronia.xeams.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Selects the files of the patches directory that EngineStarter applies: jar files and the web
 * front end's webfront.zip.
 */
class PatchFileFilter implements FilenameFilter {
	PatchFileFilter(EngineStarter starter) {
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(".jar") || name.equalsIgnoreCase("webfront.zip");
	}
}
