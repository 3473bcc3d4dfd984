/*
 * Keeps one user's mail store on disk: a directory under the data directory, named from the user
 * name with '@' turned into '_', where each folder is a subdirectory with sibling data (.dat),
 * index (.idx) and header (.hdr) files. Most methods build the folder path, open an
 * EmailRecordFile on it, then read, append, delete or update records and close the file before
 * returning, so no handle is shared between calls. Header counts are kept in a Properties file
 * beside each folder and are rewritten after saves and compaction. markRepositoryForCorrection
 * writes .err markers that fixRepository later picks up to check and expunge folders. saveEmail
 * runs the user's filters to choose the destination folders and then appends one record per
 * folder.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileutils.DiskBackedArray;
import com.velronia.commons.fileutils.EmailRecordFile;
import com.velronia.commons.fileutils.IntegrityReport;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.MessageFileNameParser;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * 
 * Represents a User Folder.
 * 
 * Repository for these folders is located under -
 * <DATA_DIRECTORY>UserRepository
 * 
 */
public class UserFolders {

   /**
    * Names of the three default folders; the constructor creates them with their files, and
    * deleteCustomFolder and renameFolder refuse them, compared case-insensitively.
    */
   public static final String FOLDER_INBOX = "Inbox";
   
   public static final String FOLDER_JUNK = "Junk";
   
   public static final String FOLDER_POSSIBLE_JUNK = "PossibleJunk";
   
   
   /**
    * Extensions appended to a folder's path to reach its record data file, its index file and its
    * Properties header file.
    */
   public static final String DATA_FILE_EXT = ".dat";
   
   public static final String HEADER_FILE_EXT = ".hdr";
   
   public static final String INDEX_FILE_EXT = ".idx";
   
   
   /**
    * Keys used with getFolderStatusCount and the header file; NextUID is never stored but is
    * computed from the index file length.
    */
   public static final String HDR_NEXTUID = "NextUID";

   public static final String HDR_UNSEEN = "Unseen";

   public static final String HDR_TOTAL = "Total";
   
   public static final String HDR_RECENT = "Recent";
   
   /**
    * When absent from the header, adjustHeaderCounts writes 10 for this key, and expungMessageFile
    * adds one to it after each compaction.
    */
   public static final String HDR_UIDNEXTVALIDITY = "UidNextValidity";
   
   
   /**
    * Kept as given; '@' is replaced by '_' only when the repository path is built.
    */
   private String userName;
   

   /**
    * Creating an instance touches the disk: the default folders and their files are created if
    * missing, and existing ones are kept because mkdirs runs only when the directory is absent and
    * createNewFile does not overwrite.
    */
   public UserFolders( String pUserName ) {
      this.userName = pUserName;
      
      this.ensureRepositoryFolders();
   }
   
   
   
   /**
    * Returns null on success or a message for the caller to show. "../x" style names are rejected
    * by the canonical path check. Only the folder's directory is passed to DirectoryIO.delete; the
    * sibling .dat, .idx and .hdr files are not touched by this method.
    */
   public synchronized String deleteCustomFolder( String pFolderName ) {

      if (  UserFolders.isDefaultFolder( pFolderName ) == true  ) {
         return ( "Cannot delete a default folder" );
      }
      
      if ( this.isWithinUserRepository( pFolderName ) == false ) {
         return ( "Unable to delete folder " + pFolderName + ". Ensure it is not opened by other users" );
      }
      
      String usersRepository = this.getRepositoryPathForThisUser();
      
      File dirToBeDeleted = new File( usersRepository + pFolderName );
      if ( DirectoryIO.delete( dirToBeDeleted ) == false ) {
         return ( "Unable to delete folder " + pFolderName + ". Ensure it is not opened by other users" );
      }
      
      return ( null );  // null => success
   }
   
   
   /**
    * Deletes every uid from pFromUid to pToUid, both included; nothing happens when pFromUid is
    * greater than pToUid. A failure on one uid is logged and the loop goes on, and only records
    * for which deleteRecord returns true are counted. No compaction or header update is done here.
    */
   public synchronized void deleteEmails( String pFolderName, int pFromUid, int pToUid ) {

      EmailRecordFile erf;
      // The record file is opened on the folder path without an extension, the same form the other
      // folder-relative methods use.
      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, "Unable to delete emails. " + ie.getMessage(), ie );
         return;
      }

      int total = 0;
      for ( int i=pFromUid; i<=pToUid; i++ ) {
         try {
            if ( erf.deleteRecord( i ) == true ) {
               total++;
            }
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, "Could not delete a message. " + ie.getMessage(), ie );
         }
      }

      LoggingFW.log( Level.DEBUG_INT, this, "Total deleted: " + total );
      
      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, "Could not delete a message. " + ioe.getMessage(), ioe );
      }
   }
   
   
   /**
    * pIndicesToBeDeleted holds 1-based positions into pMsgSequenceArray, each mapped to a uid and
    * deleted. Any exception on one entry, including a bad cast or an out-of-range position, is
    * logged and skipped. The folder is compacted afterwards, so the caller's array positions may
    * no longer match the file.
    */
   public synchronized void deleteEmails( String pFolderName, DiskBackedArray pMsgSequenceArray, List pIndicesToBeDeleted ) {

      EmailRecordFile erf;
      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return;
      }

      for ( int i=0; i<pIndicesToBeDeleted.size(); i++ ) {
         try {
            int pos = ((Integer)pIndicesToBeDeleted.get( i )).intValue();
            // Positions are 1-based. For example, position 3 reads array index 2, and the uid
            // stored there is the record deleted.
            int uid = pMsgSequenceArray.get( pos-1 );
            erf.deleteRecord( uid );
         } catch ( Exception ie ) {
            LoggingFW.log( Level.ERROR_INT, this, "Unable to read/delete record from .dat file. " + ie.getMessage(), ie );
         }
      }

      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, "Could not delete a message. " + ioe.getMessage(), ioe );
      }
      
      
      // Expung and remove/delete from the folder.
      this.expungMessageFile( pFolderName );
   }
   
   
   /**
    * Same creation steps as ensureRepositoryFolders but for one named folder. A nested name such
    * as "Work/Old" gets its intermediate directories from mkdirs, and names resolving outside the
    * user's directory are refused with a warning.
    */
   public void ensureCustomFolderExists( String pFolderName ) {

      if ( this.isWithinUserRepository( pFolderName ) == false ) {
         LoggingFW.log( Level.WARN_INT, this, "Folder name is outside the user repository: " + pFolderName );
         return;
      }

      String usersRepository = this.getRepositoryPathForThisUser();
      
      // Create the folders, if they don't exist already
      File dir = new File( usersRepository + pFolderName );
      if ( dir.exists() == false ) {
         dir.mkdirs();
      }

      // Create the files, if they don't exist already
      try {
         // Create the Data entry file
         dir = new File( this.getRepositoryPathForThisUser() + pFolderName + DATA_FILE_EXT );
         dir.createNewFile();

         // Create the Index file
         dir = new File( this.getRepositoryPathForThisUser() + pFolderName + INDEX_FILE_EXT );
         dir.createNewFile();
         
         
         // The value -1 matches neither branch in adjustHeaderCounts, so existing counts are
         // written back unchanged, UidNextValidity defaults to 10, and a missing .hdr file gets
         // created.
         this.adjustHeaderCounts( this.getRepositoryPathForThisUser() + pFolderName, -1 );
         
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
      }
   }
   
   
   
   /**
    * createNewFile leaves existing files alone, so calling this again is harmless to stored mail.
    * An IOException on any file skips the remaining files in the block, and it is only logged.
    */
   public void ensureRepositoryFolders() {

      String usersRepository = this.getRepositoryPathForThisUser();
      
      // Create the folders, if they don't exist already
      File dir = new File( usersRepository + FOLDER_INBOX );
      if ( dir.exists() == false ) {
         dir.mkdirs();
      }
      dir = new File( usersRepository + FOLDER_JUNK );
      if ( dir.exists() == false ) {
         dir.mkdirs();
      }
      dir = new File( usersRepository + FOLDER_POSSIBLE_JUNK );
      if ( dir.exists() == false ) {
         dir.mkdirs();
      }

      
      // Create the files, if they don't exist already
      try {
         // Create the Data entry file
         dir = new File( this.getRepositoryPathForThisUser() + FOLDER_INBOX + DATA_FILE_EXT );
         dir.createNewFile();
         dir = new File( this.getRepositoryPathForThisUser() + FOLDER_INBOX + INDEX_FILE_EXT );  // Create the Index file
         dir.createNewFile();
         adjustHeaderCounts( this.getRepositoryPathForThisUser() + FOLDER_INBOX, -1 );

         // Create the Data entry file
         dir = new File( this.getRepositoryPathForThisUser() + FOLDER_JUNK + DATA_FILE_EXT );
         dir.createNewFile();
         dir = new File( this.getRepositoryPathForThisUser() + FOLDER_JUNK + INDEX_FILE_EXT );  // Create the Index file
         dir.createNewFile();
         adjustHeaderCounts( this.getRepositoryPathForThisUser() + FOLDER_JUNK, -1 );

         // Create the Data entry file
         dir = new File( this.getRepositoryPathForThisUser() + FOLDER_POSSIBLE_JUNK + DATA_FILE_EXT );
         dir.createNewFile();
         dir = new File( this.getRepositoryPathForThisUser() + FOLDER_POSSIBLE_JUNK + INDEX_FILE_EXT );  // Create the Index file
         dir.createNewFile();
         adjustHeaderCounts( this.getRepositoryPathForThisUser() + FOLDER_POSSIBLE_JUNK, -1 );
         
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
      }
   }
   
   
   /**
    * @return '0' if there were no corrupt entries, -1 if the folder name is blank or some exception occurred,
    *         otherwise the result of the integrity check
    */    
   public int ensureRepositoryFilesAreCorrect ( String pFolderPath, IntegrityReport pIntegrityReport ) {
      
      // A null name throws here from the trim call; only a blank name is turned into -1.
      if ( pFolderPath.trim().length() == 0 ) {
         LoggingFW.log( Level.INFO_INT, this, "Skipping blank folder name when fixing repository." );
         return ( -1 );
      }

      String datafileName = this.getRepositoryPathForThisUser() + pFolderPath;
      EmailRecordFile erf;
      try {
         // Opened read-only, so the check reports problems but cannot change the file.
         erf = new EmailRecordFile( datafileName, "r", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( -1 );
      }
      
      LoggingFW.log( Level.DEBUG_INT, this, "Checking integrity for " + pFolderPath );
      // fixRepository reads -2 as duplicates, a positive value as a corrupt index, and also acts
      // on -3; the meaning of each code comes from checkIntegrity.
      int result = erf.checkIntegrity( pIntegrityReport );
      
      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
         // A failed close discards the integrity result and reports -1, so fixRepository treats it
         // as unfixable.
         return ( -1 );
      }
      return ( result );
   }
   
   
   /**
    * Compacts the folder's data file, removing the emails marked for deletion, and updates the header counts.
    * 
    * Caution! After a call to this method the row numbers may change. 
    * 
    * @param pFolderName
    */
   public synchronized void expungMessageFile( String pFolderName ) {
      
      EmailRecordFile erf = null;
      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, "Unable to open " + datafileName + " for read/write access. " + ie.getMessage(), ie );
         return;
      }
      
      try {
         erf.compact();
         this.updateHeaderCount( pFolderName, 1, HDR_UIDNEXTVALIDITY, true );
         // Total is written as an absolute value rather than added, so it follows the file even if
         // the header had drifted.
         this.updateHeaderCount( pFolderName, erf.recordCount(), HDR_TOTAL, false );
         
      } catch ( IOException io ) {
         LoggingFW.log( Level.ERROR_INT, this, io.getMessage(), io );
         
      } catch ( VelroniaException se ) {
         LoggingFW.log( Level.ERROR_INT, this, se.getMessage(), se );
         
      } finally {
         try {
            erf.close();
         } catch ( IOException ioe ) {
            LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
         }
      }
   }
   
   
   
   /**
    * Deletes all the emails marked for deletion (delete flag). 
    * 
    * Caution! After a call to this method the row numbers may change. 
    * 
    * @param pFolderName
    * @return List of the positions of the deleted messages. The positions are relative to the in-memory array
    */
   public synchronized List expungMessages( String pFolderName, DiskBackedArray pCurrentStateOfArray ) {
      
      List uidsOfInterest = new ArrayList( 500 );
      
      if ( pCurrentStateOfArray == null || pCurrentStateOfArray.size() == 0 ) {
         return ( uidsOfInterest );
      }

      if ( pFolderName == null || pFolderName.trim().length() == 0 ) {
         return ( uidsOfInterest );
      }      
      
      EmailRecordFile erf;
      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( uidsOfInterest );
      }
      
      
      int totalMessagesToProcess = pCurrentStateOfArray.size();
      int totalInFile = erf.recordCount();
      // When the array is longer than the file, only as many array entries as there are records
      // are processed, starting from the front of the array.
      if ( totalInFile < totalMessagesToProcess ) {
         LoggingFW.log( Level.WARN_INT, this, "Total messages in the memory array are > the number in the file. CurrentFolderName in memory = " + pFolderName + ". Message in msgSequenceArray = " + totalMessagesToProcess + ", in file = " + totalInFile );
         totalMessagesToProcess = totalInFile;
      }
      
      int deleted = 0; 
      // Read the UidArray and work on ALL the msgs from 1 to total

      for ( int i=0; i<totalMessagesToProcess; i++ ) {
         
         // Array index i is 0-based; its reported position is i+1.
         int uid = pCurrentStateOfArray.get( i );
            
         try {
            UserEmailHolder ueh = (UserEmailHolder)erf.readRecord( uid );
            int flags = ueh.getMessageFlags();
            if ( ( flags & UserEmailHolder.DELETED ) == UserEmailHolder.DELETED ) {
               if ( erf.deleteRecord( uid ) == true ) {
                  // Example: deleted messages at positions 2 and 5 are returned as 2 and then 4,
                  // because once position 2 is removed the old fifth entry moves to the fourth
                  // place.
                  uidsOfInterest.add( new Integer( i+1-deleted ) );  // make it relative
                  deleted++;
               }
            }
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, "Unable to read/delete record from .dat file. " + ie.getMessage(), ie );
         }
      }

      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, "Could not delete a message. " + ioe.getMessage(), ioe );
      }
      
      
      // Compact only if every message was deleted
      if ( deleted == totalMessagesToProcess ) {
         
         // Expung and remove/delete from the folder.
         this.expungMessageFile( pFolderName );
         
         // if there are no more messages left remove all from array data structure
         pCurrentStateOfArray.removeAll();
      }

      // Unseen is set to 0 outright, whatever the number of unread messages left in the folder.
      this.updateHeaderCount( pFolderName, 0, HDR_UNSEEN, false );
     
      return ( uidsOfInterest );
   }

   
   
   
   /**
    * Fetches and returns the emails between the supplied record numbers
    */    
   public List fetchEmailHolders( String pFolderName, int pFromNumber, int pToNumber ) {
      
      List list = new ArrayList( 5000 );
      
      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      EmailRecordFile erf;
      try {
         erf = new EmailRecordFile( datafileName, "r", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( list );
      }
      
      
      int totalRecords = erf.recordCount();
      for ( int i=pFromNumber; i<=pToNumber && i<=totalRecords; i++ ) {
         try {
            UserEmailHolder ueh = (UserEmailHolder)erf.readRecord( i );
            
            if ( ueh.isDeleted() == false ) {  // Don't show deleted messages     
               list.add( ueh );
            }
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }
      }
      
      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
      }
      
      return ( list );
   }
   
   
   

   
   /**
    * Repairs the entire repository for which ever folder the .err file is present.
    */
   public boolean fixRepository( boolean pCheckAllFolders, boolean pCompact, StringBuffer pResultBuffer ) {

      boolean status = true;

      List list = this.listAllMailBoxes();
      for ( int i=0; i<list.size(); i++ ) {
         boolean process = pCheckAllFolders;
         File errFile = null;
         if ( process == false ) {
            // Same path markRepositoryForCorrection writes to: the folder's full path plus ".err".
            String errFileName = this.getRepositoryPathForThisUser() + (String)list.get( i ) + ".err";
            errFile = new File( errFileName );
            process = errFile.exists();
         }
         
         if ( process == true ) {
            if ( fixRepository( (String)list.get( i ), pCompact, pResultBuffer ) == false ) {
               status = false;
            }
            // Remove the .err file so that we will not need to serve it the next time
            if ( errFile != null && errFile.exists() == true ) {
               errFile.delete();
            }
         }
      }
      return ( status );
   }

   
   
   /**
    * Repairs index file for the supplied folder; if needed.
    *  
    * true => No problems 
    * false => Unable to fix the repository
    * 
    * @param pFolderName
    */
   public synchronized boolean fixRepository( String pFolderName, boolean pCompact, StringBuffer pResultBuffer ) {

      
      // A blank name counts as success here, unlike ensureRepositoryFilesAreCorrect, which returns
      // -1 for it.
      if ( pFolderName.trim().length() == 0 ) {
         LoggingFW.log( Level.INFO_INT, this, "Skipping blank folder name when fixing repository." );
         return ( true );
      }
         
      IntegrityReport iReport = new IntegrityReport();
      
      int result = ensureRepositoryFilesAreCorrect( pFolderName, iReport );
      if ( result == 0 ) {
         return ( true );  // All good
      } else if ( result == -1 ) {
         return ( false );  // Unable to fix the repository
      }

      // If we came here it means that something is probably wrong. Lets analyze that further.
      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      EmailRecordFile erf;
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( false );
      }
      
      
      // Now lets see if there is any duplicate entries present in the file
      LoggingFW.log( Level.DEBUG_INT, this, "Checking integrity for " + pFolderName );
      
      LoggingFW.log( (result == 0)? Level.DEBUG_INT : Level.INFO_INT, this, "File integrity for " + pFolderName + " is " + result );
      if ( result == -2 ) {
         pResultBuffer.append( "WARNING: Duplicate entries were found in the file.\r\n" );
      } else if ( result > 0 ) {
         pResultBuffer.append( "WARNING: Index file for folder" ).append( pFolderName ).append( " is corrupted.\r\n" );
      }
      
      if (  ( result == -2 || result == -3 || result > 0 ) && pCompact == true  ) {
         LoggingFW.log( Level.INFO_INT, this, "Removing duplicate entries from " + pFolderName );
         // The duplicates report is taken from the read/write handle before it is closed, so it
         // describes the file as it was before compaction.
         String res = erf.duplicatesReport();
         if ( res.length() > 0 ) {
            pResultBuffer.append( "\r\nFollowing duplicates entries were found. Will delete them. \r\n" ).append( res );
         }
      }
      
      try {
         // The handle must be closed first because expungMessageFile opens the same file again for
         // read/write.
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
      }
      
      // Expunge the folder when problems were found and compacting was requested
      if (  pCompact == true && ( result == -2 || result == -3 || result > 0 )  ) {
         LoggingFW.log( Level.INFO_INT, this, "Expunging messages from " + pFolderName );
         pResultBuffer.append( "\r\nExpunging the folder " ).append( pFolderName ).append( "\r\n" );
         this.expungMessageFile( pFolderName );
      }
      
      return ( true );
   }

   
   
   /**
    * Translate folder names
    */
   public static String fixFolderPath( String pStr ) {

      if ( pStr == null ) {
         return ( null );
      }
      
      if ( pStr.equalsIgnoreCase( "Inbox" ) == true ) {
         return ( UserFolders.FOLDER_INBOX );
         
      } else if ( pStr.equalsIgnoreCase( "Junk" ) == true ) {
         return ( UserFolders.FOLDER_JUNK );
         
      } else if ( pStr.equalsIgnoreCase( "PossibleJunk" ) == true ) {
         return ( UserFolders.FOLDER_POSSIBLE_JUNK );
      }
      
      String lowerCasePath = pStr.toLowerCase();
      if ( lowerCasePath.startsWith( "inbox/" ) ) {
         return ( UserFolders.FOLDER_INBOX + pStr.substring( "inbox".length() ) );
         
      } else if ( lowerCasePath.startsWith( "junk/" ) ) {
         return ( UserFolders.FOLDER_JUNK + pStr.substring( "junk".length() ) );
         
      } else if ( lowerCasePath.startsWith( "possiblejunk/" ) ) {
         return ( UserFolders.FOLDER_POSSIBLE_JUNK + pStr.substring( "possiblejunk".length() ) );
      }

      return ( pStr );
   }    
   
   
   /** 
    * Pick the emails from the data file, according to their position in the index file and adds them in the list as UserEmailHolder
    * 
    * Returns an empty list if nothing was found. 
    */
   public List getEmailHolderFromRepository( String pFolderPath, int pFromNumber, int pToNumber ) {

      List list = new ArrayList( 5000 );
      
      String datafileName = this.getRepositoryPathForThisUser() + pFolderPath;
      EmailRecordFile erf;
      try {
         erf = new EmailRecordFile( datafileName, "r", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( list );
      }
      
      int totalRecords = erf.recordCount();
      for ( int i=pFromNumber; i<=pToNumber && i<=totalRecords; i++ ) {
         try {
            UserEmailHolder ueh = (UserEmailHolder)erf.readRecord( i );
            if ( ueh.isDeleted() == false ) {  // Don't show deleted messages
               list.add( ueh );
            }
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }
      }
      
      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
      }
      
      return ( list );
   }
   
   
   
   /** 
    * Pick the emails from the data file, according to their uids in the supplied array and adds them in the list as UserEmailHolder
    * Entries whose message file no longer exists on disk are removed from the index.
    *  
    * Returns an empty list if nothing was found. 
    * 
    * pFromUid and pToUidPlus1 are 1-based positions in the array; both are included.    
    */
   public List getEmailHolderFromRepository( String pFolderPath, int pFromUid, int pToUidPlus1, DiskBackedArray pUidArray ) {
      
      List list = new ArrayList( 5000 );
      
      String datafileName = this.getRepositoryPathForThisUser() + pFolderPath;
      EmailRecordFile erf;
      try {
         erf = new EmailRecordFile( datafileName, "r", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( list );
      }

      int totalWanted = pToUidPlus1;
      
      if ( totalWanted > pUidArray.size() ) {
         totalWanted = pUidArray.size();
         LoggingFW.log( Level.DEBUG_INT, this, "Asked for more records than available. Will adjust the size." );
      }

      List duds = new ArrayList();
      
      for ( int i=pFromUid; i<=totalWanted; i++ ) {
         try {
            int uid = pUidArray.get( i-1 );
            UserEmailHolder ueh = (UserEmailHolder)erf.readRecord( uid );
            boolean markedDeleted = ueh.isDeleted();
            boolean fileDeletedFromDisk = ueh.isFileDeletedFromDisk();
            if ( markedDeleted == false && fileDeletedFromDisk == false ) {  // Don't show deleted messages     
               list.add( ueh );
            }
            // A record already marked deleted is skipped even when its file is gone; only live
            // records pointing to missing files are queued.
            if ( markedDeleted == false && fileDeletedFromDisk == true ) {  // Queue up the stale, will remove them later     
               duds.add( new Integer( uid ) );
               LoggingFW.log( Level.INFO_INT, this, "Removing a stale file from index: " + ueh.getEmailFileName() );
            }
            
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }
      }
      
      // The read-only handle is closed before a read/write handle is opened for the stale uids; a
      // failure while deleting them is logged and the list is still returned.
      try {
         erf.close();
         if ( duds.size() > 0 ) {
            erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
            for ( int i=0; i<duds.size(); i++ ) {
               erf.deleteRecord( ((Integer)duds.get( i )).intValue() );
            }
            erf.close();
         }
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
      }
      return ( list );
   }   
   

   /**
    * Looks up the message with the supplied lcid. Appends the path of the mailbox holding it to pMailboxPath
    * and returns its row, or -1 if it was not found.
    */
   private int findMailbox( int pLcid, int pMailboxType, StringBuffer pMailboxPath ) {
      
      List mailboxes;
      if ( pMailboxType == RulesProfile.SPAM || pMailboxType == RulesProfile.POSSIBLE_SPAM ) {
         mailboxes = new ArrayList( 1 ); 
         
         mailboxes.add( pMailboxType == RulesProfile.SPAM ? FOLDER_JUNK : FOLDER_POSSIBLE_JUNK );
            
      } else {
         mailboxes = this.listAllMailBoxes();
      }

      for ( int i=0; i<mailboxes.size(); i++ ) {

         String fname = this.getRepositoryPathForThisUser() + ((String)mailboxes.get( i )).toString();

         EmailRecordFile erf;
         try {
            erf = new EmailRecordFile( fname, "r", new UserEmailHolderFactory() );
         } catch ( IOException ie ) {
            LoggingFW.log( Level.INFO_INT, this, ie.getMessage() );
            continue;
         }
         
         try {
            int row = erf.findByLcid( pLcid );
            erf.close();
            
            if ( row <= 0 ) {
               continue;
            } else {
               pMailboxPath.append( fname );
               return ( row );
            }
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }
      }
      return ( -1 );
   }   
   
   
   
   /**
    * The stream is closed in finally, so a load failure still releases the file before the
    * exception reaches the caller.
    */
   private void loadProperties( Properties pProps, String pFileName ) throws IOException {
      FileInputStream fis = new FileInputStream( pFileName );
      try {
         pProps.load( fis );
      } finally {
         fis.close();
      }
   }
   
   
   
   /**
    * For NextUID the value is the index file length divided by 8, plus one; for example, an
    * 80-byte index gives 11 and a missing index gives 0. Other keys come from the .hdr file: a
    * missing file or missing key gives 0, a non-numeric value throws NumberFormatException, and a
    * name outside the repository gives 0.
    */
   public long getFolderStatusCount( String pMailbox, String pCountType ) {

      long result = 0;
      
      if ( this.isWithinUserRepository( pMailbox ) == false ) {
         return ( 0 );
      }
      
      String dataFileName = this.getRepositoryPathForThisUser() + pMailbox;
      
      if ( pCountType.equals( HDR_NEXTUID ) == true ) {
         File f = new File( dataFileName + INDEX_FILE_EXT );
         if ( f.exists() == true ) {
            result = f.length() / 8L + 1L;
         }
         
      } else {
         Properties props = new Properties();
         String headerFileName = dataFileName + HEADER_FILE_EXT;
         try {
            this.loadProperties( props, headerFileName );
         } catch ( IOException ie ) {
            return ( 0 );
         }
         result = Integer.parseInt( props.getProperty( pCountType, "0" ) );
      }
      return ( result );
   }
   
   
   
   /**
    * Returns an empty array, never null, when the name resolves outside the repository, the .dat
    * file is missing, or reading fails. Callers here use the result as a position-to-uid map in
    * which position p is array index p-1.
    */
   public DiskBackedArray getMessageSequenceArray( String pFolderPath ) {

      if ( this.isWithinUserRepository( pFolderPath ) == false ) {
         return ( new DiskBackedArray() );
      }

      String datafileName = this.getRepositoryPathForThisUser() + pFolderPath;
      
      File f = new File( datafileName + UserFolders.DATA_FILE_EXT );
      if ( f.exists() == false ) {
         return ( new DiskBackedArray() );
      }
       
      
      EmailRecordFile erf;
      
      DiskBackedArray ia;
      try {
         erf = new EmailRecordFile( datafileName, "r", new UserEmailHolderFactory() );
         
         ia = erf.readIndex( false );
         
         erf.close();
         
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return ( new DiskBackedArray() );
      }
      
      return ( ia );
   }   
   

   /**
    * Root shared by all users; every per-user path is built on it.
    */
   public static String getRepositoryPath() {

      return (  AppConfig.getDataDirectoryPath() + "UserRepository" + TGlob.FILE_SEP );
   }      
   
   

   /**
    * Ends with the file separator, so folder names are concatenated directly, e.g. user "a@b" with
    * folder "Inbox" gives <root>a_b<sep>Inbox.
    */
   public String getRepositoryPathForThisUser() {

      return (  UserFolders.getRepositoryPath() + TGlob.replaceStr( this.userName, "@", "_") + TGlob.FILE_SEP );
   }   
   
   /**
    * Gives the full path of the default folder for GOOD, SPAM or POSSIBLE_SPAM; any other type
    * gives an empty string, which saveEmail treats as nothing to save.
    */
   public String getRepositoryPathForThisUser( int pMailboxType ) {

      if ( pMailboxType == RulesProfile.GOOD ) {
         return (  this.getRepositoryPathForThisUser() + UserFolders.FOLDER_INBOX );
         
      } else if ( pMailboxType == RulesProfile.SPAM ) {
         return (  this.getRepositoryPathForThisUser() + UserFolders.FOLDER_JUNK );
         
      } else if ( pMailboxType == RulesProfile.POSSIBLE_SPAM ) {
         return (  this.getRepositoryPathForThisUser() + UserFolders.FOLDER_POSSIBLE_JUNK );
      }
      return ( "" );   
   }   
   
   
   /**
    * True if the name is "Inbox", "Junk" or "PossibleJunk" (exact spelling, case insensitive). False otherwise
    */
   public static boolean isDefaultFolder( String pName ) {
      
      if ( pName == null ) {
         return ( false );
      }
      
      if ( pName.equalsIgnoreCase( FOLDER_INBOX ) == true || pName.equalsIgnoreCase( FOLDER_JUNK ) == true || pName.equalsIgnoreCase( FOLDER_POSSIBLE_JUNK ) == true ) {
         return ( true );
      } else {
         return ( false );
      }
   }
   
   
   
   /**
    * File.exists is true for any existing entry at that path, so a plain file with the folder's
    * name also passes.
    */
   public boolean isValidMailBox( String pName ) {
      
      if ( this.isWithinUserRepository( pName ) == false ) {
         return ( false );
      }
      
      File f = new File( this.getRepositoryPathForThisUser() + pName );
      return ( f.exists() );
   }
   
   
   
   /**
    * True if the supplied folder name resolves to a location below this user's repository.
    */
   private boolean isWithinUserRepository( String pFolderName ) {
      
      try {
         String base = new File( this.getRepositoryPathForThisUser() ).getCanonicalPath();
         String target = new File( this.getRepositoryPathForThisUser() + pFolderName ).getCanonicalPath();
         return ( target.startsWith( base + File.separator ) );
      } catch ( IOException ie ) {
         return ( false );
      }
   }
   
   
   
   /**
    * Lists the sub directories of this user's repository, using '/' as the separator.
    */
   public List listAllMailBoxes() {

      String directory = this.getRepositoryPathForThisUser();
      return ( DirectoryIO.listSubDirectories( new File( directory ), "/" ) );
   }   
   
   
   
   /**
    * Acts only when pPossibleJunk is true; pDate and pUid are only checked for null. The message
    * file is found through RulesProfile from the holder's type and date, its header is parsed, and
    * the From address is added to the user's buddy list. Nothing happens when the message is
    * flagged DELETED or its file is missing, and the message itself is neither moved nor changed.
    */
   public void markMessageAsGoodOrJunk( UserEmailHolder pUeh, String pDate, String pUid, boolean pPossibleJunk ) {
      
      if ( pDate == null || pUid == null || pUeh == null ) {
         return;
      }
      
      
      if ( pPossibleJunk == true ) {
         String folderName = RulesProfile.getFolderName( pUeh.getMessageType(), pUeh.getDateString() );
         String dstName = folderName + TGlob.FILE_SEP + pUeh.getEmailFileName();
         File f = new File( dstName );
         if ( ( pUeh.getMessageFlags() & UserEmailHolder.DELETED ) != UserEmailHolder.DELETED && ( f.exists() == true ) ) {
            
            try {
               byte[] buffer = TGlob.readFileToBytes( f );
               
               EmailBodyBytes ebb = new EmailBodyBytes( buffer );
               
               String messageHeader = ebb.getMessageHeader();
               
               // Only the header part of the message is parsed, so body content has no effect on
               // the sender lookup.
               InternetHeaders intHeader = new InternetHeaders( TGlob.strToInputStream( messageHeader ) );
               
               // Several From values are joined with commas before the sender address is pulled
               // out.
               String senderEmail = JavaMailWrapper.getSendersEmail( intHeader.getHeader( "From", "," ) );
   
               
               // add to the buddy list
               
               User u = UserManager.getInstance().getUser( this.userName );
               if ( u != null && senderEmail != null && senderEmail.trim().length() > 0 ) {
                  LoggingFW.log( Level.INFO_INT, this, "Adding " + senderEmail + " to " + u.getEmail() + "'s buddy list." );
                  u.addEmailToBuddyList( senderEmail );
               }
   
            } catch ( IOException ie ) {
               LoggingFW.log( Level.ERROR_INT, this, "Wanted to add sender's email in white list but could not read the source message file. " + ie.getMessage(), ie );
               return;
               
            } catch ( MessagingException me ) {
               LoggingFW.log( Level.ERROR_INT, this, "Wanted to add sender's email in white list but could not read the source message file. " + me.getMessage(), me );
               return;
            }
         }
      }
   }
   
   
   /**
    * Every mailbox is checked. Codes below -1 or above 0 count as corrupt, while -1 (could not
    * check) does not. Each corrupt folder gets a .err file holding the total and deleted entry
    * counts, and its full path is added to pAffectedRepository when one is given. Returns false if
    * any folder was marked.
    */
   public boolean markRepositoryForCorrection( List pAffectedRepository ) {
      
      boolean result = true;
      
      List boxes = this.listAllMailBoxes();

      for ( int i=0; i<boxes.size(); i++ ) {
         String box = (String)boxes.get( i );

         String boxPath = this.getRepositoryPathForThisUser() + box;
         
         IntegrityReport iReport = new IntegrityReport();
         
         int fixResult = this.ensureRepositoryFilesAreCorrect( box, iReport );
         LoggingFW.log( Level.DEBUG_INT, this, "Checking repository integrity for " + boxPath );
         if ( fixResult < -1 || fixResult > 0 ) {
            String errorReport = 
               "Total entries in the file: " + iReport.getTotalEntries() + "\r\n" +
               "Total deleted entries: " + iReport.getDeletedEntries();
            LoggingFW.log( Level.WARN_INT, this, "Repository for " + boxPath + " seems to be corrupted. Marking it for correction" );
            if ( pAffectedRepository != null ) {
               pAffectedRepository.add( boxPath );
            }
            result = false;
            TGlob.saveToFile( new File( boxPath + ".err" ), errorReport );
         }
      }
      return ( result );
   }
   
   
   
   /**
    * The lcid is parsed from the message file name and the source folder is searched for it. The
    * found record is read, deleted and the file closed, and the message is then saved into the
    * destination type's folder with filtering off. An invalid file name, an unknown lcid or
    * identical types cause no change.
    */
   public void moveMessage( File pMsgAsFile, int pSrcMailboxType, int pDestMailboxType ) {
      
      if ( pSrcMailboxType == pDestMailboxType ) {
         return;
      }
      
      MessageFileNameParser mfnp = new MessageFileNameParser( pMsgAsFile.getName() );
      if ( mfnp.isValid() == false ) {
         return;
      }

      int uid;
      StringBuffer mailboxPathHolder = new StringBuffer();
      if ( ( uid = this.findMailbox( mfnp.getLcid(), pSrcMailboxType, mailboxPathHolder ) ) > 0 ) {
         try {
            EmailRecordFile erf = new EmailRecordFile( mailboxPathHolder.toString(), "rw", new UserEmailHolderFactory() );
            UserEmailHolder emailHolder = (UserEmailHolder)erf.readRecord( uid );
            erf.deleteRecord( uid );
            erf.close();
            
            // Save to the new destination
            this.saveEmail( emailHolder.getEmailFileName(), null, pDestMailboxType, false );
            
         } catch ( IOException io ) {
            LoggingFW.log( Level.ERROR_INT, this, io.getMessage(), io );
         }
      }
   }
   
   
   /**
    * Deletes all messages in the supplied folder that are older than specified number of days 
    */
   public synchronized void removeOlderMessages( String pFolderPath, int pKeepForNumberOfDays ) {
      
      DiskBackedArray msgSequenceArray = this.getMessageSequenceArray( pFolderPath );
      if ( msgSequenceArray.size() == 0 ) {
         return;
      }
      
      int thresholdDate = Integer.parseInt( TGlob.calculateDateString( -pKeepForNumberOfDays ) );
      int totalMessagesToProcess = msgSequenceArray.size();
      
      EmailRecordFile erf;
      String datafileName = this.getRepositoryPathForThisUser() + pFolderPath;
      
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return;
      }
      
      // Read the Msg Sequence Array and work on ALL the msgs from 1 to total
      for ( int i=1; i<=totalMessagesToProcess; i++ ) {
         
         try {
            int uid = msgSequenceArray.get( i-1 );
            
            UserEmailHolder ueh = (UserEmailHolder)erf.readRecord( uid );
            if ( ueh.isDeleted() == false ) {  // Skip messages already deleted
            
               if ( ueh.getDate() < thresholdDate ) {
                  erf.deleteRecord( uid );
               }
            }
            
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }
      }
      
      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
      }
   }
   
   
   /**
    * Returns null on success or a message. Default names are refused on either side, compared
    * case-insensitively, and both names must resolve inside the user's directory. The directory is
    * renamed first, then the .dat, .idx and .hdr files; the first failure returns at once and
    * leaves the earlier renames in place.
    */
   public synchronized String renameFolder( String pOldName, String pNewName ) {
      
      if ( UserFolders.isDefaultFolder( pOldName ) == true ) {
         return ( "Cannot rename the " + pOldName + " folder. " + pNewName + " is a pre-defined folder" );
      }
      
      if ( UserFolders.isDefaultFolder( pNewName ) == true ) {
         return ( "Cannot rename " + pOldName + " to " + pNewName + ". " + pNewName + " is a pre-defined folder" );
      }
      
      if ( this.isWithinUserRepository( pOldName ) == false || this.isWithinUserRepository( pNewName ) == false ) {
         return ( "Unable to rename folder. The OS prevented this operation" );
      }
      
      String box = this.getRepositoryPathForThisUser() + pOldName;
      String newBox = this.getRepositoryPathForThisUser() + pNewName;
      if ( new File( box ).renameTo( new File( newBox ) ) == false ) {
         return ( "Unable to rename folder. The OS prevented this operation" );
      }
      if ( new File( box + DATA_FILE_EXT ).renameTo( new File( newBox + DATA_FILE_EXT ) ) == false ) {
         return ( "Unable to rename folder. The OS prevented this operation" );
      }
      if ( new File( box + INDEX_FILE_EXT ).renameTo( new File( newBox + INDEX_FILE_EXT ) ) == false ) {
         return ( "Unable to rename folder. The OS prevented this operation" );
      }
      if ( new File( box + HEADER_FILE_EXT ).renameTo( new File( newBox + HEADER_FILE_EXT ) ) == false ) {
         return ( "Unable to rename folder. The OS prevented this operation" );
      }
      return ( null );
   }
   
   /**
    * Without filtering, the message goes to the default folder for pMsgType. Filters run only when
    * asked, for GOOD mail with non-empty bytes, and for a user that has filters. A filter fires if
    * any one of its rules matches, and the first filter with a recognised action ends the search.
    * Its actions either delete (an empty result), which removes the default folder from the list,
    * or name a folder, which is added once. If no action was recognised, the message is saved to
    * the default folder, and any exception also falls back to it.
    */
   public synchronized void saveEmail( String pEmailFileName, byte[] pEmailDataBytes, int pMsgType, boolean pApplyFilters ) {
      
      // Apply user filter here. Filter supplied the path where the message is 
      // destined for.
      List folderPaths = null;
      String mailboxPath = this.getRepositoryPathForThisUser( pMsgType );
      if ( mailboxPath == null ) {
         return;
      }
      if ( mailboxPath.length() == 0 ) {
         return;
      }

      if ( pApplyFilters == true && pMsgType == RulesProfile.GOOD ) {
         try { 
            if ( pEmailDataBytes != null && pEmailDataBytes.length != 0 ) {
               FormattedEmail fe = new FormattedEmail( pEmailDataBytes );
               User u = UserManager.getInstance().getUser( this.userName );
               if ( u != null && u.getUserFilters().size() != 0 ) {
                  folderPaths = new ArrayList();  // This will hold the folders where the current message will be copied to
                  int ctr = 0;
                  for ( int i=0; i<u.getUserFilters().size(); i++ ) {
                     int matchedRulesCtr = 0;
                     UserFilter userFilter = (UserFilter)u.getUserFilters().get( i );
                     // A filter without actions or without rules can never do anything, so it is
                     // passed over before its rules are tried.
                     if ( userFilter.getActions().size() == 0 || userFilter.getRules().size() == 0 ) {
                        continue;
                     }
                     for ( int k=0; k<userFilter.getRules().size(); k++ ) {
                        UserFilterRule rule = (UserFilterRule)userFilter.getRules().get( k );
                        if ( rule.match( fe ) == true ) {
                           matchedRulesCtr++;
                           LoggingFW.log( Level.DEBUG_INT,
                              "USER_FILTER_LOG",
                              "[Rule matched ] " + 
                              UserFilterRule.getFieldNameFromId( rule.getFieldName() ) + " " +
                              rule.getOperator() + " " + rule.getSearchStr() +
                              ". File name = " + pEmailFileName
                           );
                        }
                     }
                     if ( matchedRulesCtr > 0 ) {
                        for ( int m=0; m<userFilter.getActions().size(); m++ ) {
                           UserFilterAction uAction = (UserFilterAction)userFilter.getActions().get( m );
                           String destDir = uAction.takeAction( pEmailFileName, pEmailDataBytes, mailboxPath );
                           if ( destDir == null ) {  // Action not recognized
                              continue;
                           }
                           if ( destDir.length() == 0 ) {  // Delete
                              LoggingFW.log( Level.DEBUG_INT,
                                 "USER_FILTER_LOG",
                                 "[Action Delete] . File name = " + pEmailFileName
                              );
                              // Only an entry equal to mailboxPath that was already added is
                              // removed. Since the list starts empty, a lone delete action leaves
                              // it empty with ctr above 0, so the message is saved nowhere.
                              folderPaths.remove( mailboxPath );
                           } else { // move
                              if ( folderPaths.indexOf( destDir ) == -1 ) {  // add if not already
                                 
                                 // When added to this list later only the destDir is used that is why it needs to set here
                                 if ( destDir.equalsIgnoreCase( mailboxPath ) == false ) {
                                    // A relative destination such as "Work" becomes
                                    // <userPath>Work; a destination equal to mailboxPath is
                                    // already a full path and is kept as is.
                                    destDir = this.getRepositoryPathForThisUser() + destDir;
                                 }
                                 LoggingFW.log( Level.DEBUG_INT,
                                    "USER_FILTER_LOG",
                                    "[Action Move  ] Moving to " + destDir + ". File name = " + pEmailFileName
                                 );
                                 folderPaths.add( destDir );
                              }
                           }
                           ctr++;
                        }
                        // ctr is not reset between filters, but the loop stops at the first filter
                        // that made it positive, so later filters never add to it.
                        if ( ctr > 0 ) {
                           break;  // process the actions of just one filter
                        }
                     }
                  }
                  // No destination and no recognised action means no filter applied, so null sends
                  // the message to the default folder below.
                  if ( folderPaths.size() == 0 && ctr == 0 ) {
                     folderPaths = null;
                  }
               }
            }
         } catch ( Exception e ) {
            folderPaths = null;
            LoggingFW.log( Level.ERROR_INT, this, "Unable to process user filter. " + e.getMessage(), e );
         }
      }
      
      if ( folderPaths == null ) {
         this.saveEmail( pEmailFileName, pMsgType, mailboxPath, null );
      } else {
         for ( int i=0; i<folderPaths.size(); i++ ) {
            String folderName = (String)folderPaths.get( i );
            if ( folderName != null && folderName.trim().length() > 0 ) {
               this.saveEmail( pEmailFileName, pMsgType, folderName, null );
            }
         }
      }
   }   
   
   
   /**
    * Adds the email to the repository in the supplied folder, unless an entry with the same lcid already exists.
    */    
   public synchronized void saveEmail( String pFileName, int pMsgType, String pFolderName, List pMessageFlags ) {
      
      if ( pFolderName == null || pFolderName.trim().length() == 0 ) {
         LoggingFW.log( Level.WARN_INT, this, "Wanted to save email but folderName is blank. fileName = " + pFileName + ", msgType = " + pMsgType, new Throwable() );
         return;
      }
      
      if ( pFileName == null || pFileName.trim().length() == 0 ) {
         LoggingFW.log( Level.INFO_INT, this, "Wanted to save email but fileName is blank., msgType = " + pMsgType );
         return;
      }

      UserEmailHolder ueh = new UserEmailHolder();
      
      
      // Insert a new record in the data file
      try {
         ueh.setFileName( pFileName );
         ueh.setMsgType( pMsgType );
         ueh.setDeleted( false );
         ueh.setMessageFlags( pMessageFlags, true );
         
      } catch ( InvalidInputException iie ) {
         LoggingFW.log( Level.ERROR_INT, this, iie.getMessage(), iie );
         return;
      }
      
      EmailRecordFile erf;
      try {
         erf = new EmailRecordFile( pFolderName, "rw", new UserEmailHolderFactory() );
         
         try {
            int mailLcid = new MessageFileNameParser( pFileName ).getLcid();
            int row = erf.findByLcid( mailLcid );
            if ( row < 0 ) {
               // The new uid is one more than the current record count; for example, a file with
               // 12 records gives uid 13.
               ueh.setUid( erf.recordCount() + 1 );   // UIDs are offset by 1
               erf.appendRecord( ueh, true );
               erf.writeIndexEntry( ueh );
               // Takes the same full path, since adjustHeaderCounts appends the header extension
               // directly; +1 raises Recent, Unseen and Total by one each.
               this.adjustHeaderCounts( pFolderName, 1 );
            }
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }

         erf.close();
         
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return;
      }

   }
   

   
   /**
    * Each holder is written back at the position given by its own uid, so the holders must come
    * from this folder. A failed record is logged and the rest are still written.
    */
   public synchronized void updateEmailFlags( String pFolderName, List pUpdatedUeh ) {
      
      if ( pUpdatedUeh == null || pUpdatedUeh.size() == 0 ) {
         return;    // nothing specified to do
      }

      String datafileName = this.getRepositoryPathForThisUser() + pFolderName;
      EmailRecordFile erf;
      
      try {
         erf = new EmailRecordFile( datafileName, "rw", new UserEmailHolderFactory() );
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         return;
      }

      for ( int i=0; i<pUpdatedUeh.size(); i++ ) {
         
         UserEmailHolder ueh = (UserEmailHolder)pUpdatedUeh.get( i );
         
         try {
            erf.updateRecord( ueh, ueh.getUid() );
         } catch ( IOException ie ) {
            LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
         }
         
         ueh.getMessageFlags();
      }

      try {
         erf.close();
      } catch ( IOException ioe ) {
         LoggingFW.log( Level.ERROR_INT, this, ioe.getMessage(), ioe );
      }
   }   
   
   
   
   /**
    * Another integrity maintaining method. If this method is used for updates then the caller MUST ensure that he does not try to 
    * update one of the files when another process is trying to do the same thing.
    */
   public void updateHeaderCount( String pFolderName, int pCount, String pCountType, boolean pAddToExisting ) {
      
      Properties props = new Properties();
      String dataFileName = this.getRepositoryPathForThisUser() + pFolderName;
      String headerFileName = dataFileName + HEADER_FILE_EXT;
      
      try {
         // A missing or unreadable header is treated as empty, so the first update creates the
         // file with just this key.
         this.loadProperties( props, headerFileName );
         
      } catch ( IOException ie ) {
      }         
      
      int newCount = pCount;
      if ( pAddToExisting == true ) {
         int existingCount = Integer.parseInt( props.getProperty( pCountType, "0" ) );
         int total = existingCount + newCount;
         if ( total < 0 ) {
            total = 0;
         }
         newCount = total;                                 
      } 
      props.setProperty( pCountType, String.valueOf( newCount ) );
      
      try {
         FileOutputStream fos = new FileOutputStream( headerFileName );
         props.store( fos, "Folder header file. Do not modify." );
         fos.close();
         
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
      }    
   }
   

   
   /**
    * Another integrity maintaining method. If this method is used for updates then the caller MUST ensure that he does not try to 
    * update one of the files when another process is trying to do the same thing.
    */
   private void adjustHeaderCounts( String pFolderName, int pNumberToAdd ) {
      
      Properties props = new Properties();
      String headerFileName = pFolderName + HEADER_FILE_EXT;
      
      try {
         // As in updateHeaderCount, a missing header starts from empty Properties, so every count
         // defaults to 0.
         this.loadProperties( props, headerFileName );
      } catch ( IOException ie ) {
      }      
      
      int recent = Integer.parseInt( props.getProperty( HDR_RECENT, "0" ) );
      int unseen = Integer.parseInt( props.getProperty( HDR_UNSEEN, "0" ) );
      int total = Integer.parseInt( props.getProperty( HDR_TOTAL, "0" ) );
      int nextUid = Integer.parseInt( props.getProperty( HDR_UIDNEXTVALIDITY, "10" ) );
      
      if ( pNumberToAdd == +1 ) {
         props.setProperty( HDR_RECENT, String.valueOf( 1 + recent ) );
         props.setProperty( HDR_UNSEEN, String.valueOf( 1 + unseen ) );
         props.setProperty( HDR_TOTAL, String.valueOf( 1 + total ) );
         
      } else if ( pNumberToAdd == 2 ) {
         props.setProperty( HDR_TOTAL, String.valueOf( total-1 ) );
      }

      props.setProperty( HDR_UIDNEXTVALIDITY, String.valueOf( nextUid ) );
         
      try {
         FileOutputStream fos = new FileOutputStream( headerFileName );
         props.store( fos, "Folder header file. Do not modify." );
         fos.close();
         
      } catch ( IOException ie ) {
         LoggingFW.log( Level.ERROR_INT, this, ie.getMessage(), ie );
      }    
   }   
}
