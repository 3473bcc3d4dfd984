/*
 * Runs TGlob and FileOperations routines against fixed inputs. testPostUrl posts a five-entry
 * parameter map to a web endpoint and prints the reply. The copy and rename tests run the same
 * checks first with StreamFileOperations, then again with the implementation PatternUtil supplies
 * when it reports itself available. Each file check deletes a leftover destination, copies, and
 * compares byte lengths. None of the data files are created here, so they must already exist.
 */
package com.velronia.commons.util;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.fileops.FileOperations;
import com.velronia.commons.util.fileops.StreamFileOperations;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestTGlob extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testPostUrl() {
		Map parameter = new HashMap();
		parameter.put("id", "5");
		parameter.put("sleepingBeauty", "15000");
		parameter.put("c", "Sample Company");
		parameter.put("s", "SERIAL-KEY-PLACEHOLDER");
		parameter.put("n", "50");
		// An IOException is only printed, so a failed post does not fail the test.
		try {
			String result = TGlob.postUrl(
					"http://www.vendor.example/WebApp/FYFSupportRenewal.do",
					parameter);
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testFileCopy() {
		copyFileTest(new StreamFileOperations());
		if (PatternUtil.isAvailable()) {
			copyFileTest(PatternUtil.getFileOperations());
		}
	}

	public void testFileRename() {
		renameFileTest(new StreamFileOperations());
		if (PatternUtil.isAvailable()) {
			renameFileTest(PatternUtil.getFileOperations());
		}
	}

	private static void renameFileTest(FileOperations fop) {
		File source = new File(
				"C:/temp/test/50.dat");
		File dest = new File(
				"C:/temp/test/50.dat.copied");
		File dest2 = new File(
				"L:/temp/test/50.dat.copied");

		// Both targets are cleared first, so a file left over from an earlier run cannot make the
		// length checks pass.
		if (dest.exists()) {
			dest.delete();
		}

		if (dest2.exists()) {
			dest2.delete();
		}

		fop.copyFile(source, dest);
		// Only the lengths are compared; the file contents are not checked.
		Assert.assertEquals(source.length(), dest.length());

		// dest and dest2 are on different drive roots, so the move goes across them; only the
		// returned flag and dest2's length are checked afterwards.
		boolean b = fop.moveFile(dest, dest2, true);
		Assert.assertTrue("File rename did not return true", b);
		Assert.assertEquals(source.length(), dest2.length());
	}

	private static void copyFileTest(FileOperations fop) {
		File source = new File(
				"L:/temp/test/50.dat");
		File dest = new File(
				"L:/temp/test/50.dat.copied");
		if (dest.exists()) {
			dest.delete();
		}
		fop.copyFile(source, dest);
		Assert.assertEquals(source.length(), dest.length());

		// A second, larger file repeats the same delete, copy and length check; File.length
		// returns a long, so sizes past the int range still compare correctly.
		source = new File("L:/temp/test/3gb.dat");
		dest = new File("L:/temp/test/3gb.dat.copied");
		if (dest.exists()) {
			dest.delete();
		}
		fop.copyFile(source, dest);
		Assert.assertEquals(source.length(), dest.length());
	}
}
