package com.velronia.xeams.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Picks the log files, including rolled over ones such as Xeams.log.1, for the zip sent to
 * support.
 */
final class LogsZipSource implements FilenameFilter {

	LogsZipSource(LogSubmitter submitter) {
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().indexOf(".log") > 0;
	}
}
