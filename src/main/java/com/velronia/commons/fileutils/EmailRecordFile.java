package com.velronia.commons.fileutils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A file of fixed-size records (name + ".dat") with an index beside it (name + ".idx").
 * 
 * Record numbers start at 1; record n sits at (n-1) * record size. The index holds one 8 byte entry
 * per record at the same position: the record key and the record number, negated once the record
 * is deleted. Deleted records stay in the file until compact removes them.
 */
public class EmailRecordFile {

	private static final int INDEX_ENTRY_SIZE = 8;

	private RandomAccessFile dataFile;
	private RandomAccessFile indexFile;
	private FileRecordFactory factory;
	private int recordSize;
	private int recordCount;

	/**
	 * @param fileName	path of the files without extension
	 * @param mode		"r" or "rw", as for RandomAccessFile
	 */
	public EmailRecordFile(String fileName, String mode, FileRecordFactory factory) throws IOException {
		this.factory = factory;
		recordSize = factory.createRecordObject().getRecordSize();
		dataFile = new RandomAccessFile(fileName + ".dat", mode);
		try {
			indexFile = new RandomAccessFile(fileName + ".idx", mode);
		} catch (IOException e) {
			dataFile.close();
			throw e;
		}
		recordCount = (int) (dataFile.length() / recordSize);
	}

	/**
	 * Writes the record after the last one. With flush the data file is forced to disk.
	 */
	public void appendRecord(FileRecord record, boolean flush) throws IOException {
		dataFile.seek((long) recordCount * recordSize);
		record.write(dataFile);
		recordCount++;
		if (flush) {
			dataFile.getFD().sync();
		}
	}

	/**
	 * Checks that no record is cut short, that no key is used by two live records and that the index
	 * matches the records.
	 * 
	 * @return 0 if all is well, -2 if live records share a key, -3 if the data file cannot be read or ends
	 *         in a partial record, otherwise the number of wrong index entries
	 */
	public int checkIntegrity(IntegrityReport report) {
		try {
			if (dataFile.length() % recordSize != 0) {
				return -3;
			}
			int[] index = readIndexEntries();
			int indexCount = index.length / 2;
			int badEntries = Math.abs(indexCount - recordCount);
			int deleted = 0;
			boolean duplicates = false;
			Set keys = new HashSet();
			for (int i = 1; i <= recordCount; i++) {
				FileRecord record = readRecord(i);
				if (record.isDeleted()) {
					deleted++;
				} else if (!keys.add(Integer.valueOf(record.getKey()))) {
					duplicates = true;
				}
				if (i <= indexCount && (index[2 * i - 2] != record.getKey() || index[2 * i - 1] != (record.isDeleted() ? -i : i))) {
					badEntries++;
				}
			}
			report.setTotalEntries(recordCount);
			report.setDeletedEntries(deleted);
			return duplicates ? -2 : badEntries;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to check integrity. " + e.getMessage(), e);
			return -3;
		}
	}

	public void close() throws IOException {
		try {
			dataFile.close();
		} finally {
			indexFile.close();
		}
	}

	/**
	 * Removes the deleted records, renumbers the rest and rebuilds the index. Nothing is written if a
	 * record refuses its new number.
	 */
	public void compact() throws IOException, VelroniaException {
		List kept = new ArrayList(recordCount);
		for (int i = 1; i <= recordCount; i++) {
			FileRecord record = readRecord(i);
			if (record.isDeleted()) {
				continue;
			}
			if (!record.purging(record, kept.size() + 1)) {
				throw new VelroniaException("Record " + i + " could not be moved to " + (kept.size() + 1) + ". Compaction abandoned.");
			}
			kept.add(record);
		}
		for (int i = 0; i < kept.size(); i++) {
			FileRecord record = (FileRecord) kept.get(i);
			dataFile.seek((long) i * recordSize);
			record.write(dataFile);
			writeIndexEntry(record, i + 1);
		}
		recordCount = kept.size();
		dataFile.setLength((long) recordCount * recordSize);
		indexFile.setLength((long) recordCount * INDEX_ENTRY_SIZE);
	}

	/**
	 * Marks the record as deleted.
	 * 
	 * @return false if it was deleted already
	 */
	public boolean deleteRecord(int recordNum) throws IOException {
		FileRecord record = readRecord(recordNum);
		if (record.isDeleted()) {
			return false;
		}
		record.setDeleted(true);
		updateRecord(record, recordNum);
		return true;
	}

	/**
	 * Marks every live record whose key was already seen in an earlier live record as deleted.
	 * 
	 * @return one line per record marked, empty if there were none
	 */
	public String duplicatesReport() {
		StringBuffer report = new StringBuffer();
		Set keys = new HashSet();
		try {
			for (int i = 1; i <= recordCount; i++) {
				FileRecord record = readRecord(i);
				if (!record.isDeleted() && !keys.add(Integer.valueOf(record.getKey()))) {
					report.append("Record ").append(i).append(": ").append(record).append("\r\n");
					deleteRecord(i);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to remove duplicates. " + e.getMessage(), e);
		}
		return report.toString();
	}

	/**
	 * @return the number of the live record with the key, or -1 if there is none
	 */
	public int findByLcid(int lcid) throws IOException {
		int[] index = readIndexEntries();
		for (int i = 0; i < index.length; i += 2) {
			if (index[i] == lcid && index[i + 1] > 0) {
				return index[i + 1];
			}
		}
		return -1;
	}

	/**
	 * Returns the record numbers held in the index, in index order.
	 * 
	 * @param includeDeleted false to leave out deleted records
	 */
	public DiskBackedArray readIndex(boolean includeDeleted) throws IOException {
		int[] index = readIndexEntries();
		DiskBackedArray array = new DiskBackedArray();
		for (int i = 1; i < index.length; i += 2) {
			if (index[i] > 0 || (includeDeleted && index[i] < 0)) {
				array.add(Math.abs(index[i]));
			}
		}
		return array;
	}

	public FileRecord readRecord(int recordNum) throws IOException {
		FileRecord record = factory.createRecordObject();
		dataFile.seek((long) (recordNum - 1) * recordSize);
		record.read(dataFile);
		return record;
	}

	public int recordCount() {
		return recordCount;
	}

	/**
	 * Overwrites record recordNum and its index entry.
	 */
	public void updateRecord(FileRecord record, int recordNum) throws IOException {
		dataFile.seek((long) (recordNum - 1) * recordSize);
		record.write(dataFile);
		writeIndexEntry(record, recordNum);
	}

	/**
	 * Writes the index entry of the last record appended.
	 */
	public void writeIndexEntry(FileRecord record) throws IOException {
		writeIndexEntry(record, recordCount);
	}

	private void writeIndexEntry(FileRecord record, int recordNum) throws IOException {
		indexFile.seek((long) (recordNum - 1) * INDEX_ENTRY_SIZE);
		indexFile.writeInt(record.getKey());
		indexFile.writeInt(record.isDeleted() ? -recordNum : recordNum);
	}

	/**
	 * Reads the whole index in one go as key, record number pairs.
	 */
	private int[] readIndexEntries() throws IOException {
		byte[] bytes = new byte[(int) (indexFile.length() / INDEX_ENTRY_SIZE * INDEX_ENTRY_SIZE)];
		indexFile.seek(0);
		indexFile.readFully(bytes);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		int[] entries = new int[bytes.length / 4];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = in.readInt();
		}
		return entries;
	}
}
