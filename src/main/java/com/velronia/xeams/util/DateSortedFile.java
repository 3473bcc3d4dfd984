package com.velronia.xeams.util;

import java.io.File;

public class DateSortedFile extends File {

	/**
	 * Constructor for DateSortedFile.
	 * @param pathname
	 */
	public DateSortedFile(String pathname) {
		super(pathname);
	}

	/* (non-Javadoc)
	 * @see java.io.File#compareTo(java.io.File)
	 */
	@Override
	public int compareTo(File pathname_org){
		
		// A file that does not exist compares equal to anything.
		if(!pathname_org.exists()){
			return 0;
		}
		// Newest first
		return Long.compare(pathname_org.lastModified(), lastModified());
	}
}
