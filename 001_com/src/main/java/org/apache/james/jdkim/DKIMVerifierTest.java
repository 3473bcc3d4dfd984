/*
 * Tests a DKIM checker against key files and sample messages read from a TestData folder under the
 * working directory. One test creates a 2048-bit key pair in a temp file, loads it into a second
 * checker, compares the keys and then signs a sample message through signCheck. The other test
 * checks four stored messages and expects pass, permanent failure or no signature.
 */
package org.apache.james.jdkim;

import com.velronia.commons.dkim.DKIMChecker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import junit.framework.TestCase;

public class DKIMVerifierTest extends TestCase {

	boolean forceCRLF = true;
	
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * Needs a checker that already holds a key pair. The DNS record and the signature header are
	 * printed so they can be inspected by hand.
	 */
	private void signCheck(DKIMChecker theChecker) {

		
		String dnsRecord = theChecker.displaydDKIMRecordForDNS();
		assertNotNull(dnsRecord);
		System.out.println(dnsRecord);
		
		
		PublicKey thePubKey = theChecker.getPublicKey();
		assertNotNull(thePubKey);
		
		PrivateKey thePrivKey = theChecker.getPrivateKey();
		assertNotNull(thePrivKey);
		
		File sampleEmail = new File("TestData", "NoSign.eml");
		byte[] theMessage;
		try {
			theMessage = TGlob.readFileToBytes(sampleEmail);
		}
		catch (FileNotFoundException e) {
			fail(e.getMessage());
			return;
		}
		catch (IOException e) {
			fail(e.getMessage());
			return;
		}
		
		String header = theChecker.signEmail(theMessage, "mailhost.example");
		assertNotNull(header);
		
		System.out.println(header);
		
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreateDKIMKeyFile() {
	
		File temp = TempFileManager.getInstance().createTempFile();
	
		DKIMChecker theChecker = new DKIMChecker();
		// Writes a new 2048-bit key pair to the temp file. theChecker2 then reads it back for the
		// same domain, so equal keys show the file round-trips.
		theChecker.createDKIMKeyFile(temp, "20160915", "mailhost.example", 2048);
		
		DKIMChecker theChecker2 = new DKIMChecker();
		boolean readResults = theChecker2.readDKIMKeyFile(temp, "mailhost.example");
		assertTrue(readResults);
		assertEquals(theChecker.getPrivateKey(), theChecker2.getPrivateKey());
		assertEquals(theChecker.getPublicKey(), theChecker2.getPublicKey());
		
		signCheck(theChecker);
	
		// The temp file is deleted only when every assertion passed, because a failed assertion
		// throws before this line.
		temp.delete();
	}
	
	public void testVerifyInputStream() {

		DKIMChecker theChecker = new DKIMChecker();
		try {
			// One checker is reused for all four messages, so each check must not depend on the
			// result of the one before.
			DKIMChecker.DKIMCheckerResponse results = theChecker.check(TGlob.readFileToBytes(new File("TestData", "DKIMSample.eml")));
			assertEquals(DKIMChecker.DKIMCheckerResponse.PASS, results);
			results = theChecker.check(TGlob.readFileToBytes(new File("TestData", "ValidSign.eml")));
			assertEquals(DKIMChecker.DKIMCheckerResponse.PASS, results);
			results = theChecker.check(TGlob.readFileToBytes(new File("TestData", "InvalidSign.eml")));
			assertEquals(DKIMChecker.DKIMCheckerResponse.PERM_FAIL, results);
			results = theChecker.check(TGlob.readFileToBytes(new File("TestData", "NoSign.eml")));
			assertEquals(DKIMChecker.DKIMCheckerResponse.NO_SIGNATURE, results);
		}
		catch (FileNotFoundException e) {
			fail(e.getMessage());
		}
		catch (IOException e) {
			fail(e.getMessage());
		}
		
		
	}
}
