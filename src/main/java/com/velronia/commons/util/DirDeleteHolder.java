package com.velronia.commons.util;

/**
 * A convenient holder for the result of the delete method in the DirectoryIO class
 *
 */
public class DirDeleteHolder
{
	/** Total deleted files **/
	private int totalDeletedFiles;
	
	/** Combined space in bytes occupied **/
	private long totalBytes;
	
	/**
	 * Creates an instance of this object to hold results of directory delete operation
	 */
	DirDeleteHolder (int totalDeletedFiles, long totalBytes)
	{
		// Only code in this package can construct a holder, but the public setters let any caller
		// change either total afterwards.
		setTotalBytes (totalBytes);
		setTotalDeletedFiles (totalDeletedFiles);
	}
	public long getTotalBytes() {
		return totalBytes;
	}
	public int getTotalDeletedFiles() {
		return totalDeletedFiles;
	}
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	public void setTotalDeletedFiles(int totalDeletedFiles) {
		this.totalDeletedFiles = totalDeletedFiles;
	}
	
	/**
	 * Returns a human-readable string representation. 
	 * @return	A human-readable string representation
	 */
	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder ();
		sb.append ("Total files: ").append (this.totalDeletedFiles);
		// Only the byte total goes through TGlob.formatNumber; the file count is appended as a
		// plain int.
		sb.append (", total bytes: ").append (TGlob.formatNumber (totalBytes));
		return sb.toString ();
	}
}
