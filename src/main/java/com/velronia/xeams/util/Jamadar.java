package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.db.DBCleaner;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.search.IndexBuilder;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

// ----------------------------------------
// Scheduled janitor that removes older messages from the file system
// and trims the email_address and mail_log data through DBCleaner.
// ----------------------------------------
public class Jamadar implements ScheduledTask{

	/**
	 * The constructor registers the instance with ScheduledTaskManager, so the task runs only
	 * after getInstance has been called once.
	 */
	private static Jamadar instance = null;
	
	public static Jamadar getInstance(){
		if (instance == null)
			instance = new Jamadar();
		return instance;
	}
	
	private Jamadar(){
		ScheduledTaskManager.getInstance().register(this);
	}
		
    public String getScheduledTaskName()        { return "Jamadar - removes older junk messages"; }
    
	
	/**
     * Removes the files in the given folder whose names match
     * one or more digits followed by "_" and the parentId.
     * 
     * @param dir
     * @param parentId
     */
    private void removeMatchingFiles(File dir, int parentId){
        FilenameFilterAdapter fFilter = new FilenameFilterAdapter();
        fFilter.setRegex(true);
        fFilter.setFileType(FilenameFilterAdapter.DIRECTORIES);
        fFilter.acceptExtension("[\\d]+_" + parentId);
        File[] files = dir.listFiles(fFilter);

        // listFiles returns null when dir is not a directory or cannot be read.
        if (files == null) return;
        for (int i=0; i<files.length; i++){
        	LoggingFW.log(Level.DEBUG_INT, this,"Removing: " + files[i]);
        	DirectoryIO.delete(files[i]);
        }       
    }

    
	/**
	 * 
	 * @param numOfDays
	 * @param parentType
	 */
	public void runCleanup(int numOfDays, int parentType){
        
		Connection cn = null;
		try{
	       // Without a pooled connection nothing is cleaned, not even the file system.
	       cn = ConnectionPool.getInstance().getConnection();
		}catch(SQLException ex){
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(),ex);
			return;
		}	
			
		try{
			// ----------------------------------
			// Trim email_address and mail_log to the number of days
			// displayed without search
			// ----------------------------------
			DBCleaner.getInstance().cleanupEmailAddressAndMailLog(cn, AppConfig.getInstance().getNumDaysToDisplayMessagesWithoutSearch());

			// Cut-off: numOfDays 30 gives now minus 30 × 86400000 ms. Only folders dated strictly
			// before it are touched.
			Date cutOffDate = new Date(System.currentTimeMillis() - (86400000L * numOfDays));

			// -------------------------------------
			// In the dated index folders older than the cut-off date,
			// remove the matching files and delete the folder once empty
			// -------------------------------------
			File fRoot = new File(IndexBuilder.getIndexDirectoryRoot());
			File[] files = fRoot.listFiles();
			if (files != null){
				
			    for (int i=0; i<files.length; i++){
                    if (files[i].isDirectory()){
                        String fDirName = files[i].getName();
                        Date dirDate;
                        
                        try{
                            dirDate = TGlob.dateStrToDate(fDirName);
                            if (dirDate.before(cutOffDate)){
                                removeMatchingFiles(files[i], parentType);
                                // Only this parentType's files are removed, so a folder still
                                // holding files of other types is kept.
                                if (DirectoryIO.isFolderEmpty(files[i])) DirectoryIO.delete(files[i]);
                            }                            
                        }catch(InvalidInputException ex){
                            LoggingFW.log(Level.DEBUG_INT, this, "Invalid directory name. Will skip deletion. " + ex.getMessage());
                        }catch(Exception ex){
                            LoggingFW.log(Level.ERROR_INT, this, "Unable to remove " + fDirName + ". " + ex.getMessage(),ex);
                        }    			                                 
                    }                   
                }				
			}
			
			// --------------------------------
			// Delete the dated folders older than the cut-off date
			// from the profile folder of this parent type
			// --------------------------------
			String fDirName;
			Date dirDate;
			fRoot = new File(RulesProfile.getFolderName(parentType, ""));
			files = fRoot.listFiles();
			// A missing or empty profile folder ends the run here, and finally still returns the
			// connection.
			if (files == null || files.length == 0) {
			    return;
			}
			for (int i=0; i<files.length; i++){
                if (files[i].isDirectory()){
                    fDirName = files[i].getName();
                    
                    try{
                        dirDate = TGlob.dateStrToDate(fDirName);
                        if (dirDate.before(cutOffDate)){
                            // Unlike the index folders, profile folders are deleted whole.
                            DirectoryIO.delete(files[i]);
                        }                            
                    }catch(InvalidInputException ex){
                        LoggingFW.log(Level.DEBUG_INT, this, "Invalid directory name. Will skip deletion. " + ex.getMessage());
                    }catch(Exception ex){
                        LoggingFW.log(Level.ERROR_INT, this, "Unable to remove " + fDirName + ". " + ex.getMessage(),ex);
                    }    			            
                }
            }
			
		}catch(Exception ex){
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(),ex);
		}finally{
			ConnectionPool.getInstance().returnConnection(cn);
		}
		
	}
	
	/**
	 * Runs the periodic cleanup unless the server is shutting down.
	 * 
	 */
	public void runScheduledTask(boolean isShutdown) {
		if (isShutdown) return;
		int n;
		
		// ----------------------------
		// Handle all known junk messages
		// ----------------------------
		n = AppConfig.getInstance().getNumDaysToHoldJunkMessages();
		// A setting of 0 or 1 turns cleanup off for that type. Parent types: 0 is known junk, 2 is
		// possible junk, 1 is good.
		if (n > 1) runCleanup(n, RulesProfile.SPAM);

		// ----------------------------
		// Handle possible junk messages
		// ----------------------------
		n = AppConfig.getInstance().getNumDaysToHoldPossibleJunk();
		if (n > 1) runCleanup(n, RulesProfile.POSSIBLE_SPAM);

		// ----------------------------
		// Handle good messages
		// ----------------------------
		n = AppConfig.getInstance().getNumDaysToHoldGoodMessages();
		if (n > 1) runCleanup(n, RulesProfile.GOOD);
		
		// --------------------------------
		// Remove older messages from each user's Junk folder
		// --------------------------------
		List users = UserManager.getInstance().getAllUsers();
		// Every user's Junk folder gets the fixed argument 10, independent of the settings above.
		for (int i=0; i<users.size(); i++){
		    ((User) users.get(i)).getFolders().removeOlderMessages("Junk", 10);
		    // and the user's summary mail, once a report time has passed; UserConfig.xml keeps it sent
		    long lastSent = ((User) users.get(i)).getLastNotificationDate();
		    ((User) users.get(i)).sendNotificationReportIfRequired();
		    if (((User) users.get(i)).getLastNotificationDate() != lastSent) UserManager.getInstance().saveUserInfo();
		}		
	}

}
