package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One answer to a watch: the tail as HTML and the file's details.
 */
public class TailDataHolder implements IsSerializable {

	private String fileSize;
	private String htmlData;
	private String lastModifiedDate;
	private boolean stopWatching;
	/** Why the watch stops: 0 it goes on, 1 a threshold was reached, 2 it was aborted */
	private int stopCode;
	private boolean valid;

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public void setHtmlData(String htmlData) {
		this.htmlData = htmlData;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setStopWatching(boolean stopWatching, int stopCode) {
		this.stopWatching = stopWatching;
		this.stopCode = stopCode;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
