package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <p>Title: EmlFileNameFilter </p>
 * <p>Description: EML filename filter.</p>
 */

public class EmlFileNameFilter implements FilenameFilter {
	private int profileId = -1;
	private String profileIdString;
	
	/**
	 * Constructor 
	 */
	public EmlFileNameFilter(){
		// -1 accepts every .eml file, and profileIdString stays null until setProfileId.
		profileId = -1;
	}
	
	/**
	 * Constructor 
	 */
	public EmlFileNameFilter(int id){
		this.profileId = id;
		// The prefix is built here and rebuilt by setProfileId.
		this.profileIdString = TGlob.padStringR( String.valueOf(profileId), 5, '0');
	}

	/**
	 * Custom file name filter for the directory
	 */
	public boolean accept(File dir, String fileName) {
		if ( profileId == -1) {
			// The extension check ignores case, but the prefix check below is case-sensitive.
			return fileName.toLowerCase().endsWith(".eml");
		}

		if ( fileName.toLowerCase().endsWith(".eml")  && fileName.startsWith(profileIdString)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return String representation of the profile id
	 */
	public String getProfileIdString() {
		return this.profileIdString;
	}

	public void setProfileId(int id) {
		profileId = id;
		profileIdString = TGlob.padStringR( String.valueOf(profileId), 5, '0');
	}

}
