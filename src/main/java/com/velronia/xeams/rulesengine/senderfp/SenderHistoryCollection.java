/*
 * Keeps per-sender message counters for one rules profile in a table keyed by lower-cased address.
 * The table is loaded from that profile's history file at construction and written back by
 * saveToPersistence. Only addOutboundHam creates entries. The three inbound methods update a
 * sender only if outbound mail to it was recorded or a saved record was loaded, so inbound traffic
 * alone never adds a sender. Each update goes to SenderHistoryHolder, which also stamps the time
 * used to drop stale entries on the next load.
 */
package com.velronia.xeams.rulesengine.senderfp;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SenderHistoryCollection {

	/**
	 * Maps lower-cased email address to SenderHistoryHolder; the initial capacity of 1003 only
	 * sizes the table.
	 */
	private Hashtable holders ; 
	private int profileId ;
	
	
	public SenderHistoryCollection ( int profileId ){
		this.profileId = profileId ;
		holders = new Hashtable(1003) ;
		this.loadFromPersistence() ;
	}

	public void addInboundHam(String email) {

		SenderHistoryHolder holder ;
		if ( email == null ) return ;
		
		// Unknown senders are ignored rather than added, so an inbound message never creates a
		// record.
		if ( ( holder = (SenderHistoryHolder) holders.get(email.toLowerCase()) ) == null ) return ;	
		holder.incInboundHamCount() ;
	}

	
	public void addInboundPossibleSpam(String email) {

		SenderHistoryHolder holder ;
		if ( email == null ) return ;

		if ( ( holder = (SenderHistoryHolder) holders.get(email.toLowerCase()) ) == null ) return ;		
		holder.incInboundPossibleSpamCount() ;
	}
	
	
	public void addInboundSpam(String email) {

		SenderHistoryHolder holder ;
		if ( email == null ) return ;

		if ( ( holder = (SenderHistoryHolder) holders.get(email.toLowerCase()) ) == null ) return ;		
		holder.incInboundSpamCount() ;
	}
	
	
	public void addOutboundHam(String email) {		
		
		SenderHistoryHolder holder ;
		if ( email == null ) return ;
		
		synchronized ( holders ) {
			// Lookup and insert happen under one lock on the table, so two threads recording the
			// same new address cannot each create a holder and lose one set of counts.
			if ( ( holder = (SenderHistoryHolder) holders.get(email.toLowerCase()) ) == null ){
				holder = new SenderHistoryHolder ( email.toLowerCase() ) ;
				holders.put ( email.toLowerCase(), holder ) ;
			}
		}

		// The increment runs outside the table lock; the holder's own synchronized method guards
		// the counter.
		holder.incOutboundHamCount() ;
	}
	
	
	public List getAllRecords(){
		// Returns a new list, so later additions to the table don't appear in it, but the holders
		// are the same objects and their counts keep changing.
		ArrayList out = new ArrayList ( holders.size() ) ;
		
		out.addAll( holders.values() ) ;
		
		return out ;
	}
	
	public SenderHistoryHolder getHistoryHolder ( String email ) {
		if ( email == null ) return null ;
		return (SenderHistoryHolder) holders.get(email.toLowerCase()) ;
	}
	
	/**
	 * Builds the config path, then "SenderHistory_", the profile id padded to three characters
	 * with '0', then ".dat", so each profile has its own file.
	 */
	private String getHistoryFilePath() {
		StringBuffer fileName = new StringBuffer() ;
		fileName.append(AppConfig.getConfigPath()) ;
		fileName.append("SenderHistory_") ;
		fileName.append ( TGlob.padStringR( profileId+"", 3 , '0') ) ; 
		fileName.append(".dat") ;
		
		return fileName.toString() ; 
	}
	
	
	public int getProfileId() {
		return this.profileId ;
	}
	
	
	/**
	 * Prints memory use before and after a million addInboundSpam calls on profile 1, forcing
	 * garbage collection before the second reading.
	 */
	public static void main(String[] args) {
		
		System.out.println("Allocated = " + TGlob.getMemoryAllocated() + ", used = " + TGlob.getMemoryUsed() ) ;
		SenderHistoryCollection col = new SenderHistoryCollection(1) ;
		for ( int i = 0 ; i < 1000000 ; i++ ) col.addInboundSpam ( "email_number_" + i + "@somecompany.com" ) ;
		System.gc() ; System.gc() ; System.gc() ; System.gc() ;
		System.out.println("Allocated = " + TGlob.getMemoryAllocated() + ", used = " + TGlob.getMemoryUsed() ) ;
	}
	
	
	/**
	 * Synchronized so that loading does not overlap with saveToPersistence().
	 * Entries older than the configured sender history limit are skipped.
	 */
	private synchronized void loadFromPersistence() {

		File f = new File( this.getHistoryFilePath() ) ;
		
		String line ;
		// The cutoff is now minus the configured number of days in milliseconds; for a limit of 30
		// days that is 30 × 86,400,000 = 2,592,000,000 ms earlier.
		long limitTime = System.currentTimeMillis() - ( 24L*60*60*1000*AppConfig.getInstance().getSenderHistoryLimit() ) ;

		try {
			LineNumberReader reader = new LineNumberReader( new StringReader ( TGlob.getFileContents( f ) ) ) ;

			while ( ( line = reader.readLine() ) != null ) {
				line = line.trim() ;
				// Skips the '#' header lines and the blank line that saveToPersistence writes.
				if ( line.startsWith("#") || line.length() == 0 ) continue ;

				SenderHistoryHolder holder = new SenderHistoryHolder(null) ;

				// A line that fails to parse is logged, not rethrown; when its token count is
				// wrong the holder keeps its zero time and the check below drops it.
				try { holder.parsePersistentLine(line); } catch ( InvalidInputException e ) { LoggingFW.log(Level.WARN_INT, this, e.getMessage() ) ; }
				
				// Records last touched before the cutoff are not loaded, so they disappear from
				// the file at the next save.
				if ( holder.getLastCommunicationTime() > limitTime ) holders.put ( holder.getEmail() , holder ) ;
			}

		} catch (FileNotFoundException e ) {
			// A profile with no file yet starts with an empty table; the file appears after the
			// first save.
			LoggingFW.log(Level.INFO_INT, this, "No SenderHistory file was found for profile " + this.profileId ) ;

		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e ) ;

		}	

	}
	
	public synchronized void saveToPersistence() {

		SenderHistoryHolder holder ;
		// Presizes at about 30 characters per record plus 50 for the header.
		StringBuffer out = new StringBuffer( 30*holders.size() + 50 ) ;
		
		out.append ( "#This file holds a history of senders' email address" ).append ( TGlob.LINE_SEP ) ;
		out.append ( "#Email | Inbound_Ham_Count | Inbound_Spam_Count | Outbound_Ham_Count | LastTimeStamp").append ( TGlob.LINE_SEP ) ;
		out.append ( TGlob.LINE_SEP ) ;
		
		Enumeration e = holders.elements() ;
		while ( e.hasMoreElements() ){
			holder = (SenderHistoryHolder) e.nextElement() ;
			// Writes one line per holder in the pipe-separated form that parsePersistentLine reads
			// back.
			out.append ( holder.writePersistentLine() ).append ( TGlob.LINE_SEP ) ;
		}

		TGlob.saveToFile( new File( this.getHistoryFilePath() ), out.toString() ) ; 
	}
	
	
	
}
