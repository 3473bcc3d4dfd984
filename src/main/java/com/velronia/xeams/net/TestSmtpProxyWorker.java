/*
 * Tests SmtpProxyWorker's static readers on small byte arrays and one file fixture. readOneLine
 * returns one line per call, and readData returns a message body without its ".\r\n" terminator.
 * Any IOException is caught and turned into an assertion failure.
 */
package com.velronia.xeams.net;

import com.velronia.commons.util.TGlob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.Assert;

public class TestSmtpProxyWorker {

	public void setUp() {
	}
	
	public void tearDown() {
	}

	/**
	 * All four reads share one stream, so each call must consume exactly its own line, terminator
	 * included, or the later asserts would see leftover bytes.
	 */
	public void testReadOneLine() {
		// Both a bare LF and CRLF end a line and are stripped. An empty line comes back as "".
		byte[] msg = {'a', 'b', 'c', '\n', 'c', 'd', 'e', '\r', '\n' , '\r', '\n', '.', '\r', '\n' };
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( msg );
			
			// Test #1
			Assert.assertEquals( "abc", SmtpProxyWorker.readOneLine( bais, "UTF-8" ));
			Assert.assertEquals( "cde", SmtpProxyWorker.readOneLine( bais, "UTF-8" ));
			Assert.assertEquals( "", SmtpProxyWorker.readOneLine( bais, "UTF-8" ));
			Assert.assertEquals( ".", SmtpProxyWorker.readOneLine( bais, "UTF-8" ));
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail( "IO Exception. " + e.getMessage() );
		}		
	}
	
	public void testReadDataInputStream() {
	
		try {
//			Test #1: Check whether wdot is being handled fine or not -- a normal message
			File f = new File( "/temp/4JUnit/testWdot.eml" );
			FileInputStream fis = new FileInputStream( f );
			
			byte[] bb;
			try {
				bb = SmtpProxyWorker.readData( fis );
			} finally {
				fis.close();
			}
			TGlob.saveBytesToFile( new File( "/temp/4JUnit/testAfterReading.eml" ), bb );
			Assert.assertEquals( f.length() - 4, bb.length );
			
	
			// Bare LF becomes CRLF, several CRs before an LF give one CRLF, and the CRLF just
			// before the ".\r\n" terminator is dropped.
			byte[] msg = {'a', 'b', 'c', '\n', 'c', 'd', 'e', '\r', '\r', '\r', '\n', '\r', '\n', '.', '\r', '\n' };
			byte[] expectedResultMsg = {'a', 'b', 'c', '\r', '\n', 'c', 'd', 'e', '\r', '\n'};
			
			Assert.assertTrue( Arrays.equals( expectedResultMsg, SmtpProxyWorker.readData( new ByteArrayInputStream( msg ) ) ));
	
			
			// Test #2
			byte[] msg2 = {'a', 'b', 'c', '\r', '\n', 'c', 'd', 'e', '\r', '\n' , '.', '\r', '\n' };
			byte[] expectedResultMsg2 = {'a', 'b', 'c', '\r', '\n', 'c', 'd', 'e'};
			
			Assert.assertTrue( Arrays.equals( expectedResultMsg2, SmtpProxyWorker.readData( new ByteArrayInputStream( msg2 ) ) ));
	
			
			
			// Test #3
			byte[] msg3 = {'a', 'b', 'c', '\n', 'c', 'd', 'e', '\r', '\n' , '.', '\r', '\n' };
			// Test 3 mixes a bare LF and a CRLF, and both come out as CRLF.
			byte[] expectedResultMsg3 = {'a', 'b', 'c', '\r', '\n', 'c', 'd', 'e'};
			
			Assert.assertTrue( Arrays.equals( expectedResultMsg3, SmtpProxyWorker.readData( new ByteArrayInputStream( msg3 ) ) ));
	
			
			// Test #4
			byte[] msg4 = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'c', 'd', 'e', '\r', '\n' , '.', '\r', '\n' };
			// Test 4 shows dot-unstuffing: the ".." line comes back as a single ".", which is then
			// no longer read as the terminator.
			byte[] expectedResultMsg4 = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'c', 'd', 'e'};
			
			Assert.assertTrue( Arrays.equals( expectedResultMsg4, SmtpProxyWorker.readData( new ByteArrayInputStream( msg4 ) ) ));
	
	
			// Test #5
			byte[] msg5 = {'a', 'b', 'c', '\n', '\n', 'c', 'd', 'e', '\r', '\n' , '.', '\r', '\n' };
			// Test 5 shows that two bare LFs in a row give two CRLFs, so the empty line survives
			// instead of being merged.
			byte[] expectedResultMsg5 = {'a', 'b', 'c', '\r', '\n', '\r', '\n', 'c', 'd', 'e'};
			
			Assert.assertTrue( Arrays.equals( expectedResultMsg5, SmtpProxyWorker.readData( new ByteArrayInputStream( msg5 ) ) ));
		} catch (IOException e) {
			// The stack trace goes to standard error before fail, so both the trace and the
			// failure message are reported.
			e.printStackTrace();
			Assert.fail( "IO Exception. " + e.getMessage() );
		}
	}
}
