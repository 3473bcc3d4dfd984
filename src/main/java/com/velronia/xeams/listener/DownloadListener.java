package com.velronia.xeams.listener;

public interface DownloadListener {
	public void downloadCount(int size);
	/**
	 * Called when a download starts.
	 * @param name Name of the file
	 * @param downloadSize Size of the file
	 */
	public void downloadStarted(String name, int downloadSize);
	public void downloadStatusMessage(String msg, int level);
	public void downloadStatus(int indexIntoQueue, int totalInQueue, int percentageProgressForThisFile);
	public void downloadError(String name);
	public void downloadEnded();

}
