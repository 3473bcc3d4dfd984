package com.velronia.commons.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and files ending with the extension.
 */
public class ExtensionFileFilter extends FileFilter {
	private String extension;
	private String description;

	public ExtensionFileFilter(String desc, String ext) {
		description = desc;
		extension = ext;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;

		return f.getName().endsWith(extension);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
