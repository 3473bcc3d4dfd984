package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Moves stored messages between folder types, together with their report entries, personal folder
 * copies and database row.
 */
public class MessageMover {
	
	/**
	 * Adds a new message to the system. Only program 1 does anything here: when it runs as a cluster slave,
	 * the saved file name is reported to the master.
	 * @param messageFile
	 */
	public void addMessage( MessageFileHolder messageFile ){
		// Any program other than 1 returns at once, so nothing is reported to the master.
		if ( AppConfig.CURRENT_PROG != AppConfig.PROG_XEAMS ){
			return;
		}
		
		// Tell the master that a file has been saved here
		if ( AppConfig.getInstance().isClusterSlaveEnabled() ){
			SlaveFacade.getInstance().sendSavedFileName( messageFile );
		}
	}

	/**
	 * Adds the given filename to the list of messages to be processed. Not implemented.
	 * @param fileName
	 * @param folderType
	 * @return never returns; always throws a RuntimeException
	 */
	public boolean addMessage( String fileName, int folderType ){
		// Callers reaching this, including the remote branch of handleRemoteMove, get the
		// exception rather than a return value.
		throw new RuntimeException( "This method is not implemented yet" );
	}
	
	/**
	 * This method check whether the given fileName is a remote file or not. If it is remote file, then is moves it locally
	 */
	public boolean handleRemoteMove(int sourceServer, String fileName, int fromType, int toType) {
		// Only a cluster master looks for files on other servers; any other node always falls
		// through to the local move.
		if (AppConfig.getInstance().isClusterMaster() == false) {
			return false;
		}
		
		// A local file returns false so that moveMessage carries out the ordinary local move
		// itself.
		if (MessageMover.fileExists(fileName, fromType)) { // The file is a local file wait for the usual behavior to happen
			return false;
		}

		// Since the file is not local, try finding the file on a remote server
		boolean movedRemotely = MasterFacade.getInstance().moveRemoteFile(sourceServer, fileName, fromType, toType);
		// The database is touched only when the remote server reports success; otherwise the
		// caller goes on to try a local move.
		if (movedRemotely) {
			updateDatabase(fileName, toType);
			addMessage(fileName, toType);
			return true;
		}

		return false;
	}
	
	/**
	 * Checks whether the given file exists or not
	 */
	private static boolean fileExists(String fileName, int folderType) {
		// If the file name cannot be parsed into a holder, the file counts as not local.
		MessageFileHolder holder;
		try {
			holder = new MessageFileHolder(fileName, folderType);
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.MessageMover", e.getMessage(), e);
			return false;
		}
		
		File testFile = null;
		// The folder is picked from the date inside the file name, so a file of another date in
		// the same folder type is not found.
		String folderPath = RulesProfile.getFolderName(folderType, holder.getFileDate());
		testFile = new File(folderPath + TGlob.FILE_SEP + fileName);

		// If the file does not exists locally, then it is remote
		return testFile.exists();
	}

	/**
	 * Moves the report entries and the personal folder copies of the given message for each of its
	 * recipients from one folder type to another.
	 *  
	 * @param srcFile
	 * @param folderTypeFrom
	 * @param folderTypeTo
	 * @param profileNum
	 */
	private void moveReportRecipients( File srcFile, int folderTypeFrom, int folderTypeTo, int profileNum ){
		// Without a collector for this profile, neither the report entries nor the personal folder
		// copies are moved.
		ReportCollector reportCollector = ReportCollectorManager.getInstance().getCollector( profileNum );
		if ( reportCollector == null ){
			return;
		}
		
		try {
			// The file is read from its current location, so this has to run before it is renamed
			// away.
			byte[] fileBytes = TGlob.readFileToBytes( srcFile );
			FormattedEmail fEmail = new FormattedEmail( fileBytes );
			
	    	// Collect recipient statistics here
	        String recipient[] = fEmail.getMimeMessage().getHeader("X-SMRecipient");
	        // A message without X-SMRecipient headers moves no report entries and no personal
	        // copies.
	        if (recipient != null) {
				for (int i = 0; i < recipient.length; i++) {
	                
	        		// Collect recipients reports
	        		reportCollector.moveRecipientFile(recipient[i], srcFile.getName(), folderTypeFrom, folderTypeTo );
	        		
	        		// Move the original file to recipient's personal folder
	        		User user;
	        		user = UserManager.getInstance().getUser( recipient[i] ); // Try with the user name first
	        		if ( user == null ){
	        			// A recipient that matches neither a user name nor an email address gets
	        			// no personal folder move.
	        			user = UserManager.getInstance().getUserByEmail( recipient[i] ); // If user name doesn't work, then try with email address
	        		}
	        		if ( user != null ){
	        			user.getFolders().moveMessage( srcFile, folderTypeFrom, folderTypeTo );
	        		}
				}
			}

	        
		} catch( Exception e ){
			// One failure stops the loop, so later recipients are skipped, and the caller still
			// goes ahead with the move.
			LoggingFW.log( Level.WARN_INT, this, "Unable to move file " + srcFile.getName() + " from one type to another. Message = " + e.getMessage());
		}
		
	}
	
	
	/**
	 * Moves a message from one type to another.
	 * The algorithm moves the files first. If the file transfer is successful, then the database is
	 * updated. Hence, there is a slight possibility of database being behind the movement status.
	 * @param fileName
	 * @param folderTypeFrom
	 * @param folderTypeTo
	 * @return true if the message was moved, false otherwise
	 */
	public boolean moveMessage( String fileName, int folderTypeFrom, int folderTypeTo, int profileNum ){
		
		// Passes profileNum as the source server; a true result means the remote path handled the
		// move.
		if( this.handleRemoteMove(profileNum, fileName, folderTypeFrom, folderTypeTo) ) {
			return true;
		}
		
		// The date parsed from the name selects the dated sub folder on both sides.
		String dateStr = MessageFileHolder.parseFileDate( fileName );
		String filePathName        = RulesProfile.getFolderName( folderTypeFrom, dateStr ) + TGlob.FILE_SEP + fileName;
		String filePathNameTo      = RulesProfile.getFolderName( folderTypeTo, dateStr ) + TGlob.FILE_SEP + fileName;
		// Drops the last four characters, e.g. "abc.eml" gives "abc.rsn". A name shorter than four
		// characters throws StringIndexOutOfBoundsException.
		String filePathNameRsn     = RulesProfile.getFolderName( folderTypeFrom, dateStr ) + TGlob.FILE_SEP + fileName.substring( 0, fileName.length() - 4 ) + ".rsn";
		String filePathNameRsnTo   = RulesProfile.getFolderName( folderTypeTo, dateStr )   + TGlob.FILE_SEP + fileName.substring( 0, fileName.length() - 4 ) + ".rsn";
		File currentFile =  new File( filePathName );
		File currentRsnFile =  new File( filePathNameRsn );
		File targetFile = new File( filePathNameTo );
		File targetRsnFile = new File( filePathNameRsnTo );
		
		// Both the message and its reason file must exist, or nothing is moved and false is
		// returned.
		if ( currentFile.exists() && currentRsnFile.exists() ){
			
			// To update the report recipient statistics, first collect recipient information
			this.moveReportRecipients( currentFile, folderTypeFrom, folderTypeTo, profileNum );
			
			// Move the message and its reason file to the target folder
			if ( currentFile.renameTo( targetFile ) && 
				 currentRsnFile.renameTo( targetRsnFile )  ) {
				// Reached only when both renames succeed. If the second rename fails, the message
				// file stays at the target and the row keeps its old type.
				updateDatabase( fileName, folderTypeTo );
				return true;
			} // end-if
		} // end-if
		
		return false;

	}

	/**
	 * Sets the stored message type of the row found by the file's serial number. A missing row or
	 * any error is only logged.
	 */
	public void updateDatabase( String fileName, int folderType ){
		
		Connection con;
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
			// No connection was taken, so there is nothing to hand back to the pool.
			return;
		}

		ExMAILLOG exMAILLOG = new ExMAILLOG( con );
		
		// Update the message type in the database too
		try {
			MessageFileHolder mfh = new MessageFileHolder( fileName, folderType, false );
			int serialNumber = mfh.getSerialNumber();
			
			// When no row has this serial number, nothing is written.
			if ( exMAILLOG.fetchByPk( new Integer( serialNumber ))){
				exMAILLOG.setMSGTYPE( RulesProfile.getMessageTypeStr( folderType ));
				exMAILLOG.post();
			}
		} catch (VelroniaException e) {
			LoggingFW.log( Level.ERROR_INT ,this ,"Unable to update database. " + e.getMessage(), e );
		} catch(SQLException se) {
			LoggingFW.log( Level.ERROR_INT ,this ,"Unable to update database. " + se.getMessage(), se );
		} finally{
			
			// Return the connection to the pool
			ConnectionPool.getInstance().returnConnection( con );
			
		} // end-finally

	}


	
	
}
