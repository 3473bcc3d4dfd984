package com.velronia.commons.contract;

/**
 * Receives the lines of a file that is being tailed.
 */
public interface TailViewer {

	/**
	 * Called with the tail of the file each time it is read.
	 * @param data The lines read
	 * @param lastAccessTime When the file was last modified
	 * @return false to stop tailing
	 */
	public boolean processTail(String data, long lastAccessTime);
}
