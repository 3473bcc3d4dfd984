package com.velronia.xeams.search;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Writes email documents into one Lucene index per date, profile and message type, holding a
 * single IndexWriter open from construction until close().
 */
public class IndexBuilder {

	/**
	 * This is the index root directory. Each index gets its own subdirectory under it,
	 * named dateString/profileId_msgType/
	 */
	private static final String indexRootDirectory = AppConfig.getDataDirectoryPath() + "SearchIndexes" + TGlob.FILE_SEP;
	private int profileId, msgType;
	private String dateString;
	private IndexWriter writer;
	
	/**
	 * 
	 * @param dateString - Date of the message folder
	 * @param profileId - Profile ID
	 * @param msgType - Message type
	 */
	public IndexBuilder(String dateString, int profileId, int msgType) throws VelroniaException {

		this.profileId = profileId;
		this.msgType = msgType;
		this.dateString = dateString;

		File file = new File(getIndexDirectory(this.dateString, this.profileId, this.msgType));
		
		// Be brave and attempt to create directory
		if (!file.exists())
			file.mkdir();
		try {
			// Lucene's create flag is true only when the directory has no files, so an existing
			// index is appended to rather than wiped. listFiles() returns null if the path is not
			// a directory.
			boolean emptyIndex = file.listFiles() == null || file.listFiles().length == 0;
		    // The writer holds the directory's write lock until close(), so a second builder on
		    // the same directory fails with LockObtainFailedException.
		    writer = new IndexWriter(file, new StandardAnalyzer(), emptyIndex);
		} catch (LockObtainFailedException e) {
			throw new VelroniaException("Unable to obtain a lock to write new index. Message: " + e.getMessage(), e);
		} catch (CorruptIndexException e) {
			throw new VelroniaException("Inconsistencies were found in the index. Message: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
	
	/**
	 * Add this email to this index
	 * @param record
	 */
	public void addEmail(SearchRecordHolder record) {
		
		// Steps:
		// Create a document (from fileName). If successful, add it to the current index
		
		EmailDocument emailDoc = new EmailDocument();
		// A null document means the record is skipped without logging.
		Document doc = emailDoc.createDocument(record, msgType, profileId);
		
		if (doc != null){
			try {
				// Write failures are logged and the record is dropped; it is not retried.
				writer.addDocument(doc);
			} catch (CorruptIndexException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Finish the build process.
	 *
	 */
	public void close() throws VelroniaException {
		try {
			// optimize() must run before close() because the writer cannot be used once closed;
			// close() releases the index lock.
			try {
				writer.optimize();
			} finally {
				writer.close();
			}
		} catch (CorruptIndexException e) {
			throw new VelroniaException("Inconsistencies were found in the index. Message: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}	
	
	/**
	 * Check if the specified profile and message type matches with the existing builder
	 * @param profileId
	 * @param msgType
	 * @return true if profileId and msgType matches the current indexer object
	 */
	public boolean ensureBuilder(int profileId, int msgType){
		// Only profile and message type are compared, not the date.
		if (this.profileId == profileId && this.msgType == msgType)
			return true;
		return false;
	}
	
	public static String getIndexDirectory(String dateString, int profileId, int msgType) {
		// For example, dateString "d", profileId 3 and msgType 1 give root + "d" + sep + "3_1" +
		// sep.
		return indexRootDirectory + dateString + TGlob.FILE_SEP + profileId + "_" + msgType + TGlob.FILE_SEP;
	}


	public static String getIndexDirectoryRoot() {
		return indexRootDirectory;
	}
	
	
}
