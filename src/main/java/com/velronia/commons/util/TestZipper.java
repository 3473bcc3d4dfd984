/*
 * Before each test, builds a zip of every .sdf file in a temp directory without directory paths.
 * The test then extracts one named entry and expects extractZipFile to return 1, and the archive
 * is deleted afterwards.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

public class TestZipper extends TestCase {

	private Zipper zipper = null;

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		zipper = new Zipper("/TEMP/AllSdf.zip", true);
		zipper.setPreserveDirectories(false);
		zipper.add("/TEMP/", "*.sdf");
		// save writes the archive to disk before testExtractZipFile reads it back from the same
		// path.
		zipper.save();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {

		zipper = null;

		super.tearDown();

		// Removing the archive here means each test extracts from the copy built fresh in its own
		// setUp.
		File m = new File("/TEMP/AllSdf.zip");
		m.delete();
	}

	public void testExtractZipFile() throws Exception {

		assertEquals("return value", 1, Zipper.extractZipFile(
				"/TEMP/AllSdf.zip", "/TEMP/SDF/", "FirstName.sdf"));
	}
}
