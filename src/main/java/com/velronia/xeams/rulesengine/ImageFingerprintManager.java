/*
 * Maintains a process-wide table of MD5 fingerprints for blacklisted images, loaded from
 * imageFP.dat in the config directory when the single instance is first requested. Checks and
 * additions both hash the image bytes to a hex MD5 string. Additions are stamped with the current
 * time and stay only in memory until saveData rewrites the file, one entry per line. On load,
 * lines that fail to parse are skipped and entries older than about six months are dropped, so a
 * save after a load ages out old fingerprints.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps MD5 fingerprints of black-listed images.
 */

public class ImageFingerprintManager {
	private final String dataFilePath = AppConfig.getConfigPath() + "imageFP.dat";
	private Hashtable fingerprints;
	
	private static ImageFingerprintManager instance = null;
	
	private ImageFingerprintManager() {
		// Starts with 499 buckets; a read failure is only logged, and the manager carries on with
		// whatever entries were loaded before the error.
		fingerprints =   new Hashtable(499);
		try {
			readData();
		} catch (IOException ioE) {
			LoggingFW.log( Level.ERROR_INT, this, "Error reading image finger print. " + ioE.getMessage() );
		}
	}
	
	public static ImageFingerprintManager getInstance() {
		if ( instance == null )
			instance = new ImageFingerprintManager();
		return instance;
	}
	
	public void addImageToBlackList( byte[] bytesImage ) {
		if ( isBlackListed(bytesImage) )
			return;
		else {
			String fingerPrint = DigestUtils.bytesToHexString( DigestUtils.md5(bytesImage) );
			try {
				// The entry text has the form millis|hex, the same form that readData parses from
				// each stored line.
				ImageFingerprintEntry entry = new ImageFingerprintEntry( System.currentTimeMillis() + "|" +  fingerPrint  );
				fingerprints.put( entry.key, entry );
			} catch ( InvalidInputException ignore ) {
				LoggingFW.log( Level.WARN_INT, this, "Unable to put Image finger print to cache." );
			}			
		}
	}
	
	public boolean isBlackListed( byte[] bytes ) {
		
		String signature = DigestUtils.bytesToHexString( DigestUtils.md5(bytes) );
		LoggingFW.log( Level.DEBUG_INT, this, "Image signature: " + signature );
		
		// Any non-null value stored under the hex signature counts as blacklisted.
		if ( fingerprints.get(signature) != null )
			return true;
		else 
			return false;
	}
	
	public void readData() throws IOException {
		File file = new File(dataFilePath);
		
		if ( file.exists() == false )
			return;
		
		
		FileReader in = new FileReader( file );
		LineNumberReader lnr = new LineNumberReader(new BufferedReader(in) );		
		
		try {
			String input;
			while ( ( input = lnr.readLine() ) != null ) {
				try {
					ImageFingerprintEntry entry = new ImageFingerprintEntry(input);
					// The cutoff is 6*30*24*60*60*1000 = 15,552,000,000 ms (180 days); the L on
					// the last factor makes the final multiplication a long.
					if ( entry.timestamp > (System.currentTimeMillis() - 6*30*24*60*60*1000L) ) // Add entry that is not older than six months
						fingerprints.put(entry.key, entry);
				} catch ( InvalidInputException iie ) {
					// Malformed lines are skipped
				}
			}
		} finally {
			lnr.close();
		}
	}
	
	public void saveData() throws FileNotFoundException {
		// FileOutputStream truncates the file, so after a save it holds exactly the entries that
		// were in memory.
		PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(dataFilePath)));

		Enumeration e = fingerprints.elements();
		while (e.hasMoreElements()) {
			ImageFingerprintEntry entry = (ImageFingerprintEntry) e.nextElement();
			if ( entry != null )			
				out.println(entry.toString());
		}
		out.close();
	}
		
}
