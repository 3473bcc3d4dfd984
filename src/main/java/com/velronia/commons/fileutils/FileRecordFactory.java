package com.velronia.commons.fileutils;

/**
 * Creates empty records that a record file fills through FileRecord.read.
 */
public interface FileRecordFactory {

	public FileRecord createRecordObject();
}
