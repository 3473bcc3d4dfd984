package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files and cleans up old ones.
 * Sample code to create a temp file:
 *      File tempFile = TempFileManager.getInstance().createTempFile("form_");
 * By default the file is deleted when the JVM exits.
 */
public class TempFileManager {

	private static TempFileManager instance = null;
	String appPrefix = "tfm";
	private int instanceId;
	private String appSuffix = null;
	
	public static TempFileManager getInstance(){
		if(instance==null){
			instance = new TempFileManager();
		}
		return instance;
	}
	
	private TempFileManager() {
	}

	/**
	 * Starts a runnable for the cleanup
	 * @param intervalMs Passed to the cleanup task
	 */
	public void cleanup(long intervalMs){
		TempFileCleanupTask runable = new TempFileCleanupTask(this,  intervalMs);
	     Thread thread = new Thread(runable);
	     thread.start();
	}
	
	public File createTempFile() {
		return createTempFile(null, true);
	}

	public File createTempFile(String prefix) {
		return createTempFile(prefix, true);
	}
	
	public File createTempFile(String prefix, boolean deleteOnExit) {
		return createTempFile(prefix, deleteOnExit, this.appSuffix);
	}

	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) {
		File f = null;
		try {
			if (prefix == null) {
				f = File.createTempFile(this.buildNamePrefix(), suffix);
			} else {				
				f = File.createTempFile(this.buildNamePrefix() + prefix, suffix);
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to create temp file. " + e.getMessage());
			return null;
		}
		LoggingFW.log(Level.DEBUG_INT, "TempFileManager", f.getAbsolutePath());

		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}

	public File createTempFileWithExactName(String filename, boolean deleteOnExit) {		
		File f = new File( this.getTempFolderLocation(), this.buildNamePrefix() + filename);
		
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}
		
	
	public String getAppPrefix() {
		return appPrefix;
	}

	public String getAppSuffix() {
		return appSuffix;
	}

	public int getInstanceId() {
		return instanceId;
	}

	final String buildNamePrefix() {
		return this.appPrefix + "_" + this.instanceId + "_";
	}
	
	public void initialize(String appPrefix, int instanceId){
		this.appPrefix = appPrefix;
		if(instanceId>0){ //use the specified one 
			this.instanceId = instanceId;
		} else { //Get a random one
			this.instanceId = TGlob.getARandomInt(1000000, 9999999);
		}
	}
	
	public void setSuffix(String suffix){
		this.appSuffix = suffix;
	}
	
	/**
	 * Returns the free space on the drive hosting the temp folder
	 */
	public long getFreeSpace(){
		File file = new File(getTempFolderLocation());
		return file.getFreeSpace();
	}
	
	/**
	 * Returns the total space on the drive hosting the temp folder
	 */
	public long getTotalSpace(){
		File file = new File(getTempFolderLocation());
		return file.getTotalSpace();
	}

	/**
	 * Returns the temp folder
	 */
	public String getTempFolderLocation(){
		return  System.getProperty("java.io.tmpdir");
	}
	
	/**
	 * Deletes this manager's files in the temp folder that were last modified more than maxAgeMs ago
	 * @param maxAgeMs
	 */
	void deleteOldTempFiles(long maxAgeMs) {
		long startTime = System.currentTimeMillis();
		File folder = new File(getTempFolderLocation());
		File[] files = folder.listFiles(new TempFileFilter(this));
		if (files != null) {
			int deleteCount = 0;
			int failureCount = 0;
			long cutoff = System.currentTimeMillis() - maxAgeMs;
			for (int i = 0; i < files.length; i++) {
				if (files[i].lastModified() < cutoff) {
					if (files[i].delete()) {
						deleteCount++;
					} else {
						failureCount++;
					}
				}
			}
			long elapsed = System.currentTimeMillis() - startTime;
			LoggingFW.log(Level.DEBUG_INT, this, "Temporary folder " + folder.getAbsolutePath() + " cleaned up in "
					+ TGlob.formatTimeWithUnits(elapsed) + " Delete count: " + deleteCount
					+ ", failure count: " + failureCount);
		}
	}
	
}
