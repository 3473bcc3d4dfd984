package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * This filter accepts only those files whose names hold a date on or after the specified cutoff date
 */
public class ArchiveFileFilter implements FileFilter {

	private Date cutoffDate = null; 
	
	public ArchiveFileFilter( Date cutoffDate){
		this.cutoffDate = cutoffDate;
	}
	
	public boolean accept( File pathname) {
		String filename = pathname.getName();
		try {
			// The archives are named by their date, e.g. 20070823.zip
			int dot = filename.lastIndexOf( '.');
			Date fileDate = TGlob.dateStrToDate( dot > 0 ? filename.substring( 0, dot) : filename);
			// A file dated exactly at the cutoff is accepted; only strictly earlier dates are
			// rejected.
			if ( fileDate.compareTo( cutoffDate) < 0)
				return false;
			else
				return true;
		} catch ( InvalidInputException iie){
			// Names that do not parse as a date are rejected and logged.
			LoggingFW.log( Level.ERROR_INT, this, "InvalidInputException on creating date from file string " + filename +  "Reason" + iie.getMessage());
			return false;
		}
	}

}
