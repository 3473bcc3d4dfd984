package com.velronia.commons.fileutils;

/**
 * Counts collected by EmailRecordFile.checkIntegrity.
 */
public class IntegrityReport {

	private int totalEntries;
	private int deletedEntries;

	public int getTotalEntries() {
		return totalEntries;
	}

	public void setTotalEntries(int totalEntries) {
		this.totalEntries = totalEntries;
	}

	public int getDeletedEntries() {
		return deletedEntries;
	}

	public void setDeletedEntries(int deletedEntries) {
		this.deletedEntries = deletedEntries;
	}
}
