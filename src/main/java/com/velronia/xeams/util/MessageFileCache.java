/*
 * Holds, for one rules profile, in-memory lists of MessageFileHolder entries for the spam, good
 * and possible-spam storage folders, and keeps them in step as messages are added, moved between
 * folders or dropped by day or machine. The constructor starts a background thread whose
 * MessageFileCacheInflater fills the lists through loadAllLists. For each type, loadAllLists first
 * tries a name file that saveCacheToDisk wrote today, and otherwise scans the folder. isInflated
 * turns true only after all three types are loaded. When the cluster slave option is on, added and
 * loaded entries are also reported to the master, and as cluster master moveMessage can move a
 * file on a remote machine.
 */
package com.velronia.xeams.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.EmlFileNameFilter;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the names of the files in the message storage folders in memory,
 * one list per message type (spam, good and possible spam). The lists are
 * sorted when they are inflated; new files are appended to the end.
 *
 * trimCache keeps at most 5000 entries in each list.
 */
public class MessageFileCache implements CacheContract {

	/**
	 * One list per message type, chosen by getMessageList. The constructor creates them as Vectors
	 * growing in steps of 1000 (500 for possible spam), and trimCache and removeForOneIp may later
	 * swap in new list objects.
	 */
	private List spamMessages;
	private List goodMessages;
	private List possibleMessages;
	private int profileId;
	/**
	 * Set only at the very end of loadAllLists and polled by
	 * MessageFileCacheManager.isReadyToAccept; nothing here sets it back to false.
	 */
	private boolean inflated;
	/**
	 * Stack trace captured in registerWithCacheManager; while it is null, getCreationStack reports
	 * an empty string.
	 */
	private String creationStack;

	/**
	 * Outside the Xeams program this returns at once, so the lists stay null and nothing is loaded
	 * or registered. Otherwise the lists must exist before the loader thread starts, because that
	 * thread fills them while callers already hold this object; completion is seen through
	 * isInflated.
	 */
	public MessageFileCache(int profileId) {
		if ( AppConfig.CURRENT_PROG != AppConfig.PROG_XEAMS ) {
			return;
		}
		this.spamMessages = new Vector( 1000, 1000 );
		this.goodMessages = new Vector( 1000, 1000 );
		this.possibleMessages = new Vector( 500, 500 );
		this.profileId = profileId;
		this.inflated = false;
		Runnable r = new MessageFileCacheInflater( this );
		Thread t = new Thread( r );
		t.start();
		registerWithCacheManager();
	}

	/**
	 * Appends without sorting, so a list is ordered only up to its last sort; the holder's own
	 * file type picks the list.
	 */
	public void addMessage( MessageFileHolder holder ) {
		if ( AppConfig.CURRENT_PROG != AppConfig.PROG_XEAMS ) {
			return;
		}
		List list = getMessageList( holder.getFileType() );
		list.add( holder );
		if ( AppConfig.getInstance().isClusterSlaveEnabled() ) {
			SlaveFacade.getInstance().sendSavedFileName( holder );
		}
	}

	/**
	 * When the MessageFileHolder constructor rejects the name with a VelroniaException, a warning
	 * is logged, nothing is added and false is returned.
	 */
	public boolean addMessage( String messageName, int fileType ) {
		try {
			addMessage( new MessageFileHolder( messageName, fileType ) );
			return true;
		} catch ( VelroniaException e ) {
			LoggingFW.log( Level.WARN_INT, this, e.getMessage() );
		}
		return false;
	}

	/**
	 * Unlike the single-item addMessage, this re-sorts the whole list after appending and does not
	 * forward anything to the master.
	 */
	public void addMessageAll( List all, int fileType ) {
		List list = getMessageList( fileType );
		int before = list.size();
		list.addAll( all );
		LoggingFW.log( Level.DEBUG_INT, this, "Adding messages to list. Size before = " + before + ", after = " + list.size()
			+ ". Pid = " + profileId );
		Collections.sort( getMessageList( fileType ) );
	}

	/**
	 * Any type other than SPAM and POSSIBLE_SPAM, including unknown numbers, maps to the good
	 * list.
	 */
	private List getMessageList( int fileType ) {
		if ( fileType == RulesProfile.SPAM ) {
			return spamMessages;
		} else if ( fileType == RulesProfile.POSSIBLE_SPAM ) {
			return possibleMessages;
		}
		return goodMessages;
	}

	public String getCreationStack() {
		if ( creationStack == null ) {
			return "";
		}
		return creationStack;
	}

	public int getMessageCount( int messageType ) {
		return getMessageList( messageType ).size();
	}

	/**
	 * Returns the live list, so callers see later additions and removals, and any changes they
	 * make alter the cache itself.
	 */
	public List getMessageFiles( int messageType ) {
		return getMessageList( messageType );
	}

	/**
	 * Dates are compared with String.compareTo, so fromDate must use the same format as the
	 * holders' file dates for lexical order to match date order. Null entries are skipped, and the
	 * result is a new list rather than a view.
	 */
	public List getMessageFiles( int messageType, String fromDate ) {
		List base = getMessageList( messageType );
		ArrayList shortList = new ArrayList( base.size() );
		MessageFileHolder holder;
		for (int i = 0; i < base.size(); i++) {
			holder = (MessageFileHolder) base.get( i );
			if ( holder != null ){ 
				if ( holder.getFileDate().compareTo( fromDate ) >= 0 ){
					shortList.add( holder );
				}
			}
		}
		return shortList;
	}

	/**
	 * Returns a List.subList view of the live list, with startIndex inclusive and endIndex
	 * exclusive; indices out of range throw IndexOutOfBoundsException, and structural changes to
	 * the cache list afterwards leave the view's behaviour undefined.
	 */
	public List getMessageFiles( int messageType, int startIndex, int endIndex ) {
		List base = getMessageList( messageType );
		return base.subList( startIndex, endIndex );
	}

	/**
	 * Loads all of the message file names into the cache.
	 *
	 * While reloading it is important to clear the cache first and then call
	 * this method. That way we won't be duplicating entries. To clear cache,
	 * call clearCache method.
	 *
	 */
	public void inflate() {
		// Logs an error with a stack trace so the caller shows up in the log, then runs the same
		// load as the background thread; inflated is not reset first.
		LoggingFW.log( Level.ERROR_INT, this, "DO NOT CALL THIS METHOD ANY MORE.", new Throwable() );
		loadAllLists();
	}

	/**
	 * The work of inflate, run by MessageFileCacheInflater on the thread the constructor starts.
	 */
	void loadAllLists() {
		LoggingFW.log( Level.DEBUG_INT, this, "Inflating messages into cache" );
		long begin = System.currentTimeMillis();
		loadFolderMessages( new File(RulesProfile.getFolderName( RulesProfile.SPAM, "" )), RulesProfile.SPAM );
		loadFolderMessages( new File(RulesProfile.getFolderName( RulesProfile.GOOD, "" )), RulesProfile.GOOD );
		loadFolderMessages( new File(RulesProfile.getFolderName( RulesProfile.POSSIBLE_SPAM, "" )), RulesProfile.POSSIBLE_SPAM );
		LoggingFW.log( Level.DEBUG_INT, this, "It took " + (System.currentTimeMillis() - begin) + " milliseconds to inflate messages" );
		// The lists go to the master before inflated is set, so isReadyToAccept stays false until
		// that send has returned.
		sendInfatedListToMaster();
		this.inflated = true;
	}

	/**
	 * A saved name file from today wins, and its entries keep the file's order without a sort.
	 * Otherwise the folder is scanned, unless the skip-initial-cache option is set, and the list
	 * is sorted. Names the holder constructor rejects are logged and skipped.
	 */
	private void loadFolderMessages( File folder, int fileType ) {
		long startTime = System.currentTimeMillis();
		if ( loadFromSavedCache( fileType ) ) {
			if ( LoggingFW.isDebugEnabled( this ) ) {
				LoggingFW.log( Level.DEBUG_INT, this, "Successfully read message list from saved cache. Profile =" + profileId
					+ ". Type = " + fileType + ". Total files = " + getMessageList( fileType ).size() + ". Load time = "
					+ (System.currentTimeMillis() - startTime) + ". ms" );
			}
			return;
		}

		// The scan appends to whatever is already there, so a non-empty list would end up holding
		// duplicates; clearCache before reloading avoids that.
		if ( getMessageList( fileType ).size() > 0 ) {
			LoggingFW.log( Level.WARN_INT, this, "Inflating messages to cache but the list was not empty. List = " + fileType );
		}

		// Puts all files from the given message storage type into memory.
		if ( !AppConfig.getInstance().isSkipInitialMessageCache() ) {
			File[] list = folder.listFiles( new EmlFileNameFilter( profileId ) );
			// listFiles returns null when the folder is missing or cannot be read, and the null
			// check turns that into an empty scan.
			for (int i = 0; list != null && i < list.length; i++) {
				try {
					MessageFileHolder holder = new MessageFileHolder( list[i].getName(), fileType );
					getMessageList( fileType ).add( holder );
				} catch ( VelroniaException e ) {
					LoggingFW.log( Level.WARN_INT, this, e.getMessage() );
				}
			}
		}

		// Relies on MessageFileHolder being Comparable; with the skip option set, this sorts only
		// what was already present.
		Collections.sort( getMessageList( fileType ) );
	}

	/**
	 * Builds the path from the type's folder for the date parsed out of the name. A name the
	 * holder constructor rejects counts as not existing.
	 */
	private static boolean messageFileExists( String msgfileName, int fileType ) {
		try {
			MessageFileHolder holder = new MessageFileHolder( msgfileName, fileType );
			File file = new File( RulesProfile.getFolderName( fileType, holder.getFileDate() ) + TGlob.FILE_SEP + msgfileName );
			if ( file.exists() ) {
				return true;
			}
		} catch ( VelroniaException e ) {
			// ok, return false;
		}
		return false;
	}

	public boolean isInflated() {
		return inflated;
	}

	/**
	 * Load messages into memory from what is saved on disk drive. The saved
	 * file is only used when it was written after midnight and is deleted
	 * afterwards.
	 */
	private boolean loadFromSavedCache( int fileType ) {
		File messageCacheFile = new File( getCacheFilePath( fileType ) );
		// A file last modified before today's midnight is stale: it is deleted and ignored, so a
		// restart on a later day falls back to the folder scan.
		if ( messageCacheFile.exists() && messageCacheFile.lastModified() >= TGlob.calculateMidnightTime() ) {
			LineNumberReader reader = null;
			// Remembered so that an I/O failure can roll back just the entries this read appended.
			int sizeBefore = getMessageList( fileType ).size();
			try {
				reader = new LineNumberReader( new BufferedReader( new FileReader( messageCacheFile ) ) );
				String msgName;
				while( (msgName = reader.readLine()) != null ) {
					try {
						MessageFileHolder holder = new MessageFileHolder( msgName, fileType );
						getMessageList( fileType ).add( holder );
					} catch ( VelroniaException e ) {
						LoggingFW.log( Level.WARN_INT, this, "Skipping " + msgName + " from loading into cache. Error: " + e.getMessage() );
					}
				}
				reader.close();
			} catch ( IOException e ) {
				// On a read failure, the entries appended so far are removed from the end down to
				// sizeBefore, and returning false makes the caller scan the folder instead.
				List partial = getMessageList( fileType );
				while( partial.size() > sizeBefore ) {
					partial.remove( partial.size() - 1 );
				}
				return false;
			} finally {
				if ( reader != null ) {
					try {
						reader.close();
					} catch ( IOException e ) {
						// ignore
					}
				}
				// The file is deleted on every path, so a saved file is read at most once and a
				// later reload rescans the folder unless a fresh save happened.
				messageCacheFile.delete();
			}
			return true;
		} else if ( messageCacheFile.exists() ) {
			LoggingFW.log( Level.DEBUG_INT, this, "Deleting staled cache file. File name = " + messageCacheFile.getName() );
			messageCacheFile.delete();
		}
		return false;
	}

	/**
	 * Asks the profile's report collector, if there is one, to move the entry of each recipient
	 * named in the message's X-SMRecipient headers. Any failure while reading or parsing is logged
	 * and swallowed, so the disk move in moveMessage goes ahead regardless.
	 */
	private void moveFileToCollector( File sourceFile, int sourceFileType, int destFileType, int profileId ) {
		ReportCollector collector = ReportCollectorManager.getInstance().getCollector( profileId );

		if ( collector == null ) {
			return;
		}

		try {
			byte[] b = TGlob.readFileToBytes( sourceFile );
			FormattedEmail formattedMsg = new FormattedEmail( b );
			String[] rcpts = formattedMsg.getMimeMessage().getHeader( "X-SMRecipient" );
			if ( rcpts != null ) {
				for (int i = 0; i < rcpts.length; i++) {
					collector.moveRecipientFile( rcpts[i], sourceFile.getName(), sourceFileType, destFileType );
				}
			}
		} catch ( Exception e ) {
			LoggingFW.log( Level.WARN_INT, this, "Unable to move file " + sourceFile.getName()
				+ " from one type to another. Message = " + e.getMessage() );
		}
	}

	/**
	 * Moves a message file, together with its .rsn file, from one message
	 * type folder to another and updates the cache.
	 *
	 * @param msgFileName
	 * @param sourceFileType
	 *            The folder where a matching file will be searched
	 * @param destFileType
	 *            The folder to where you want the file to be moved.
	 * @return true if the file was moved
	 */
	public boolean moveMessage( String msgFileName, int sourceFileType, int destFileType, int profileId ) {
		// Stays false unless a remote move succeeds, so every other path falls through to the
		// local move.
		boolean found = false;

		// As cluster master, a file that is not found locally is moved on the remote machine.
		if ( AppConfig.getInstance().isClusterMaster() ) {
			// Only files missing locally are sent to the remote machine, and the cache changes
			// only if the remote move reports success. The remote call uses this cache's profileId
			// field, while the local collector step uses the profileId argument.
			if ( !messageFileExists( msgFileName, sourceFileType ) ) {
				found = MasterFacade.getInstance().moveRemoteFile( this.profileId, msgFileName, sourceFileType, destFileType );
				if ( found ) {
					removeMessageByName( msgFileName, sourceFileType );
					addMessage( msgFileName, destFileType );
				}
			}
		}

		if ( found ) {
			return true;
		}

		// Both the source and destination folders are resolved for the same date, which is taken
		// from the file name.
		String dateFolder = MessageFileHolder.parseFileDate( msgFileName );
		File sourceFile = new File( RulesProfile.getFolderName( sourceFileType, dateFolder ) + TGlob.FILE_SEP + msgFileName );
		File destFile = new File( RulesProfile.getFolderName(destFileType, dateFolder ) + TGlob.FILE_SEP + msgFileName );

		// The last four characters of the name are replaced with .rsn, so a.eml pairs with a.rsn;
		// a name shorter than four characters throws StringIndexOutOfBoundsException.
		File sourceRsnFile = new File( RulesProfile.getFolderName( sourceFileType, dateFolder ) + TGlob.FILE_SEP + msgFileName.substring( 0, (msgFileName.length() - 4) ) + ".rsn" );
		File destRsnFile = new File( RulesProfile.getFolderName( destFileType, dateFolder ) + TGlob.FILE_SEP + msgFileName.substring( 0, (msgFileName.length() - 4) ) + ".rsn" );
		// Both the message file and its RSN file must exist
		if ( sourceFile.exists() && sourceRsnFile.exists() ) {
			// Collector entries are moved before the disk renames and are not restored if a rename
			// then fails.
			moveFileToCollector( sourceFile, sourceFileType, destFileType, profileId );
			// The .rsn file is renamed only after the message file has been renamed. The cache
			// changes only when both renames succeed. If the .rsn rename fails, the message file is
			// moved back.
			if ( sourceFile.renameTo( destFile ) ) {
				if ( sourceRsnFile.renameTo( destRsnFile ) ) {
					// The file has been moved; take it out of the source cache and
					// put it in the destination.
					removeMessageByName( msgFileName, sourceFileType );
					addMessage( msgFileName, destFileType );
					return true;
				}
				// Moves the message file back so that both files sit in the source folder again;
				// the method then returns false with the cache unchanged.
				destFile.renameTo( sourceFile );
			}
		}
		return false;
	}

	/**
	 * Writes one CRLF-terminated line per entry, giving the name and then holder.toString(). The
	 * buffer starts at about a million characters to limit regrowth on large lists.
	 */
	private String formatList( int listId ) {
		List list = getMessageList( listId );
		StringBuffer sb = new StringBuffer( 1024000 );
		for (int i = 0; i < list.size(); i++) {
			MessageFileHolder holder = (MessageFileHolder) list.get( i );
			sb.append( holder.getFileName() ).append( " = " ).append( holder.toString() ).append( "\r\n" );
		}
		return sb.toString();
	}

	public void removeForOneDay( String dateStr ) {
		removeForOneDay( RulesProfile.GOOD, dateStr );
		removeForOneDay( RulesProfile.SPAM, dateStr );
		removeForOneDay( RulesProfile.POSSIBLE_SPAM, dateStr );
	}

	/**
	 * Matches each holder's file date with equals and removes through the iterator, so removal
	 * does not disturb the traversal.
	 */
	public void removeForOneDay( int listId, String dateStr ) {
		List list = getMessageList( listId );
		Iterator iter = list.iterator();
		MessageFileHolder holder;
		while( iter.hasNext() ) {
			holder = (MessageFileHolder) iter.next();
			if ( holder.getFileDate().equals( dateStr ) ) {
				iter.remove();
			}
		}
	}

	/**
	 * Each list field is replaced by a new Vector unless nothing was removed, so lists obtained
	 * earlier stop tracking the cache. Only the spam count is logged.
	 */
	public void removeForOneIp( long machineIp ) {
		// Only the spam size is captured, because only spam is logged.
		int before = spamMessages.size();

		goodMessages = filterOutMachineIp( RulesProfile.GOOD, machineIp );
		possibleMessages = filterOutMachineIp( RulesProfile.POSSIBLE_SPAM, machineIp );
		spamMessages = filterOutMachineIp( RulesProfile.SPAM, machineIp );

		LoggingFW.log( Level.DEBUG_INT, this, "Size of spam message before removal = " + before + " and after = " + spamMessages.size() );
	}

	/**
	 * Returns the entries of the list that do not belong to the given machine.
	 * A machine ip of -1 keeps only the entries without a machine ip. If no
	 * entry is removed, the original list is returned.
	 */
	private List filterOutMachineIp( int listType, long machineIp ) {
		// foundCount counts kept entries, so equality with the size means nothing was dropped. For
		// example, with machineIp 5 and entries with ips 0, 5 and 7, the 0 and 7 entries are kept,
		// foundCount is 2 of 3, and the new Vector is returned.
		int foundCount = 0;
		List list = getMessageList( listType );
		Vector newList = new Vector( list.size() );
		for (int i = 0; i < list.size(); i++) {
			MessageFileHolder item = (MessageFileHolder) list.get( i );

			// With -1, only entries whose machine ip is 0 are kept; saveCacheToDisk uses this to
			// drop every entry that has a machine ip before writing.
			if ( machineIp == -1 ) {
				if ( item.getMachineIp() == 0 ) {
					newList.add( list.get( i ) );
					foundCount++;
				}
			} else {
				if ( item.getMachineIp() != machineIp ) {
					newList.add( list.get( i ) );
					foundCount++;
				}
			}
		}
		if ( foundCount == list.size() ) {
			return list;
		}
		return newList;
	}

	/**
	 * Removes only the first matching name. The holder is flagged deleted before it is unlinked,
	 * so any other reference to it sees the flag, and returning right away avoids index shifts
	 * after list.remove.
	 */
	private void removeMessageByName( String fileName, int fileType ) {
		List list = getMessageList( fileType );
		MessageFileHolder holder;
		for (int i = 0; i < list.size(); i++) {
			holder = (MessageFileHolder) list.get( i );
			if ( holder.getFileName() != null && holder.getFileName().equals( fileName ) ) {
				holder.setDeleted( true );
				list.remove( i );
				return;
			}
		}
	}

	/**
	 * Standalone timing check for profile 1. It polls inflated once a second and gives up after
	 * more than 360 polls, then prints the counts and memory use before and after GC, loads every
	 * subject, and measures again.
	 */
	public static void main( String[] args ) {
		long before = System.currentTimeMillis();
		MessageFileCache cache = new MessageFileCache( 1 );
		int timeout_counter = 0;
		while( !cache.inflated ) {
			try {
				timeout_counter++;
				Thread.sleep( 1000 );
				if ( timeout_counter > 360 ) {
					LoggingFW.log( Level.ERROR_INT, cache, "Waiting 3 minutes for messages cache to fill up but it is still not filled. Giving up." );
					break;
				}
			} catch ( InterruptedException e ) {
			}
		}

		System.out.println( "It took " + (System.currentTimeMillis() - before) + " milliseconds to read " + cache.spamMessages.size() + " spam, "
			+ cache.goodMessages.size() + " good, and " + cache.possibleMessages.size() + " possible spam messages" );

		String allocMemBefore = TGlob.getMemoryAllocated();
		String usedMemBefore = TGlob.getMemoryUsed();
		System.gc();
		System.gc();
		System.gc();

		System.out.println( "Allocated Before GC = " + allocMemBefore + ", and after = " + TGlob.getMemoryAllocated() );
		System.out.println( "Used Before GC = " + usedMemBefore + ", and after = " + TGlob.getMemoryUsed() );

		MessageFileHolder holder;
		List list = cache.getMessageList( RulesProfile.GOOD );
		for (int i = 0; i < list.size(); i++) {
			holder = (MessageFileHolder) list.get( i );
			holder.getSubject();
		}

		list = cache.getMessageList( RulesProfile.SPAM );
		for (int i = 0; i < list.size(); i++) {
			holder = (MessageFileHolder) list.get( i );
			holder.getSubject();
		}

		list = cache.getMessageList( RulesProfile.POSSIBLE_SPAM );
		for (int i = 0; i < list.size(); i++) {
			holder = (MessageFileHolder) list.get( i );
			holder.getSubject();
		}
		System.out.println( "All subjects are loaded" );
		allocMemBefore = TGlob.getMemoryAllocated();
		usedMemBefore = TGlob.getMemoryUsed();
		System.gc();
		System.gc();
		System.gc();

		System.out.println( "Allocated Before GC = " + allocMemBefore + ", and after = " + TGlob.getMemoryAllocated() );
		System.out.println( "Used Before GC = " + usedMemBefore + ", and after = " + TGlob.getMemoryUsed() );
	}

	/**
	 * Empties the current list objects in place, so lists handed out earlier become empty too;
	 * inflated keeps its value.
	 */
	public boolean clearCache() {
		getMessageList( RulesProfile.SPAM ).clear();
		getMessageList( RulesProfile.GOOD ).clear();
		getMessageList( RulesProfile.POSSIBLE_SPAM ).clear();
		return true;
	}

	/**
	 * One file per type and profile under the config path; for example, spam for profile 3 is
	 * SpamFileNames_3.cache. An unknown type yields an empty path.
	 */
	private String getCacheFilePath( int listType ) {
		String fileName = "";
		switch (listType) {
			case RulesProfile.GOOD:
				fileName = AppConfig.getConfigPath() + "GoodFileNames_" + profileId + ".cache";
				break;
			case RulesProfile.POSSIBLE_SPAM:
				fileName = AppConfig.getConfigPath() + "PossibleFileNames_" + profileId + ".cache";
				break;
			case RulesProfile.SPAM:
				fileName = AppConfig.getConfigPath() + "SpamFileNames_" + profileId + ".cache";
				break;

		}
		return fileName;
	}

	public String getCacheName() {
		return "MessageFile Cache for profile number " + profileId;
	}

	public int getCacheSize() {
		return getMessageList( RulesProfile.SPAM ).size() + getMessageList( RulesProfile.GOOD ).size()
			+ getMessageList( RulesProfile.POSSIBLE_SPAM ).size();
	}

	public boolean isCacheClearable() {
		return true;
	}

	public String printCachedData() {
		StringBuffer sb = new StringBuffer( 1024000 * 4 );
		sb.append( "List of Spam Messages. \r\n-------------------------------------\r\n" );
		sb.append( formatList( RulesProfile.SPAM ) ).append( "\r\n" );
		sb.append( "\r\nList of Possible Spam Messages. \r\n-------------------------------------\r\n" );
		sb.append( formatList( RulesProfile.POSSIBLE_SPAM ) ).append( "\r\n" );
		sb.append( "\r\nList of Good Messages. \r\n-------------------------------------\r\n" );
		sb.append( formatList( RulesProfile.GOOD ) ).append( "\r\n" );
		return sb.toString();
	}

	public String printCachedSize() {
		return "There are " + spamMessages.size() + " entries in Spam folder, " + possibleMessages.size() + " in Possible Spam and "
			+ goodMessages.size() + " in Good Folder";
	}

	/**
	 * Captures the current stack so getCreationStack can show where this cache was built, then
	 * adds the cache to the global CacheManager.
	 */
	public void registerWithCacheManager() {
		Throwable t = new Throwable();
		creationStack = TGlob.getStackTrace( t );
		CacheManager.getInstance().add( this );
	}

	public void removeFromCacheManager() {
		CacheManager.getInstance().remove( this );
	}

	/**
	 * removeForOneIp(-1) first drops entries with a non-zero machine ip, so only local names are
	 * saved. Each name goes on its own line, the format loadFromSavedCache reads back.
	 */
	public void saveCacheToDisk() {
		removeForOneIp( -1 );
		saveListToFile( goodMessages, getCacheFilePath( RulesProfile.GOOD ) );
		saveListToFile( spamMessages, getCacheFilePath( RulesProfile.SPAM ) );
		saveListToFile( possibleMessages, getCacheFilePath( RulesProfile.POSSIBLE_SPAM ) );
	}

	/**
	 * Saves the message lists to disk as serialized objects.
	 *
	 */
	public void saveCacheToDiskOld() {
		try {
			removeForOneIp( -1 );
			TGlob.serializeObjectToFile( false, goodMessages, getCacheFilePath( RulesProfile.GOOD ) );
			TGlob.serializeObjectToFile( false, spamMessages, getCacheFilePath( RulesProfile.SPAM ) );
			TGlob.serializeObjectToFile( false, possibleMessages, getCacheFilePath( RulesProfile.POSSIBLE_SPAM ) );
		} catch ( FileNotFoundException e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
		} catch ( IOException e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
		}
	}

	/**
	 * A file that cannot be opened is logged and skipped, and null entries are not written.
	 */
	private void saveListToFile( List messages, String fileName ) {
		long startTime = System.currentTimeMillis();
		PrintWriter writer;
		try {
			writer = new PrintWriter( new BufferedOutputStream( new FileOutputStream( fileName ) ) );
		} catch ( FileNotFoundException e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
			return;
		}
		for (int i = 0; i < messages.size(); i++) {
			MessageFileHolder item = (MessageFileHolder) messages.get( i );
			if ( item != null ) {
				writer.println( item.getFileName() );
			}
		}
		writer.flush();
		writer.close();
		if ( LoggingFW.isDebugEnabled( this ) ) {
			LoggingFW.log( Level.DEBUG_INT, this, "It took " + (System.currentTimeMillis() - startTime) + " ms. to save message cache to " + fileName
				+ " that has " + messages.size() + " records" );
		}
	}

	/**
	 * Sends the inflated lists to the master server when running as a
	 * cluster slave.
	 *
	 */
	public void sendInfatedListToMaster() {
		// Sends all three current lists in one call, and only when the cluster slave option is on.
		// It runs at the end of loadAllLists and from
		// MessageFileCacheManager.sendFileCacheToMaster.
		if ( AppConfig.getInstance().isClusterSlaveEnabled() ) {
			LoggingFW.log( Level.DEBUG_INT, this, "Sending inflated list to master server." );
			SlaveFacade.getInstance().sendInitialMessageCacheToServer( goodMessages, possibleMessages, spamMessages, profileId );
		}
	}

	public void trimCache() {
		List list = getMessageList( RulesProfile.SPAM );
		for (int i = 0; i < list.size(); i++) {
			MessageFileHolder holder = (MessageFileHolder) list.get( i );
			holder.trim();
		}

		list = getMessageList( RulesProfile.GOOD );
		for (int i = 0; i < list.size(); i++) {
			MessageFileHolder holder = (MessageFileHolder) list.get( i );
			holder.trim();
		}

		list = getMessageList( RulesProfile.POSSIBLE_SPAM );
		for (int i = 0; i < list.size(); i++) {
			MessageFileHolder holder = (MessageFileHolder) list.get( i );
			holder.trim();
		}

		// Any list over 5000 entries is cut to its last 5000 in a new Vector. For example, 5200
		// spam entries give keepLastCount 200, so indices 200 to 5199 survive; since lists are
		// sorted only on load, these are the last by position.
		int maxSize = 5000;
		int keepLastCount = 0;
		if ( spamMessages.size() > maxSize ) {
			Vector newList = new Vector( 1000, 1000 );
			keepLastCount = spamMessages.size() - maxSize;
			newList.addAll( spamMessages.subList( keepLastCount, spamMessages.size() ) );
			// Clearing the old list empties it for anyone still holding a reference before the
			// field moves to the new one.
			spamMessages.clear();
			spamMessages = newList;
		}

		if ( goodMessages.size() > maxSize ) {
			Vector newList = new Vector( 1000, 1000 );
			keepLastCount = goodMessages.size() - maxSize;
			newList.addAll( goodMessages.subList( keepLastCount, goodMessages.size() ) );
			goodMessages.clear();
			goodMessages = newList;
		}

		if ( possibleMessages.size() > maxSize ) {
			Vector newList = new Vector( 1000, 1000 );
			keepLastCount = possibleMessages.size() - maxSize;
			newList.addAll( possibleMessages.subList( keepLastCount, possibleMessages.size() ) );
			possibleMessages.clear();
			possibleMessages = newList;
		}
	}
}
