/*
 * Checks through the shared PowerShellExecutor instance that PowerShell is found, then runs a
 * script at a fixed local path with XML output and prints the exit code and both outputs without
 * asserting on them.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class PowerShellExecutorTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testExecuteScript() {

		assertTrue("Powershell is not supported.", PowerShellExecutor.getInstance().isSupported());
		
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		
		// An exit code of -1 means the process could not be started or the wait was interrupted.
		int ec = PowerShellExecutor.getInstance().executeScript("c:\\temp\\ps\\test.ps1", stdOut, stdErr, true);
		
		System.out.println(new StringBuilder("Exit code: ").append(ec).toString());
		System.out.println(new StringBuilder("StdOut:    ").append(stdOut.toString()).toString());
		System.out.println(new StringBuilder("StdErr:    ").append(stdErr.toString()).toString());
		
	}

}
