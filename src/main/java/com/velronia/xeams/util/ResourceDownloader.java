/*
 * Runnable that hands a DownloadListener to VersionManager.downloadRequiredResourcesST with false
 * as the second argument, so the download can run on its own thread.
 */
package com.velronia.xeams.util;

import com.velronia.xeams.listener.DownloadListener;

final class ResourceDownloader implements Runnable {
	private VersionManager manager;
	private final DownloadListener resource;

	ResourceDownloader(VersionManager manager, DownloadListener resource) {
		this.manager = manager;
		this.resource = resource;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		manager.downloadRequiredResourcesST(resource, false); 
	}
}
