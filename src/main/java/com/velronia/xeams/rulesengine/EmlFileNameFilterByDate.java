package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <p>Title: EmlFileNameFilterByDate </p>
 * <p>Description: EML filename filter by profile id and date</p>
 */

public class EmlFileNameFilterByDate implements FilenameFilter {
	private String fileDate;			// Files on or after this date are accepted
	private int profileId;				// -1 --> ignore
	
	/**
	 * Constructor 
	 */
	public EmlFileNameFilterByDate(String fd, int id){
		fileDate = fd;
		profileId = id;
	}
	
	/**
	 * Custom file name filter for the directory
	 */
	public boolean accept(File dir, String fileName) {
		if ( !fileName.toLowerCase().endsWith(".eml") ) {
			return false;			// Only need to do anything with ".eml" files
		}

		MessageFileHolder mfh;
		try {
			// File names MessageFileHolder rejects are logged and skipped rather than ending the
			// listing.
			mfh = new MessageFileHolder( fileName, 1);
		} catch ( VelroniaException se) {
			LoggingFW.log(Level.DEBUG_INT, this, se.getMessage() );
			return false;
		}
		
		// Check for profile id first
		if (profileId != -1) {
			// The profile is checked first, so files of other profiles skip the date test.
			if ( mfh.getProfileId() != profileId){
				return false;			// Not interested.
			}
		}
		
		
		// A null or blank date turns the date check off.
		if ( fileDate == null || fileDate.trim().length() == 0 ) {
			return true;
		} else {
			String dateInFile = mfh.getFileDate();
			
			// Compare the date strings
			if ( dateInFile.compareTo(fileDate) >= 0 ){
				return true;
			} else {
				return false;
			}
		}
	}
}
