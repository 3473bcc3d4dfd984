package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;

/**
 * Prepares the folders the archive handling relies on.
 */
public class StartupHelper {

	/**
	 * Creates the archives folder of the spam, good and possible spam folders if it is missing.
	 */
	public static void init() {
		for (int type = 0; type < 3; type++) {
			File archives = new File(RulesProfile.getFolderName(type, "") + File.separator + "archives");
			if (!archives.exists() && !archives.mkdirs()) {
				LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.StartupHelper", "Could not create folder " + archives.getPath());
			}
		}
	}
}
