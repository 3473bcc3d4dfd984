package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts temp files created under the manager's application prefix, whatever their instance id.
 */
final class TempFileFilter implements FilenameFilter {

	private TempFileManager manager;

	TempFileFilter(TempFileManager manager) {
		this.manager = manager;
	}

	public final boolean accept(File dir, String name) {
		return name.startsWith(manager.appPrefix + "_");
	}
}
