package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * A utility to test disk IO performance. It creates a number of temporary files of random
 * sizes in a specified directory and deletes them after reading.
 * <p><pre>
 * A few factors that may impact I/O performance:
 * 1. Disk fragmentation
 * 2. Free space on the partition
 * 3. Write caching
 * 4. Indexing 
 * 
 * </pre>
 */
public class DiskIOTester 
{

	/**
	 * A buffer of random bytes. While writing to the disk, this buffer is accessed from
	 * a random location and a portion of remaining buffer is written to the disk.  
	 */
	private byte buffer [];
	
	/** The maximum size (in MB) of file to write **/
	public int maxSizeInMB = 8;
	
	/** The number of files to write by each thread.**/ 
	public int numFilesPerThread = 5;
	
	/** Holds the results of running this test **/
	List results = new Vector ();

	/** A roster of threads. A thread is created for each test run. **/
	private List threads = new Vector ();
	
	/** Optionally, the client can specify a string buffer to collect log messages. */ 
	private StringBuffer logBuffer;
	
	/** Text to end a line **/
	private String lineTerminator = "\r\n";

	/**
	 * Runs a sample test with 4 threads in the folder c:\temp\diskTest, using files
	 * of up to 25 MB and 5 files per thread.
	 */
	public static void main(String[] args) 
	{
		DiskIOTester tester = new DiskIOTester (25, 5);
		
		// First create test folder if it does not exist
		File outDir = new File ("c:\\temp\\diskTest");
		outDir.mkdirs();

		long startTime = System.currentTimeMillis();
		System.out.println ("Test started on " + TGlob.formatDate());
		DiskIOTester$ResultSummary summary = tester.testDisk (outDir, 4, null);
		System.out.println ("Test completed in " + TGlob.formatTime(System.currentTimeMillis() - startTime ));
		System.out.println (summary.toString());
	}
	
	/**
	 * Creates an instance of this class to run disk I/O test
	 * @param maxFileSizeInMB	Maximum file size in MB
	 * @param numFilesPerThread	Number of files per thread
	 */
	public DiskIOTester (int maxFileSizeInMB, int numFilesPerThread) 
	{
		this.maxSizeInMB = maxFileSizeInMB;
		this.numFilesPerThread = numFilesPerThread;
	}
	
	/**
	 * Log the specified message. If a log buffer was passed to testDisk, the message
	 * is also appended to that buffer.
	 * @param msg	The message to be logged.
	 */
	synchronized private void log (String msg) 
	{
		// log can be reached from several test threads at once. Synchronizing keeps each message
		// and its terminator together in logBuffer.
		if (logBuffer != null)
			logBuffer.append (msg).append (lineTerminator);
		LoggingFW.log (Level.DEBUG_INT, "DiskIOTester", msg);
	}

	/**
	 * Specify an new line character. The default is set to "\r\n"
	 * @param newLineChar	The new line character
	 */
	public void setLineTerminator (String newLineChar) 
	{
		lineTerminator = newLineChar;
	}
	
	/** 
	 * Summarizes the results saved in the global variable "results"
	 * @param totalThreads	An input that will be copied to the result object as is.
	 * @return	An object holding the summary of the results
	 */
	private DiskIOTester$ResultSummary summarize (int totalThreads)
	{
		DiskIOTester$ResultSummary rs = new DiskIOTester$ResultSummary (this);
		rs.totalThread = totalThreads;
		rs.totalFiles = results.size();
		rs.totalFailed = 0;
		long totalSpeed = 0;
		
		long fastestSpeed = 0;
		// slowestSpeed starts at Long.MAX_VALUE so the first result replaces it. With no results,
		// worstSpeed stays Long.MAX_VALUE and avgSpeed stays 0.
		long slowestSpeed = Long.MAX_VALUE;

		for (int i = 0; i < results.size(); i++)
		{
			if (!((DiskIOTester$DiskTestResult) results.get(i)).passed)
			{
				rs.totalFailed ++;
				// Failed results are left out of the speed and size totals.
				continue;
			}
			long speed = (((DiskIOTester$DiskTestResult) results.get(i)).getSpeedInBytesPerMilliSecond());
			totalSpeed += speed;
			
			if (fastestSpeed < speed)
				fastestSpeed = speed;

			if (slowestSpeed > speed)
				slowestSpeed = speed;
			
			rs.totalSize += (((DiskIOTester$DiskTestResult) results.get(i)).size);
		}
		rs.bestSpeed = fastestSpeed;
		rs.worstSpeed = slowestSpeed;
		if (results.size() > rs.totalFailed)
		{
			// This is integer division; speeds of 5 and 6 average to 5.
			rs.avgSpeed = totalSpeed / (results.size() - rs.totalFailed);
		}
		return rs;
	}
	
	/**
	 * The entry point into this class to run test.
	 * @param testFolder	Output directory for testing. Make sure the directory exists and 
	 * the sub process has write access to this folder.
	 * @param totalThreads	Total number of threads for this test
	 * @param logBuffer	An optional string buffer (can be null) for collecting the log messages. 
	 * A string terminator "\r\n" is specified for each line by default.
	 * @return	A summary of the test results
	 */
	public DiskIOTester$ResultSummary testDisk (File testFolder, int totalThreads, StringBuffer logBuffer)
	{
		this.logBuffer = logBuffer;
		results.clear ();
		
		// The shared buffer must be filled before any worker starts, because workers only read
		// from it.
		this.buffer = new byte [1024 * 1024];   // 1MB
		int i = 0;
		for (; i < buffer.length; i++)
		{
			this.buffer [i] = (byte) TGlob.getARandomInt (1, 254);
		}
		
		// Create all threads and execute them
		for (i = 0; i < totalThreads; i++)
		{
			DiskTestWorker worker = new DiskTestWorker (this, testFolder, i+1);
			Thread th = new Thread (worker);
			// threads grows across calls. Threads left from an earlier run are no longer alive and
			// do not delay awaitThreads.
			threads.add (th);
			th.start();
		}
		
		// The summary is built only after every worker has finished, so it covers all of their
		// results.
		awaitThreads(); 
		return this.summarize (totalThreads);
	}

	/**
	 * Creates a random test file of the given size in the specified output directory, reads
	 * it back and deletes it. Upon success, it returns the number of bytes read back from
	 * the disk. Upon failure, it returns a negative number:
	 * <ul>
	 * <li> -1 if the file could not be created or written
	 * <li> -2 if the written file could not be found for reading
	 * <li> -3 if the written file could not be read
	 * </ul>
	 * @param dir	The output directory for test file
	 * @param numBytes	The number of bytes to write
	 * @param fileNum
	 * @return	If succeeded, returns the number of bytes read otherwise returns a negative number.
	 */
	final long writeTestFile (File dir, long numBytes, int fileNum)
	{
		BufferedOutputStream bos = null;
		String fileName = TGlob.getARandomString (20) + "_" + fileNum + ".tmp";
		long bytesWritten = 0;
		// Take a random part of the buffer and write it for 'numBytes'. If the 
		// random part in the end is exhausted, go back to zero and continue writing
		int startIndex = TGlob.getARandomInt (0, buffer.length-1);
		File newTmpFile = new File (dir, fileName);
		
		try 
		{
			bos = new BufferedOutputStream (new FileOutputStream (newTmpFile));
			for (int i = startIndex, jj = 0; jj < numBytes; jj++)
			{
				if (i >= buffer.length) i = 0;
				bos.write (buffer [i]);
				i++;
				bytesWritten ++;
			}
		} 
		catch (FileNotFoundException fnfe) 
		{
			log (fnfe.getMessage());
			// The finally block still runs after this return, so the stream is closed.
			return -1;
		}
		catch (IOException ioe) 
		{
			log ("Unable to write to " + fileName + ". Error occurred after writing " + bytesWritten + " bytes. " + ioe.getMessage());
			return -1;
		}
		finally
		{
			if (bos != null)
			{
				try 
				{
					bos.close ();
				} 
				catch (IOException e) 
				{
					// A close failure is only logged, and the read-back below still runs.
					log ("Unable to close test file: " + fileName + ". Error: " + e.getMessage());
				}
			}
			if (bytesWritten < numBytes)
				newTmpFile.delete ();
		}
		
		// Now validate the written file by reading it back
		BufferedInputStream bis = null;
		long bytesRead = 0;
		try
		{
			bis = new BufferedInputStream (new FileInputStream (newTmpFile));
			// Bytes are counted one at a time. runTest compares this count with numBytes to decide
			// whether the test passed.
			while (bis.read() != -1)
			{
				bytesRead ++;
			}
		}
		catch (FileNotFoundException e)
		{
			log ("Unable to read file. It is not found: " + e.getMessage());
			return -2;
		}
		catch (IOException ioe)
		{
			log ("Unable to read file due to IO exception: " + ioe.getMessage());
			try
			{
				bis.close ();
			}
			catch (IOException e)
			{
			}
			newTmpFile.delete ();
			return -3;
		}
		finally
		{
			if (bis != null)
			{
				try 
				{
					bis.close ();
				} 
				catch (IOException e) 
				{
					log ("Unable to close test file after reading: " + fileName + ". Error: " + e.getMessage());
				}
			}
		}
		
		// Delete the file
		if (!newTmpFile.delete())
			log ("Unable to delete " + newTmpFile.getAbsolutePath());
		// A failed delete is logged but does not change the returned count.
		return bytesRead;
	}
	
	/**
	 * Writes and verifies one test file of random size and returns the timing and outcome.
	 * @param dir	The output directory for the test file
	 * @param fileNum	The number used in the test file's name
	 * @param sequence	Sequence number of the file within its thread
	 * @return	The result of this single test
	 */
	DiskIOTester$DiskTestResult runTest (File dir, int fileNum, int sequence)
	{
		// The size is a whole number of MB; a random 3 gives 3,145,728 bytes.
		long numBytes = 1048576L * TGlob.getARandomInt (1, maxSizeInMB);
		long startTime = System.currentTimeMillis();
		long bytesRead = writeTestFile (dir, numBytes, fileNum);
		DiskIOTester$DiskTestResult result = new DiskIOTester$DiskTestResult (this);
		// The elapsed time covers writing, reading back and deleting the file.
		result.timeSpan = System.currentTimeMillis() - startTime;
		result.size = numBytes;
		// A test passes only when exactly numBytes were read back. A negative error code can never
		// equal the size.
		result.passed = numBytes == bytesRead;
		result.result = bytesRead;
		return result;
	}
	
	/**
	 * Waits for ALL threads to die. 
	 */
	private void awaitThreads () 
	{
		// The loop polls once a second, so completion may be noticed up to a second late.
		// Interrupts are ignored and polling continues.
		while (true)
		{
			int threadsStillAlive = 0;
			for (int i = 0; i < threads.size(); i++)
			{
				if (((Thread) threads.get(i)).isAlive())
					threadsStillAlive ++;
			}
			if (threadsStillAlive == 0) break;
			try 
			{
				Thread.sleep (1000);
			} 
			catch (InterruptedException e) 
			{
			}
		}
	}

}
