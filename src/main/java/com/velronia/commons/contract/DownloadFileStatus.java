package com.velronia.commons.contract;

/**
 * Told of the progress of a download or copy: the total size and the bytes done so far.
 */
public interface DownloadFileStatus {
	public void updateDownloadStatus(long totalBytes, long bytesSoFar);
}
