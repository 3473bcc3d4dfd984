package com.velronia.commons.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * LoopTracker is a simple class that can be used to track if a chunk of code is 
 * repeatedly called. It is a singleton class so it would be possible by add 
 * additional code in other classes to track the code for a specific lapse of time.
 * 
 * <br><br>Note that in order to track the locations in code that are called, that
 * are repeatedly called, it is possible to get the stacktrace.
 */

public class LoopTracker {

	/** Instance of this singleton class */
	private static LoopTracker instance = null;

	/** A storage for the tokens that are being tracked */
	private Hashtable tokens;

	/**
	 * Returns an instance of LoopTracker. This is a singleton class. getInstance() is
	 * the only way to access this class.
	 */
	public static synchronized LoopTracker getInstance() {
		if ( instance == null )
			instance = new LoopTracker();
		return instance;
	}

	/**
	 * Constructor is private as this is a singleton class.
	 */
	private LoopTracker() {
		// Hashtable synchronizes each single put, remove and lookup.
		tokens = new Hashtable(599);
	}

	/**
	 * To track the location in the code that is being tracked by this class, pass the
	 * token with an additional boolean that determines if a stack trace should be 
	 * captured. Note however, capturing stack trace adds to the memory overhead.
	 * 
	 * @param token					The object that is being stored
	 * @param captureStackTrace		Indicates if a stack trace should be captured
	 * @return Key of the object that has been stored. This can later be used to remove the
	 * 			object from storage
	 */
	public String addToken(String token, boolean captureStackTrace ) {
		// A null token stores nothing, and the empty key it returns matches no stored entry.
		if ( token == null )
			return "";
		TrackedToken t = new TrackedToken(this);
		if ( captureStackTrace )
			t.stackTrace = TGlob.getStackTrace(new Throwable());
		t.token = token;
		t.allocationTime = System.currentTimeMillis();
		// The key is the allocation time in milliseconds, a dash and a random number, e.g. 5000
		// and 123 give "5000-123". Two keys that come out equal store one entry in place of the
		// other.
		String key = new StringBuilder(String.valueOf(t.allocationTime)).append("-").append(TGlob.getARandomInt(0, 100000)).toString();
		tokens.put ( key, t);
		return key;
	}

	/**
	 * By default printStuckMembers() will print elements that have been running for 
	 * more than 60 seconds
	 */
	public String printStuckMember() {
		// 60000 ms is 60 seconds.
		return printStuckMembers ( 60000 );
	}

	/**
	 * Returns a printable information on items that have been stored for longer than
	 * the specified length. This is a useful method to find out if a particular piece of 
	 * code has been stuck for a long time.
	 * 
	 * @param howLong		The specified length, in milliseconds, that is used as the
	 * 						threshold for members that are displayed
	 */
	public String printStuckMembers ( long howLong ){

		StringBuffer sb = new StringBuffer(1024);
		int counter = 0;
		int loop = 0;
		TrackedToken t;
		Enumeration xEnum = tokens.elements();
		String crlf = "\r\n";
		sb.append("Displaying processes running for more than ").append(howLong).append(" milliseconds").append(crlf);
		sb.append("-------------------------------------------------------------").append(crlf);
		// One timestamp is used for the whole pass, so every entry is compared against the same
		// cutoff and the report time matches it.
		long now = System.currentTimeMillis();
		while (xEnum.hasMoreElements() ){
			// This counts every entry, reported or not. Reporting never removes an entry; only
			// removeToken does.
			loop++;
			t = (TrackedToken)xEnum.nextElement();
			// The age must be strictly greater than howLong. An entry exactly howLong old is not
			// reported.
			if ( t.allocationTime < now - howLong ){
				counter++;
				sb.append("------- Problem Number ").append(counter).append(" -----------").append(crlf);
				sb.append("Token: ").append(t.token.toString()).append(crlf);
				sb.append("Allocation Time: ").append(TGlob.formatDate(t.allocationTime)).append(crlf);
				sb.append("Stack Trace: ").append(t.stackTrace == null ? "None" : t.stackTrace).append(crlf);
				sb.append(crlf);
			}
		}
		sb.append(crlf).append("--------------------------------------------");
		sb.append(crlf).append("Total entries      : ").append(loop);
		sb.append(crlf).append("Total problem count: ").append(counter);
		sb.append(crlf).append("Report Time: ").append(TGlob.formatDate(now));
		
		return sb.toString();
		
	}

	/**
	 * Removes stored item from the store
	 * 
	 * @param token		The token that is to be removed
	 */
	public void removeToken(String token) {
		if ( token == null )
			return;
		// This expects the key returned by addToken, not the token text.
		tokens.remove(token);
	}

}
