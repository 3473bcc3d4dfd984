package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A file the user can watch: the name shown and the key the watch asks for.
 */
public class LogFileHolder implements IsSerializable {

	private String fileDisplayName;
	private String fileKey;

	public void setFileDisplayName(String fileDisplayName) {
		this.fileDisplayName = fileDisplayName;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
}
