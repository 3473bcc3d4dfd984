package com.velronia.commons.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * DiskIOTester's test run: each thread (a DiskTestWorker) writes, reads back and deletes its
 * number of files, and the summary counts them all.
 */
public class DiskIOTesterTest {

	@Test
	public void eachThreadWritesAndChecksItsFiles() throws Exception {
		File dir = new File("disktest");
		DirectoryIO.delete(dir);
		dir.mkdirs();
		DiskIOTester tester = new DiskIOTester(1, 3);
		DiskIOTester$ResultSummary summary = tester.testDisk(dir, 2, null);
		assertEquals(2, summary.totalThread);
		assertEquals(6, summary.totalFiles);
		assertEquals(0, summary.totalFailed);
		assertEquals(6 * 1048576L, summary.totalSize);
		String seen = "";
		for (Object o : tester.results) {
			DiskIOTester$DiskTestResult r = (DiskIOTester$DiskTestResult) o;
			assertEquals(1048576L, r.result);
			seen += r.iteration + "." + r.sequence + " ";
		}
		for (String one : new String[] { "1.1 ", "1.2 ", "1.3 ", "2.1 ", "2.2 ", "2.3 " }) {
			assertTrue(seen, seen.contains(one));
		}
		assertEquals(0, dir.list().length);
	}
}
