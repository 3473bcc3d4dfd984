package com.velronia.commons.util;

import java.io.File;

/**
 * One test thread of DiskIOTester. It writes and verifies the tester's number of files per
 * thread, one after the other, and adds each result to the tester's results.
 */
class DiskTestWorker implements Runnable
{
	private DiskIOTester tester;
	
	/** The output directory for the test files **/
	private File dir;
	
	/** Number of this thread, also used in the names of its test files **/
	private int threadNum;
	
	DiskTestWorker (DiskIOTester tester, File dir, int threadNum)
	{
		this.tester = tester;
		this.dir = dir;
		this.threadNum = threadNum;
	}
	
	public void run ()
	{
		for (int i = 1; i <= tester.numFilesPerThread; i++)
		{
			DiskIOTester$DiskTestResult result = tester.runTest (dir, threadNum, i);
			result.iteration = threadNum;
			result.sequence = i;
			tester.results.add (result);
		}
	}
}
