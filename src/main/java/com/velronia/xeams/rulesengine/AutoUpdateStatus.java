package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.listener.DownloadListener;

/**
 * Contains the status of current download of updates.
 */
public class AutoUpdateStatus implements DownloadListener {
	/**
	 * One shared instance, created on the first getInstance call.
	 */
	private static AutoUpdateStatus instance = null;
	
	public static final int DOWNLOADING = 1;
	public static final int WAITING = 2;
	public static final int COMPLETED = 3;
	
	private int totalDownloadCount;
	private String currentResourceName;
	private int bytesDownloaded;
	private int totalPercentDone;
	private int currentPercentDone;
	private int currentSize;			// current download size as reported
	private int status;
	/**
	 * Error text accumulates for the life of the instance. Nothing shown clears it.
	 */
	private StringBuffer errorMessages = new StringBuffer(512);
	
	private AutoUpdateStatus() {
		totalDownloadCount = 0;
		currentResourceName = "";
		bytesDownloaded = 0;
		totalPercentDone = 0;
		currentPercentDone = 0;
		currentSize = 0;
		// Starts in WAITING. downloadStarted moves it to DOWNLOADING and downloadEnded to
		// COMPLETED. No shown method returns it to WAITING.
		status = WAITING;
	}
	
	public static synchronized AutoUpdateStatus getInstance(){
		if (instance == null){
			instance = new AutoUpdateStatus();
		}
		return instance;
	}
	
	/**
	 * Specified how many downloads are anticipated
	 */
	public synchronized void downloadCount(int count) { 
		totalDownloadCount = count;
	}
	
	/**
	 * Specifies the download ended 
	 */
	public synchronized void downloadEnded() { 
		status = COMPLETED; 
	}
	
	/**
	 * Specifies an error occurred during download 
	 */
	public synchronized void downloadError(String message) {
		// Errors from repeated download attempts are concatenated.
		errorMessages.append(message).append(TGlob.LINE_SEP);
	}
	
	/**
	 * Specifies a product has begun downloading
	 */
	public synchronized void downloadStarted(String resourceName, int size) {
		// Each start replaces the name and size of the previous resource. The total count set by
		// downloadCount is kept.
		status = DOWNLOADING;
		this.currentResourceName = resourceName;
		currentSize = size;
	}
	
	/**
	 * Specifies the current state of the download
	 */
	public synchronized void downloadStatus(int bytesDownloaded, int totalPercentDone, int currentPercentDone) {
		// Values are stored as reported, with no range check on the percentages.
		this.bytesDownloaded = bytesDownloaded;
		this.totalPercentDone = totalPercentDone;
		this.currentPercentDone = currentPercentDone;
	}
	
	/**
	 * Communicate the current state of the activity
	 */
	public void downloadStatusMessage(String message, int icon) {
		
	}
	
	/**
	 * Returns the size of the download in bytes.
	 */
	public synchronized int getBytesDownloaded() { 
		return bytesDownloaded; 
	}
	
	/**
	 * @return the percentage of download completed as it relates to the current resource/product being downloaded.
	 */
	public synchronized int getCurrentPercentDone() { 
		return currentPercentDone; 
	}
	
	/**
	 * @return the name of the current resource being downloaded
	 */
	public synchronized String getCurrentResourceName() { 
		return currentResourceName; 
	}
	
	/**
	 * @return the size of the current resource/product being downloaded.
	 */
	public synchronized int getCurrentSize() {
		return currentSize; 
	}

	/**
	 * @return the error messages.
	 */
	public synchronized StringBuffer getErrorMessages() { 
		// Returns the live buffer, so callers see later appends, and anything they append lands
		// here.
		return errorMessages; 
	}

	/** 
	 * @return the current status
	 * @see #COMPLETED
	 * @see #DOWNLOADING
	 * @see #WAITING
	 */
	public synchronized int getStatus() { 
		return status; 
	}

	/**
	 * @return the total number of products set for download
	 */
	public synchronized int getTotalDownloadCount() { 
		return totalDownloadCount; 
	}

	/**
	 * @return the percentage of the current status as it relates to the total download set
	 */
	public synchronized int getTotalPercentDone() { 
		return totalPercentDone; 
	}

}
