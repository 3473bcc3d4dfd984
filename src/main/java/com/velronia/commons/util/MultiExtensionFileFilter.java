package com.velronia.commons.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and files ending with any of the extensions
 * in a comma separated list, e.g. "txt,log".
 */
public class MultiExtensionFileFilter extends FileFilter {
	private String[] extensions;
	private String description;

	public MultiExtensionFileFilter(String desc, String ext) {
		description = desc;
		extensions = ext.split(",");
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;

		for (int i = 0; i < extensions.length; i++)
			if (f.getName().endsWith(extensions[i].trim())) return true;
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
