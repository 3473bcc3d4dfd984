/*
 * Exercises TempFileManager: setUp points the JVM temp directory property at a test folder,
 * initializes the shared singleton and calls cleanup before each test, and the single test writes
 * 50 random characters into a file the manager creates.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

public class TempFileManagerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty("java.io.tmpdir", "f:/temp/JUnitTest");
		TempFileManager.getInstance().initialize("junitTest", -1);
		TempFileManager.getInstance().cleanup(300000); // 5 minutes
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreateTempFile() {
		String str = TGlob.getARandomString(50);
		File temp = TempFileManager.getInstance().createTempFile(null);
		TGlob.saveBytesToFile(temp, str.getBytes());
	}
}
