/*
 * Checks that a holder written out by stringify and read back by createHolder keeps its score,
 * subject and from values.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MessageFileHolderTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testStringify() {
		try {
			// With checkDisk false the disk is not consulted and the file counts as existing; the
			// score, 80, comes from the second part of the name.
			MessageFileHolder mfh = new MessageFileHolder("00001_80_20160921_23297557.eml", 1, false);
			mfh.setSubject("Subject");
			mfh.setFrom("From");
			
			// Recipient, to and date stay null here, so they are written as the marker and read
			// back as null.
			String str = mfh.stringify("$$NULL$$");
			Assert.assertNotNull(str);
			
			MessageFileHolder parsed = MessageFileHolder.createHolder(str, "$$NULL$$");
			Assert.assertNotNull(parsed);
			Assert.assertEquals(mfh.score, parsed.score);
			Assert.assertEquals(mfh.subjectStr, parsed.subjectStr);
			Assert.assertEquals(mfh.fromStr, parsed.fromStr);

		} catch (VelroniaException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

}
