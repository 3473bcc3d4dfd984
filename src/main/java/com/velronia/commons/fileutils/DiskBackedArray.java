package com.velronia.commons.fileutils;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

/**
 * A growable list of ints kept in a memory mapped temporary file instead of the heap. The file is
 * created on the first add and removed by close; a closed array is empty and may be used again.
 */
public class DiskBackedArray {

	private static final int INITIAL_CAPACITY = 1024;

	private File file;
	private FileChannel channel;
	private IntBuffer buffer;
	private int size;

	public DiskBackedArray() {
	}

	/**
	 * Appends a value. If the backing file cannot be grown the value is not added and the error is logged.
	 */
	public void add(int value) {
		if (buffer == null || size == buffer.capacity()) {
			if (!grow()) {
				return;
			}
		}
		buffer.put(size++, value);
	}

	public int get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
		}
		return buffer.get(index);
	}

	/**
	 * Returns the position of the first entry holding the value, or -1 if there is none.
	 */
	public int getIndexOfData(int value) {
		for (int i = 0; i < size; i++) {
			if (buffer.get(i) == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Empties the array. The backing file is kept for new entries.
	 */
	public void removeAll() {
		size = 0;
	}

	public int size() {
		return size;
	}

	/**
	 * Empties the array and deletes its backing file.
	 */
	public void close() {
		size = 0;
		buffer = null;
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to close " + file + ". " + e.getMessage());
			}
			channel = null;
		}
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	/**
	 * Maps the backing file again at twice its capacity, creating it first if needed.
	 */
	private boolean grow() {
		try {
			if (channel == null) {
				file = File.createTempFile("dba", ".tmp");
				channel = new RandomAccessFile(file, "rw").getChannel();
				// Where the OS allows it the name goes now, so a forgotten array leaves nothing on disk.
				if (file.delete()) {
					file = null;
				}
			}
			int capacity = buffer == null ? INITIAL_CAPACITY : buffer.capacity() * 2;
			buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, capacity * 4L).asIntBuffer();
			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to grow the disk backed array. " + e.getMessage(), e);
			return false;
		}
	}
}
