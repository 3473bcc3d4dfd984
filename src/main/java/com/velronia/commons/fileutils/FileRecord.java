package com.velronia.commons.fileutils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A fixed-size record kept in a record file. read, write and getRecordSize must agree on the layout.
 */
public interface FileRecord {

	/**
	 * Key written into the index entry of the record.
	 */
	public int getKey();

	/**
	 * Size of the record on disk in bytes.
	 */
	public int getRecordSize();

	public void read(RandomAccessFile dataStream) throws IOException;

	public void write(RandomAccessFile dataStream) throws IOException;

	public boolean isDeleted();

	public void setDeleted(boolean deleted);

	/**
	 * Called while compacting, before oldObject is written back as record newRecordNum.
	 * Returning false stops the compaction.
	 */
	public boolean purging(FileRecord oldObject, int newRecordNum);
}
