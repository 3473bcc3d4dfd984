/*
 * Holds the totals that DiskIOTester.summarize fills in after every worker thread has ended, and
 * formats them as one line of text.
 */
package com.velronia.commons.util;

/**
 * The summary of test results
 **/
public class DiskIOTester$ResultSummary
{
	/**
	 * Speeds come from getSpeedInBytesPerMilliSecond of passed files only; if none passed,
	 * worstSpeed stays Long.MAX_VALUE and avgSpeed stays 0.
	 */
	public long bestSpeed;
	public long worstSpeed;
	public long avgSpeed;
	public int totalThread;
	public int totalFiles;
	public int totalFailed;
	/**
	 * Sums the sizes of passed files only; failed files count only in totalFailed.
	 */
	public long totalSize;
	
	public DiskIOTester$ResultSummary (DiskIOTester tester)
	{
	}
	
	/**
	 * Key metrics of test results
	 */
	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder ();
		
		sb.append ("Total Threads: ").append (this.totalThread);
		sb.append (", totalFiles: ").append (this.totalFiles);
		sb.append (", Failed: ").append (totalFailed);
		// Bytes per millisecond equals thousands of bytes per second, so a speed of 2048 bytes/ms
		// prints as 2048 kb/sec.
		sb.append (", Avg Speed: ").append (avgSpeed).append (" kb/sec");
		sb.append (", Best Speed: ").append (bestSpeed).append (" kb/sec");
		sb.append (", Worst Speed: ").append (this.worstSpeed).append (" kb/sec");		
		sb.append (", Total data: ").append (TGlob.formatFileSize (totalSize));
		return sb.toString();
	}
}
