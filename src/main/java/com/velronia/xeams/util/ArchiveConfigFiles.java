package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class zips the configuration files from the Xeams installation folder into its archives folder
 */
public class ArchiveConfigFiles {

	/**
	 * Deletes every file in the archives folder whose name does not match an archive of the last 7 days
	 */
	public void delete7DaysOldArchive( String parent, String prefix, String suffix) {
		ArrayList<String> shouldBretainedList = new ArrayList<String>( 8);
		GregorianCalendar gcal = new GregorianCalendar();
		// Today's name goes first; the loop adds the six previous days, giving seven names in all.
		shouldBretainedList.add( 0, prefix + TGlob.calculateDateString( gcal.getTime()) + suffix);
		// Create s list of files that should be retained
		for ( int ctr = 1; ctr < 7; ctr++) {
			gcal.add( Calendar.DATE, -1);
			shouldBretainedList.add( ctr, prefix + TGlob.calculateDateString( gcal.getTime()) + suffix);
		}
		// List the files from the archive folder. If file exists in the <code>shouldBretainedList</code>, retain it, otherwise delete
		File archiveFolder = new File( parent + "/archives");
		if ( archiveFolder.exists()) {
			File[] archiveArray = archiveFolder.listFiles();
			for ( int ctr = 0; ctr < archiveArray.length; ctr++) {
				boolean retainFlag = false;
				for ( int ctrCtr = 0; ctrCtr < shouldBretainedList.size(); ctrCtr++) {
					// Case-insensitive name match. Every other file in the archives folder is
					// deleted, not just older CONFIG_ zips.
					if ( shouldBretainedList.get( ctrCtr).equalsIgnoreCase( archiveArray[ ctr].getName())) {
						retainFlag = true;	
						break;
					}
				}
				// Delete the file if flag is false
				if ( !retainFlag)			
					archiveArray[ ctr].delete();
			}
		}			
	}

	/**
	 * Archives the specified folder
	 */
	public void createArchive( String parent, String prefix, String suffix) {
		File archiveDir = new File( parent + "/archives");
		if ( !archiveDir.exists()) {
			if ( !archiveDir.mkdir()) {
				LoggingFW.log( Level.ERROR_INT, this, "Could not create folder for ArchiveData");
				return;
			}
		}
		// Uses the same TGlob date string as the retention list, so the archives it makes match
		// those kept names. A second run on the same day reuses the file name.
		String datetime = TGlob.calculateDateString();
		String filename = archiveDir.getPath() + "/" + prefix + datetime + suffix;
		try {
			// Create a zipper and add the directory
			Zipper zipper = new Zipper( filename, true);
			zipper.setDeleteAfterAdding( false); // Do not delete
			zipper.setPreserveDirectories( false);
			zipper.add( parent, "*.*");
			zipper.save();
		} catch ( VelroniaException se){
			// Zip failures are only logged; no exception leaves this method.
			LoggingFW.log( Level.WARN_INT, this, se.getMessage(), se);
		} catch (InvalidInputException iie) {
			LoggingFW.log( Level.WARN_INT, this, iie.getMessage(), iie);
		} catch ( IOException ioe) {
			LoggingFW.log( Level.WARN_INT, this, ioe.getMessage(), ioe);
		}
	}

	/**
	 * Creates an archive for the configuration files
	 */
	public void createConfigArchive( String xeamsHomeFolder, boolean archive) {
		// Pruning runs before the new archive is made and only when archive is true; otherwise old
		// archives stay.
		if ( archive) {
			// Remove archives older than 7 days
			delete7DaysOldArchive( xeamsHomeFolder, "CONFIG_", ".zip");
		}
		createArchive( xeamsHomeFolder, "CONFIG_", ".zip");
	}
	
}
