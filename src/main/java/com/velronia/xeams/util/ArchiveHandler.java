/*
 * Searches and handles archived mail messages for one message type. A caller first calls
 * setParameters, which stores the search criteria and resolves the type's folder.
 * getArchiveFolderList lists the files that a filter built from a requested date accepts.
 * performSearch then dispatches on searchBy to a content, recipient or score scan over those zip
 * files. Each scan reads the .eml entries of every zip, extracts each match and its .rsn partner
 * into an archive_tmp folder under the resolved folder, and returns MessageFileHolder objects
 * built from the extracted path. moveMessage copies a live message and its .rsn file to a newly
 * dated, sequenced name and adds it to the message file cache.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ArchiveHandler {

	static {
		// Runs once when the class is first loaded, before any instance is made or static method
		// used.
		StartupHelper.init();
	}
	
	/**
	 * Selects performSearch's branch: "recipient", "content" or "score"; any other value makes
	 * performSearch return null.
	 */
	private String searchBy = null;
	private String fileDate = null;
	private String searchFor = null;
	/**
	 * dateFrom and dateTo are inclusive bounds compared with the number parseDateKey takes from
	 * each entry name in searchScore.
	 */
	private int dateFrom ;
	private int dateTo ;
	private boolean regex = false;
	private int messageType ;
	
	/**
	 * Set by setParameters from messageType and fileDate; the temp extraction directory and
	 * getArchiveDir are both built on it, so it is null until setParameters runs.
	 */
	private String folder = null;
	/**
	 * Holds the result of the last getArchiveFolderList call that reached listFiles; null before
	 * that.
	 */
	private File[] archiveFileList = null;
	
	/**
	 * Same directory name as the literal extractEntryToTemp writes under folder.
	 */
	public static final String ARCH_DIR = "archive_tmp";
	
	public  String getArchiveDir() { 
		return folder+File.separator;
	}
	
	
	public File[] getArchiveFileList() {
		return archiveFileList;
	}
	
	
	/**
	 * Returns Folder List of archives folder based on directory and request date
	 * @param folderPath parent folder of archive
	 * @param requestDate date of archive samples
	 * @return archive folder list of files if not found return null
	 * @throws InvalidInputException
	 */
	public File[] getArchiveFolderList(String folderPath, String requestDate) throws InvalidInputException{
	
		File attachmentsFolder = null; 
		
		attachmentsFolder = new File(folderPath);
		// A missing or non-directory path only logs an error and falls through to return null,
		// leaving archiveFileList as it was.
		if(attachmentsFolder.isDirectory() && attachmentsFolder.exists()){
			
			try {
				Date date = TGlob.dateStrToDate(requestDate);
				// The result is cached in archiveFileList as well as returned; an empty array is
				// returned as is, not turned into null.
				archiveFileList = attachmentsFolder.listFiles(new ArchiveFileFilter(date));
				
				if(archiveFileList == null || archiveFileList.length == 0 ){
					LoggingFW.log(Level.DEBUG_INT ,this,"Not Found any archive file on date request "+requestDate+" in directory "+attachmentsFolder);
				}
				
				return archiveFileList;
			} catch (InvalidInputException e) {
				LoggingFW.log(Level.DEBUG_INT ,this,"Invalid date format "+requestDate+" Reason "+e.getMessage());
				// A badly formatted date is rethrown as a new InvalidInputException with the same
				// message, so callers get an exception rather than null.
				throw new InvalidInputException(e.getMessage());
			}
		}else{
			LoggingFW.log(Level.ERROR_INT,this,"Invalid Path specified "+folderPath+" Reason directory not found ");
		}
		
		return null;
	}

	/**
	 * Returns Good Archive message count
	 * @return
	 */
	public static int getGoodArchiveCount() {
		// Counts every name the type's archives folder lists, sub folders included, not only zip
		// files.
		File parent = new File(RulesProfile.getFolderName(RulesProfile.GOOD, "") + File.separator + "archives");
		return parent.list().length;
	}


	public int getMessageType() {
		return messageType;
	}
	
	/**
	 * SPAM maps to "deleted", GOOD to "good", POSSIBLE_SPAM to "possible"; any other type gives
	 * null.
	 */
	public String getMessageTypeStr() {
		if (messageType == RulesProfile.SPAM){
			return "deleted";
		} else if (messageType == RulesProfile.GOOD){
			return "good";
		} else if (messageType == RulesProfile.POSSIBLE_SPAM){
			return "possible";
		} else {
			return null;
		}
	}

	/**
	 * returns possible Archive message count
	 * @return
	 */
	public static int getPossibleArchiveCount() {
		File parent = new File(RulesProfile.getFolderName(RulesProfile.POSSIBLE_SPAM, "") + File.separator + "archives");
		return parent.list().length;
	}

	/**
	 * returns spam Archive message count
	 * @return
	 */
	public static int getSpamArchiveCount() {
		File parent = new File(RulesProfile.getFolderName(RulesProfile.SPAM, "") + File.separator + "archives");
		return parent.list().length;
	}
	
	public boolean isRegex() {
		return regex;
	}


	/**
	 * save message file in correct bucket
	 * @param fileName
	 * return fileName
	 * fileName == null on error
	 */
	public String moveMessage(String fileName) {
		// Drops the first 11+2 characters of the file name before renaming; the lookups of the
		// source files below still use the full fileName.
		String name = fileName.substring(11+2, fileName.length());
		String date =TGlob.calculateDateString();
		String s = name;
		int i = s.lastIndexOf("_");
		// The sequence number is drawn before the name is built, so one number is used up even if
		// the later copy fails.
		String sequenceNumber = String.valueOf(SequenceGenerator.getInstance().nextNumber("RulesProfile"));
		// Keeps the text before the second-to-last underscore. For "x_y_z_w", baseName is "x_y" and
		// the new name is "x_y_" + date + "_" + sequence. A name with fewer than two underscores
		// throws here.
		String baseName = s.substring(0, s.lastIndexOf("_", i-1));
		
		name = baseName+"_"+date+"_"+sequenceNumber;
		String finalFileName = new StringBuilder(name).append(".eml").toString();

		// The date is parsed from the original name, not the new one, and selects the folder for
		// both source and destination, so the copy lands in the same folder as its source.
		String fileDate = MessageFileHolder.parseFileDate(fileName);
		
		File sourceEmlFile = new File(RulesProfile.getFolderName(messageType, fileDate)+TGlob.FILE_SEP+fileName);
		File destEmlFile = new File(RulesProfile.getFolderName(messageType, fileDate)+TGlob.FILE_SEP+finalFileName);

		// The .rsn names replace the last 4 characters, the .eml extension, with .rsn; "a_b.eml"
		// becomes "a_b.rsn".
		File sourceRsnFile = new File(RulesProfile.getFolderName(messageType, fileDate)+TGlob.FILE_SEP+fileName.substring(0, fileName.length()-4) + ".rsn");
		File destRsnFile = new File(RulesProfile.getFolderName(messageType, fileDate)+TGlob.FILE_SEP+finalFileName.substring(0, finalFileName.length()-4) + ".rsn");

		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			// Each file is read with one read call into a buffer sized from its length and written
			// out whole. The .eml copy finishes before the .rsn copy starts, so a missing .rsn
			// leaves the new .eml in place and returns null.
			fos = new FileOutputStream(destEmlFile);
			bis = new BufferedInputStream(new FileInputStream(sourceEmlFile));
			byte content2[] = new byte[(int)sourceEmlFile.length()];
			bis.read(content2,0,(int)sourceEmlFile.length());
			fos.write(content2);
			fos.close();
			bis.close();
			
			fos = new FileOutputStream(destRsnFile);
			bis = new BufferedInputStream(new FileInputStream(sourceRsnFile));
			byte content[] = new byte[(int)sourceRsnFile.length()];
			bis.read(content,0,(int)sourceRsnFile.length());
			fos.write(content);
			fos.close();
			bis.close();

			// The cache entry is made only after both copies succeed, and goes to the cache for
			// the holder's profile id.
			MessageFileHolder mfh = new MessageFileHolder(finalFileName, messageType);
			MessageFileCacheManager.getInstance().getMessageFileCache(mfh.getProfileId()).addMessage(mfh);
			return finalFileName;
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return null;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return null;
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return null;
		} finally {
			// Closes again in case a failure came mid-copy; closing a stream that is already
			// closed has no effect.
			closeQuietly(fos);
			closeQuietly(bis);
		}	

	}
	
	/**
	 * setParameters must run first; searchBy is null until then, and equals would throw.
	 */
	public ArrayList performSearch(File[] zipFiles) {
		if ( searchBy.equals("recipient")){
			return searchRecipient(zipFiles);
		} else if (searchBy.equals("content")){
			return searchContent(zipFiles); 
		} else if ( searchBy.equals("score")){
			return searchScore(zipFiles); 
		} else {
			return null;
		}
	}
	
	/**
	 * Fills the criteria that performSearch and the search methods read, and resolves folder from
	 * messageType and fileDate.
	 */
	public void setParameters(String searchBy, String fileDate, String searchFor, boolean regex, int dateFrom, int dateTo, int messageType) {
		this.searchBy = searchBy;
		this.fileDate = fileDate;
		this.searchFor = searchFor;
		this.regex = regex;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.messageType = messageType;
		folder = RulesProfile.getFolderName(messageType, fileDate);
	}
	
	public String getFolder() {
		return folder;
	}
	
	public String getSearchBy() {
		return searchBy;
	}
	
	public String getFileDate() {
		return fileDate;
	}
	
	public String getSearchFor() {
		return searchFor;
	}
	
	/**
	 * returns the path of extracted message, null on error
	 * @param zipEntry
	 * @return
	 */
	private String extractEntryToTemp(ZipEntry zipEntry, ZipFile zipFile ){
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			
			String name = zipEntry.getName();
			
			// Creates folder/archive_tmp on first use; an existing file of the same name is
			// overwritten.
			File tempFolder = new File(folder + File.separator + "archive_tmp"+ File.separator);
			if (!tempFolder.exists()) {
					tempFolder.mkdirs();
			}
			fos = new FileOutputStream(new File(folder + File.separator + "archive_tmp"+ File.separator + name));
			
			bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			byte b[] = new byte[(int) zipEntry.getSize()];
			bis.read(b,0,(int) zipEntry.getSize());
			fos.write(b);
			fos.close();
			bis.close();

			// temporarily extract rsn to folder
			String tempEntryName = name.replaceAll(".eml", ".rsn");
			ZipEntry rsnEntry = zipFile.getEntry(tempEntryName);

			fos = new FileOutputStream(new File(folder + File.separator + "archive_tmp"+ File.separator + tempEntryName));
			
			bis = new BufferedInputStream(zipFile.getInputStream(rsnEntry));
			b = new byte[(int) rsnEntry.getSize()];
			bis.read(b,0,(int) rsnEntry.getSize());
			fos.write(b);
			fos.close();
			bis.close();

			// Returns the path relative to folder, starting with a separator, such as
			// "/archive_tmp/m.eml" on Unix; the search methods pass it to MessageFileHolder.
			return File.separator+"archive_tmp"+ File.separator + name;

		} catch (IOException e) {
			// On an IOException the method logs and returns null, and the caller builds its
			// MessageFileHolder from that null.
			LoggingFW.log(Level.ERROR_INT , this ,"IOException in [getEmailAsString] , on reading file "+zipEntry.getName()+" of Zip File "+zipFile.getName());		
		} finally {
			closeQuietly(fos);
			closeQuietly(bis);
		}
		
		return null;
	}
	
	/**
	 * Reads a whole entry into memory, sized from the entry's uncompressed size; on an IOException
	 * it logs and returns an empty array instead of throwing.
	 */
	private byte[] readEntryBytes(ZipEntry zipEntry, ZipFile zipFile ){
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			byte b[] = new byte[(int) zipEntry.getSize()];
			bis.read(b,0,(int) zipEntry.getSize());
			bis.close();
			return b;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT , this ,"IOException in [getEmailAsString] , on reading file "+zipEntry.getName()+" of Zip File "+zipFile.getName());		
		}
		return "".getBytes();
	}

	/**
	 * Called in finally blocks after explicit closes; a null resource is skipped and any close
	 * error is dropped.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing further to release
			}
		}
	}

	/**
	 * Parses the number between the first and second underscore of the file name
	 * @param fileName
	 * @return
	 * @throws InvalidInputException 
	 */
	private static int parseDateKey(String fileName) throws InvalidInputException {
		String key, baseName;
		// Strips the 4 character extension first. For "a_15_x.eml" the base is "a_15_x", the
		// underscores sit at 1 and 4, and the key is 15.
		baseName = fileName.substring(0, fileName.length()-4);
		try {
			int firstUnderscore;
			int secondUnderscore;
			
			firstUnderscore = baseName.indexOf("_");
			secondUnderscore = baseName.indexOf("_", firstUnderscore+1);
			key = baseName.substring(firstUnderscore+1,secondUnderscore);
			
			return Integer.parseInt(key);
			
		}catch (NumberFormatException ne) {
			// A non-numeric key, or a name with fewer than two underscores (substring then
			// throws), becomes InvalidInputException, which searchScore uses to skip the entry.
			throw new InvalidInputException(baseName + ".eml is an invalid file name Archive Handler");
		} catch (Exception e) {
			throw new InvalidInputException(baseName + ".eml is an invalid file name Archive Handler Message is: "+e.getMessage());
		}
	}
	
	/**
	 * Decodes each .eml entry as a String with the platform default charset and tests it against
	 * searchFor: with PatternUtil.matches when regex is set, otherwise with a case-insensitive
	 * substring test, so "Invoice" finds "INVOICE 12".
	 */
	private ArrayList searchContent(File[] zipFiles ) {
		
		ArrayList resultEmailInfo = new ArrayList(); 
		String temp;
		
		for (int i=0; i < zipFiles.length; i++ ) {
			
			// Null slots in the array are skipped. A zip that fails to open or read is logged, and
			// the loop goes on to the next file.
			if (zipFiles[i] != null) {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(zipFiles[i]);
					Enumeration entries = zipFile.entries() ;
				
					while (entries.hasMoreElements()) {
						ZipEntry ze = (ZipEntry)entries.nextElement();
						if (ze.getName().endsWith(".eml")){
							byte[] bytes = readEntryBytes(ze, zipFile);
							if (bytes == null)
								continue;
							else 
								temp = new String(bytes);
							boolean found = false;
							if (this.isRegex()) {
								found = PatternUtil.matches(temp, searchFor);
							}else {
								if (temp.toLowerCase().indexOf(searchFor.toLowerCase()) >= 0)
									found = true;
							}
								
							if (found){
								temp = ze.getName();
								// Only matching entries are written to disk, each together with
								// its .rsn partner.
								temp = extractEntryToTemp(ze, zipFile);
								
								try {
									MessageFileHolder mfh = new MessageFileHolder(temp, messageType, false);
									resultEmailInfo.add(mfh);
								} catch (VelroniaException e) {
									LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
								}
							}
						}
					}
				} catch (ZipException e) {
					LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
				} catch (IOException e) {
					LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
				} finally {
					closeQuietly(zipFile);
				}
			}
		}
		return resultEmailInfo;
	}

	/**
	 * Parses each .eml entry as a FormattedEmail and keeps it when its X-SMRecipient header equals
	 * searchFor exactly, case included; a missing header never matches.
	 */
	private ArrayList searchRecipient(File[] zipFiles ) {
		
		ArrayList resultEmailInfo = new ArrayList(); 
		String recipient = "";
		// number of zip files found
		for (int i=0; i < zipFiles.length; i++ ) {
			if (zipFiles[i] != null) {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(zipFiles[i]);
					Enumeration entries = zipFile.entries() ;
					
					// number of emails in zip file
					while (entries.hasMoreElements()) {
						ZipEntry ze = (ZipEntry)entries.nextElement();
						if (ze.getName().endsWith(".eml")){
							
							FormattedEmail fe = null;
							try {
								byte[] bMessage = readEntryBytes(ze, zipFile);
								fe = new FormattedEmail(bMessage);
							} catch (Exception e) {
								// A parse failure skips only this entry; the rest of the zip is
								// still searched.
								LoggingFW.log(Level.ERROR_INT, this, "unexpected error occured. This message file " + ze.getName() + " will not be included in search results. Message "+e.getMessage());
								continue;
							}
							
							recipient = fe.getHeader("X-SMRecipient", ":");
							
							boolean found = false;
							if (recipient != null && recipient.equals(searchFor))
								found = true;
								
							if (found){
								recipient = ze.getName();
								recipient = extractEntryToTemp(ze, zipFile);
								
								try {
									MessageFileHolder mfh = new MessageFileHolder(recipient, messageType, false);
									resultEmailInfo.add(mfh);
								} catch (VelroniaException e) {
									e.printStackTrace();
									LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
								}
							}
						} // end of if check for eml
					}
				} catch (ZipException e) {
					LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
				} catch (IOException e) {
					LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
				} finally {
					closeQuietly(zipFile);
				}
			}
		}
		return resultEmailInfo;
	}
	
	/**
	 * Keeps .eml entries whose parseDateKey number lies within dateFrom..dateTo inclusive: with 10
	 * and 20, keys 10 and 20 match and 21 does not. Only entry names are checked here, and
	 * contents are read only for matches.
	 */
	private ArrayList searchScore(File[] zipFiles ) {
		
		ArrayList resultEmailInfo = new ArrayList(); 
		int dateKey;
		
		for (int i=0; i < zipFiles.length; i++ ) {
			
			if (zipFiles[i] != null) {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(zipFiles[i]);
					Enumeration entries = zipFile.entries() ;
				
					while (entries.hasMoreElements()) {
						ZipEntry ze = (ZipEntry)entries.nextElement();
						if (ze.getName().endsWith(".eml")){
							try {
								dateKey = parseDateKey(ze.getName());
								boolean found = false;
								
								if (dateKey >= dateFrom && dateKey <= this.dateTo)
									found = true;
									
								if (found){
									String tempEntryName = ze.getName();
									tempEntryName = extractEntryToTemp(ze, zipFile);
									
									try {
										MessageFileHolder mfh = new MessageFileHolder(tempEntryName, messageType, false);
										resultEmailInfo.add(mfh);
									} catch (VelroniaException e) {
										LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
									}
								}
							} catch (InvalidInputException e) {
								// on error just continue
								continue;
							}
						}
					}
				} catch (ZipException e) {
					LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
				} catch (IOException e) {
					LoggingFW.log(Level.DEBUG_INT, this, e.getMessage());
				} finally {
					closeQuietly(zipFile);
				}
			}
		}
		
		return resultEmailInfo;
	}
}
