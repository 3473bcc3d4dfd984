package com.velronia.xeams.search;

import com.velronia.commons.contract.WorkingStatus;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmlHeaderReader;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton that buffers records per profileId_msgType key and flushes them into Lucene indexes on
 * each scheduler run and during a rebuild.
 */
public class SearchQueue implements ScheduledTask {

	private static SearchQueue instance = null;
	private Hashtable queues = null;
	
	public static SearchQueue getInstance() {
		// The first call also registers the task with the scheduler, through the constructor.
		if (instance == null)
			instance = new SearchQueue();
		return instance;
	}

	/*
	 * Maintain multiple queues for multiple indexes.
	 * The key is profileId_msgType
	 */
	private SearchQueue() {
		queues = new Hashtable(11);
		ScheduledTaskManager.getInstance().register(this);
	}

	/**
	 * Register file name in queue.
	 */
	public void addEmail(String dateStr, String emlFileName, int profileId, int msgType, String senderIP, String recipients ) {
		
		// Null or blank file names are ignored.
		if (emlFileName == null || emlFileName.trim().length() <= 0) return;
		
		// The key leaves out the date, so records from different dates share one queue. For
		// example, profile 3 and type 1 give "3_1".
		String key = profileId + "_" + msgType;
		ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) queues.get(key);
		if (queue != null) {
			// DO NOTHING
		} else {
			// This is the first message for this key. It is time to create a new queue
			queue = new ConcurrentLinkedQueue();
			// Keys are never removed. Drained queues stay in the map empty, so getQueueNames()
			// returns every key seen so far.
			queues.put(key, queue);
		}

		SearchRecordHolder record = new SearchRecordHolder(dateStr, emlFileName, msgType, profileId, senderIP, recipients);
		queue.add(record);
	}
	
	/**
	 * Drain all queued item to indexing repository
	 *
	 */
	private void drainQueues() {
		
		Enumeration enumKeys = queues.keys();
		ConcurrentLinkedQueue queue = null;
		nextQueue:
		while (enumKeys.hasMoreElements()) {
			String key = (String) enumKeys.nextElement();
			queue  = (ConcurrentLinkedQueue)queues.get(key);
			if (queue == null) continue;

			// Pick items one by one. The first item starts the IndexBuilder for this queue.
			// Adding data to the index
			IndexBuilder ixb = null;
			String ixbDate = null;
			SearchRecordHolder record;
			// poll() removes each record, so records added while draining are taken in the same
			// pass.
			while ((record = (SearchRecordHolder) queue.poll()) != null){
				
				int profileId = record.getProfileId();
				int msgType = record.getMsgType();

				if (ixb != null && !record.getDateString().equals(ixbDate)) {
					try {
						ixb.close();
					} catch (VelroniaException e) {
						LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
					}
					ixb = null;
				}
				if (ixb == null) {
					try {
						// The builder uses the date of the record polled; a record of another
						// date closes it and opens that date's index.
						ixb = new IndexBuilder(record.getDateString(), profileId, msgType);
						ixbDate = record.getDateString();
					} catch (VelroniaException e) {
						// Something went wrong, leave the rest of this queue for the next run
						LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); 
						// The record that failed is put back in the queue for the next run.
						queue.add(record);
						continue nextQueue;
					}
				}
				// A mismatch is only logged; the record is still added to this builder.
				if (!ixb.ensureBuilder(profileId, msgType)){
					LoggingFW.log(Level.ERROR_INT, this, "Programming error - Profile ID and msgType does not match with the existing builder. ProfileID = " + profileId + ", msgType = " +  msgType ); 
				}
				ixb.addEmail(record);
			}		
			// Close the index builder
			if (ixb != null)
				try {
					// Closing here releases this index's lock; the next drain reopens the index
					// and appends to it.
					ixb.close();
				} catch (VelroniaException e) {
					LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); 
				}
		}
	}
	
	public List getQueueNames() {
		List list = new ArrayList();
		Enumeration enumKeys = queues.keys();
		while (enumKeys.hasMoreElements())
			list.add(enumKeys.nextElement());
		return list;
	}

	public int getQueueSize(String queueName) {
		Queue queue = (Queue) queues.get(queueName);
		if (queue == null)
			return -1;
		return queue.size();
	}

	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	public String getScheduledTaskName() {
		return "Searching index queue";
	}
	
	/**
	 * Rebuilds all indexes.
	 * 
	 * The current version simply deletes the index directory. Alternatively, we can put a logic in
	 * for deleting index for specific date and profile and message type
	 *
	 */
	public void rebuildAllIndexes(WorkingStatus status) throws VelroniaException {

		// Steps
		// 1. Get to the main index directory
		// 2. Remove it
		// 1. Get to the main spam profile folder
		// 2. Go to the each message folder under it. If its name is not a valid date, skip it
		// 3. Go to each folder and add all EML as one record in the search index
		// 4. Repeat it for Good, Bad and maybe messages folder
		
		// 1 & 2
		File indexDirectory = new File(IndexBuilder.getIndexDirectoryRoot());
		// The whole index root is deleted; if deletion fails, nothing is rebuilt.
		boolean done = DirectoryIO.delete(indexDirectory);
		if (!done)
			throw new VelroniaException("Unable to delete " + indexDirectory.getAbsolutePath() + ". Cannot recreate index",
					-1);
		
		// 3
		if (status != null)
			status.updateWorkingStatus(1, "------------------------------------------------\r\nBuilding index for Good messages\r\n------------------------------------------------\r\n", 0);
		// Folders are rebuilt in the order Good (1), Possible spam (2), Spam (0).
		rebuildFolderIndexes(RulesProfile.GOOD, status);
		if (status != null)
			status.updateWorkingStatus(1, "------------------------------------------------\r\nBuilding index for Possible spam messages\r\n------------------------------------------------\r\n", 0);
		rebuildFolderIndexes(RulesProfile.POSSIBLE_SPAM, status);
		if (status != null)
			status.updateWorkingStatus(1, "------------------------------------------------\r\nBuilding index for Spam messages\r\n------------------------------------------------\r\n", 0);
		rebuildFolderIndexes(RulesProfile.SPAM, status);
		
	}

	/**
	 * Rebuild indexes for specific folder - Good, Possible or Spam
	 * @param msgType - message type of the folder
	 */
	private void rebuildFolderIndexes(int msgType, WorkingStatus status){

		File spamsFolder = new File(RulesProfile.getFolderName(msgType));
		// listFiles() returns null when the folder is missing or is not a directory.
		File[] dateFolders = spamsFolder.listFiles();
		
		if (dateFolders == null) {
    		LoggingFW.log(Level.WARN_INT, this, "No messages found under " + spamsFolder + ". Skipping rebuilding indexes");
    		return;
    	}
		
		for (int i = 0; i < dateFolders.length; i++){
			String folderReportName = null;
			try {
				folderReportName = dateFolders[i].getName();
				// The parsed date is discarded; the call only rejects folder names that are not
				// dates, via InvalidInputException.
				TGlob.dateStrToDate(folderReportName);
				if (status != null)
					status.updateWorkingStatus(1, "Rebuilding " + folderReportName + " - " + (i+1) + " of " + dateFolders.length, 0);
				indexMessageFolder(msgType, dateFolders[i]);
			} catch (InvalidInputException e) {
				LoggingFW.log(Level.WARN_INT, this, "Skipping " + folderReportName + ". It is not in expected format. Details: " + e.getMessage());
			}
			catch (Throwable t){
				LoggingFW.log(Level.ERROR_INT, this, "Error occurred while rebuilding index for " + folderReportName + ". Path: " + dateFolders[i]);
			}
		}
		
	}
	
	/**
	 * Add all EMLs in the folder to search index
	 * @param dateFolder
	 */
	private void indexMessageFolder(int msgType, File dateFolder) {

		FilenameFilterAdapter filter = new FilenameFilterAdapter();
		filter.acceptExtension(".eml");
		File[] emlFiles = dateFolder.listFiles(filter); 

		if (emlFiles == null) {
			// This folder did not have any eml. Next please.
			return;
    	}
		
		for(int j = 0; j < emlFiles.length; j++){
			try{
				// A failure on one file is logged and the remaining files are still processed.
				addEmailToIndex(dateFolder.getName(), emlFiles[j], msgType);
			}
			catch (Throwable t){
				LoggingFW.log(Level.ERROR_INT, this, "Unable to added " + emlFiles[j] + " to search index. . Error: " + t.getMessage());
			}
		}

		// Now empty the queue
		LoggingFW.log(Level.DEBUG_INT, "SearchQueue", "Rebuilding " + dateFolder.getName() + " - " + msgType + ". Size Before: " + queues.size());
		// Draining after each folder keeps one date per queue, which matches the single date each
		// builder is opened with. The logged size counts keys, not records.
		drainQueues();
		LoggingFW.log(Level.DEBUG_INT, "SearchQueue", "Rebuilding " + dateFolder.getName() + " - " + msgType + ". Size After: " + queues.size());
		
	}

	/** 
	 * Add this file in to the queue
	 * @param file
	 */
	private void addEmailToIndex(String dateString, File file, int msgType){

		MessageFileHolder fileHolder = null;
		
		try{
			// The profile ID comes from the file name through MessageFileHolder.
			fileHolder = new MessageFileHolder(file.getName(), msgType, false);
		}
		catch(VelroniaException e){
			LoggingFW.log(Level.ERROR_INT, this, "Unable to add email in search index. " + e.getMessage());
			return;
		}
		
		// Get sender IP and recipients
		EmlHeaderReader em = new EmlHeaderReader(file);
		// Files whose headers fail to parse are skipped without logging.
		if (em.parse()){
			String senderIP = em.getSenderIP();
			String recipients = em.getRecipients();
			addEmail(dateString, file.getName(), fileHolder.getProfileId(), msgType, senderIP, recipients);
		}
		
	}
	
	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
	 */
	public void runScheduledTask(boolean isRunning) {
		// The isRunning flag is ignored; every run drains all queues.
		drainQueues();
	}

}
