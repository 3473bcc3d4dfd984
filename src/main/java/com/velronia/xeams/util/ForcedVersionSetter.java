package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.io.File;

/**
 * This class defaults the version of the engine to the supplied number. It does by checking if a 
 * specific file exists. If yes, it reads the version number from inside the file. After successfully
 * reading, it deletes the file. 
 */
public class ForcedVersionSetter {
	private static ForcedVersionSetter instance = null;
	
	private ForcedVersionSetter() {
	}
	
	public static ForcedVersionSetter getInstance() {
		if (instance == null) {
			instance = new ForcedVersionSetter();
		}
		return instance;
	}
	
	
	/**
	 * One-shot: the file is deleted after a successful parse, so only the first call after it
	 * appears returns the forced value. Unparsable content returns the default and leaves the file
	 * in place.
	 */
	public int getVersion(int defaultVersion) {
		File file = new File("ForcedVersion.txt");
		if (file.exists()) {
			try {
				int forcedVersion = Integer.parseInt(TGlob.getFileContents(file).trim());
				file.delete();
				return forcedVersion;
			} catch (Throwable e) {
				// do nothing
				return defaultVersion;
			}
		} else {
			return defaultVersion;
		}
	}
}
