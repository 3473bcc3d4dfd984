package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;

/**
 * Moves message and reason files from the top of each folder into their dated sub folders.
 */
public class MessagePathFixer {

	public MessagePathFixer(){

	}
	
	
	// Relocates the message files of all folders on a background thread
	public void fixNow(){
		// Runs in a separate thread, so fixNow returns before any file is moved.
		Thread t = new Thread(new FixerTask());
		t.start();
	}

	
	/**
	 * Relocates the files of the given folder into their dated sub folders
	 * @param folderPath
	 */
	static void relocateFiles( String folderPath, int folderType ){
		
		File folderFiles = new File( folderPath );
		// A missing path or a plain file is ignored.
		if ( folderFiles.exists() == false || folderFiles.isDirectory() == false ){
			return;
		}

		File files[] = folderFiles.listFiles();
		File file;
		for ( int i = 0; i < files.length; i++ ){
			file = files[i];
			// Only .eml and .rsn files are moved. Dated sub folders are directories and are left
			// alone, so a second run finds nothing new to move.
			if ( file.getName().endsWith( ".rsn" ) || file.getName().endsWith( ".eml" )){
				String date = MessageFileHolder.parseFileDate( file.getName() );
				// Called only to create the dated folder; the returned name is not used.
				RulesProfile.getFolderName( folderType, date, true ) ; // If the folder doesn't exists, create it
				
				// Relocate this file
				File newFile = new File( folderPath + date + TGlob.FILE_SEP +
						file.getName());
				// When a rename fails, the file stays where it is and a later run tries it again.
				file.renameTo( newFile );
				
			} // end-if
		} // end-for
	} // end-method
	
	
	// Relocates the files of folder types 1, 2 and 0
	private void fixAllFolders(){
		relocateFiles( RulesProfile.getFolderName( RulesProfile.GOOD, "" ), RulesProfile.GOOD );
		relocateFiles( RulesProfile.getFolderName( RulesProfile.POSSIBLE_SPAM, "" ), RulesProfile.POSSIBLE_SPAM );
		relocateFiles( RulesProfile.getFolderName( RulesProfile.SPAM, "" ), RulesProfile.SPAM );
	}
	
	
	private class FixerTask implements Runnable {
		public void run(){
			fixAllFolders();
		}
	}
	
	
}
