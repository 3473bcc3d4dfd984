/*
 * Holds one sender's inbound ham, possible-spam and spam counts, its outbound ham count and the
 * time of the last update. It converts them to and from a pipe-separated line of six fields. Each
 * synchronized inc method bumps one counter and sets the time to the current clock, which
 * SenderHistoryCollection compares with its age cutoff when loading. calculateScore turns the
 * outbound count into a score, and ordering compares email addresses.
 */
package com.velronia.xeams.rulesengine.senderfp;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;

public class SenderHistoryHolder implements Comparable {

	private String email ;
	private int inboundHamCount ;
	private int inboundPossibleSpamCount ;
	private int inboundSpamCount ;

	private int outboundHamCount ;
	
	private long lastCommunicationTime ;	// will store System.currentTimeMillis() values

	public SenderHistoryHolder(String email ) {
		this.email = email ;
		this.inboundHamCount = 0 ;
		this.inboundPossibleSpamCount = 0 ;
		this.inboundSpamCount = 0 ;
		
		this.outboundHamCount = 0 ;
		this.lastCommunicationTime = 0 ;
	}

	/**
	 * Orders by email string, comparing against the other holder's toString, which returns its
	 * email.
	 */
	public int compareTo(SenderHistoryHolder sender) {
		return this.email.compareTo ( sender.toString() ) ;
	}
	
	/*
	 * Credits the sender with a negative score per outbound message (the
	 * "outbound.email.credit.score" system property, default 25), never
	 * returning more than maxOutboundScore.
	 */
	public int calculateScore ( int maxOutboundScore, int minTotal ) {
	
		int out ;
		// The property is read and parsed on every call, so a change takes effect at once; a
		// non-numeric value throws NumberFormatException.
		int creditPerMessage = Integer.parseInt(System.getProperty("outbound.email.credit.score", "25")) ;
		out = 0 - outboundHamCount * creditPerMessage ;

		// maxOutboundScore is an upper bound, so the result is never above it. With the default 25
		// and 3 outbound messages out is -75; a cap of -100 returns -100, while a cap of 0 leaves
		// -75.
		if ( out > maxOutboundScore ) return maxOutboundScore ;
		
		return out ;		
		
		
	}
	
	/**
	 * 
	 * @param outboundScore, e.g. -25
	 * @param minTotal minimum total objects that should be recorded for us to even consider history
	 * @return the score, or 0 if outboundScore is 0 or too little history is recorded
	 */
	public int calcuateScoreOld ( int outboundScore, int minTotal ) {
		
		if ( outboundScore == 0 ) return 0 ;
		
		double score = (double) outboundScore ;
		// Fewer recorded messages than minTotal yields 0. Otherwise the ratio below leaves out
		// possible spam: with outboundScore -25, 1 outbound, 2 inbound ham and 3 spam it is
		// (-5-2+3)/(5+2+3) = -0.4, giving 10.
		if ( outboundHamCount + inboundHamCount + inboundPossibleSpamCount + inboundSpamCount < minTotal ) return 0 ;
		
		// Outbound messages weigh five times as much as inbound ones
		return (int) ( score * (
				(double) ( -outboundHamCount*5 - inboundHamCount + inboundSpamCount ) /
				( outboundHamCount*5 + inboundHamCount + inboundSpamCount )
				) ) ;
	}
	
	public String getEmail() {
		return email;
	}

	public int getInboundHamCount() {
		return inboundHamCount;
	}

	public int getInboundPossibleSpamCount() {
		return inboundPossibleSpamCount;
	}
	
	public int getInboundSpamCount() {
		return inboundSpamCount;
	}
	
	public long getLastCommunicationTime(){
		return lastCommunicationTime;
	}
	
	public int getOutboundHamCount() {
		return outboundHamCount;
	}
	
	/**
	 * Each inc method is synchronized so concurrent updates don't lose counts, and the time stamp
	 * moves together with the counter.
	 */
	public synchronized void incInboundHamCount() {
		inboundHamCount++;
		lastCommunicationTime = System.currentTimeMillis() ;
	}
	
	
	public synchronized void incInboundPossibleSpamCount() {
		inboundPossibleSpamCount++;
		lastCommunicationTime = System.currentTimeMillis() ;
	}
	
	
	public synchronized void incInboundSpamCount() {
		inboundSpamCount++;
		lastCommunicationTime = System.currentTimeMillis() ;
	}
	
	public synchronized void incOutboundHamCount() {
		outboundHamCount++;
		lastCommunicationTime = System.currentTimeMillis() ;
	}
	
	public void parsePersistentLine ( String line ) throws InvalidInputException {
		TokenHolder token = new TokenHolder(line, "|") ;

		// A line must split on '|' into exactly six tokens: email, the three inbound counts, the
		// outbound count and the time in milliseconds.
		if ( token.getTokenCount() != 6 ) 
			throw new InvalidInputException ( "Expected token count is 5, but " + token.getTokenCount() + " were encountered. Line = " + line ) ;

		// A null first token returns without error and leaves every field unchanged.
		if ( token.getTokenAt(0) == null ) return ;
		// Lower-casing keeps loaded keys consistent with the lower-cased lookups in
		// SenderHistoryCollection.
		email = token.getTokenAt(0).toLowerCase() ;

		// Fields are assigned in order, so a bad number midway leaves the earlier fields already
		// set when the exception is thrown.
		try {
			inboundHamCount = Integer.parseInt ( token.getTokenAt(1) )  ;
			inboundPossibleSpamCount = Integer.parseInt ( token.getTokenAt(2) )  ;
			inboundSpamCount = Integer.parseInt ( token.getTokenAt(3) )  ;
			outboundHamCount = Integer.parseInt ( token.getTokenAt(4) )  ;
			lastCommunicationTime = Long.parseLong ( token.getTokenAt(5) )  ;
		} catch ( NumberFormatException e ) {
			throw new InvalidInputException ( "Invalid value for tokens found. Line = " + line ) ;
		}
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setInboundHamCount(int inboundHamCount) {
		this.inboundHamCount = inboundHamCount;
	}
	
	public void setInboundPossibleSpamCount(int inboundPossibleSpamCount) {
		this.inboundPossibleSpamCount = inboundPossibleSpamCount;
	}
	
	public void setInboundSpamCount(int inboundSpamCount) {
		this.inboundSpamCount = inboundSpamCount;
	}
	
	public void setLastCommunicationTime(long lastCommunicationTime) {
		this.lastCommunicationTime = lastCommunicationTime;
	}
	
	public void setOutboundHamCount(int outboundHamCount) {
		this.outboundHamCount = outboundHamCount;
	}
	
	public String toString(){
		return this.email ;
	}
	
	public String writePersistentLine (){
		StringBuffer out = new StringBuffer() ;
		// Emits the six fields in the order parsePersistentLine expects, with the email
		// lower-cased and the millisecond time last.
		out.append(this.email.toLowerCase()) ;
		out.append ( "|" ).append ( inboundHamCount ) ;
		out.append ( "|" ).append ( inboundPossibleSpamCount ) ;
		out.append ( "|" ).append ( inboundSpamCount ) ;
		out.append ( "|" ).append ( outboundHamCount ) ;
		out.append ( "|" ).append ( lastCommunicationTime ) ; 
		return out.toString() ;
	}

	/**
	 * Raw Comparable entry point; an argument that is not a holder throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return compareTo ( (SenderHistoryHolder) o ) ;
	}
}
