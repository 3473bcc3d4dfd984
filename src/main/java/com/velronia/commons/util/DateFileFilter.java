package com.velronia.commons.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files by their last modified date.
 */
public class DateFileFilter implements FileFilter {
	private int dateType;
	private long date;

	/**
	 * @param dateType	0 accepts files last modified before the date; any other value
	 * 					accepts files last modified on or after it
	 * @param date		The date in milliseconds since the epoch
	 */
	public DateFileFilter(int dateType, long date) {
		this.dateType = dateType;
		this.date = date;
	}

	public boolean accept(File file) {
		if (dateType == 0)
			return file.lastModified() < date;
		return file.lastModified() >= date;
	}
}
