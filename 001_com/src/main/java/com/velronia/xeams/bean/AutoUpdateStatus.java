/*
 * Collects progress reports from an update download in one shared listener, so pages can poll it
 * while the download runs. The callback methods overwrite the current counters and status, and the
 * getters read them under the same lock. Status begins at WAITING, becomes DOWNLOADING when a
 * resource starts, and COMPLETED when the download ends.
 */
package com.velronia.xeams.bean;

import app.common.CommonUtils;

import update.AutoUpdateListener;

public class AutoUpdateStatus implements AutoUpdateListener {
	
	private static AutoUpdateStatus instance = null;
	
	/**
	 * These are the values held in status; nothing in this class sets it back to WAITING once a
	 * download has begun.
	 */
	public static final int DOWNLOADING = 1;
	public static final int WAITING = 2;
	public static final int COMPLETED = 3;
	
	private int totalDownloadCount;
	private String currentResourceName;
	private int currentSize;
	private int bytesDownloaded;
	private int totalPercentDone;
	private int currentPercentDone;
	private int status;
	private StringBuffer errorMessages;
	
	private AutoUpdateStatus()
	{
		errorMessages = new StringBuffer(512);
		
		totalDownloadCount = 0;
		currentResourceName = "";
		bytesDownloaded = 0;
		totalPercentDone = 0;
		currentPercentDone = 0;
		currentSize = 0;
		status = WAITING;
	}
	
	/**
	 * Synchronized so that concurrent first callers create only one instance.
	 */
	public static synchronized AutoUpdateStatus getInstance()
	{
		if ( instance == null )
		{
			instance = new AutoUpdateStatus();
		}
		return instance;
	}

	@Override
	public synchronized void downloadCount(int count) {
		totalDownloadCount = count;
		
	}

	@Override
	public synchronized void downloadEnded() {
		status = COMPLETED;
		
	}

	@Override
	public synchronized void downloadError(String errMsg) {
		// Errors build up one per line for the life of the instance; nothing here clears them.
		errorMessages.append( errMsg ).append( CommonUtils.LINE_SEP );
		
	}

	@Override
	public synchronized void downloadStarted(String resourceName, int size) {
		status = DOWNLOADING;
		currentResourceName = resourceName;
		currentSize = size;
		
	}

	@Override
	public synchronized void downloadStatus(int bDone, int percentTotal, int percentCurrent) {
		// Stores the byte count and both percentages as given, without checking their ranges.
		bytesDownloaded = bDone;
		totalPercentDone = percentTotal;
		currentPercentDone = percentCurrent;
		
	}

	@Override
	public void downloadStatusMessage(String statusMsg, int type) {
		
		
	}
	
	public synchronized int getBytesDownloaded() {
		return bytesDownloaded;
	}

	public synchronized int getCurrentPercentDone() {
		return currentPercentDone;
	}

	public synchronized String getCurrentResourceName() {
		return currentResourceName;
	}
	
	public synchronized int getCurrentSize() {
		return currentSize;
	}

	public synchronized StringBuffer getErrorMessages() {
		return errorMessages;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized int getTotalDownloadCount() {
		return totalDownloadCount;
	}

	public synchronized int getTotalPercentDone() {
		return totalPercentDone;
	}

}
