/*
 * Carries the outcome of checking one email: final score, message type, rewritten subject or body,
 * reason text, local file name, SMTP error text and per-stage timings. The StringBuffers are
 * created empty in the constructor and handed out by their getters, so callers fill them by
 * appending rather than through setters. Timings go through perfTime: each stage stores a value at
 * its PI_ slot via getPerfTime, and getPerfString turns each pre/post pair into an elapsed figure.
 */
package com.velronia.xeams.bean;

public class EmailCheckResult {

	/**
	 * Slot indexes into perfTime. Apart from PI_CONSTRUCTOR and PI_FETCH they come in pre/post
	 * pairs, with an even index marking a stage's start and the next odd index its end.
	 */
	public static final int	PI_CONSTRUCTOR = 0;
	public static final int	PI_FETCH = 1;
	public static final int	PI_PRE_PROFILE_CREATION = 2;
	public static final int	PI_POST_PROFILE_CREATION = 3;
	public static final int	PI_PRE_FORMATTED_OBJ_CREATE = 4;
	public static final int	PI_POST_FORMATTED_OBJ_CREATE = 5;
	public static final int	PI_PRE_CUSTOM = 6;
	public static final int	PI_POST_CUSTOM = 7;
	public static final int	PI_PRE_BODY = 8;
	public static final int	PI_POST_BODY = 9;
	public static final int	PI_PRE_HEADER = 10;
	public static final int	PI_POST_HEADER = 11;
	public static final int	PI_PRE_SUBJECT = 12;
	public static final int	PI_POST_SUBJECT = 13;
	public static final int	PI_PRE_SENDER = 14;
	public static final int	PI_POST_SENDER = 15;
	public static final int	PI_PRE_MX_RECORD = 16;
	public static final int	PI_POST_MX_RECORD = 17;
	public static final int	PI_PRE_RBL = 18;
	public static final int	PI_POST_RBL = 19;
	public static final int	PI_PRE_ATTACHMENT = 20;
	public static final int	PI_POST_ATTACHMENT = 21;
	public static final int	PI_PRE_BAYESIAN = 22;
	public static final int	PI_POST_BAYESIAN = 23;
	public static final int	PI_PRE_SPF = 24;
	public static final int	PI_POST_SPF = 25;
	public static final int	PI_PRE_LDAP = 26;
	public static final int	PI_POST_LDAP = 27;
	public static final int	PI_PRE_USERRULES = 28;
	public static final int	PI_POST_USERRULES = 29;
	public static final int	PI_PRE_FINALPREP = 30;
	public static final int	PI_POST_FINALPREP = 31;
	public static final int	PI_PRE_THREADLOCK = 32;
	public static final int	PI_POST_THREADLOCK = 33;
	public static final int	PI_PRE_MONITOR_CREATION = 34;
	public static final int	PI_POST_MONITOR_CREATION = 35;
	public static final int	PI_PRE_MONITOR_LOG = 36;
	public static final int	PI_POST_MONITOR_LOG = 37;
	public static final int	PI_PRE_FILESAVE = 38;
	public static final int	PI_POST_FILESAVE = 39;
	public static final int	PI_PRE_MAILACTION = 40;
	public static final int	PI_POST_MAILACTION = 41;
	public static final int	PI_PRE_EVENTSINK_ENTER = 42;
	public static final int	PI_POST_EVENTSINK_ENTER = 43;
	public static final int	PI_PRE_EVENTSINK_EXIT = 44;
	public static final int	PI_POST_EVENTSINK_EXIT = 45;
	
	/**
	 * One slot per PI_ index, 46 in all; -1 marks a slot that has not been written.
	 */
	private long perfTime[];
	
	/**
	 * Stays null until setModifiedBody is called.
	 */
	private byte[] modifiedBody = null;
	private StringBuffer modifiedSubject;
	private StringBuffer reason;
	private StringBuffer localFileName;
	private StringBuffer smtpErrorMsg;
	/**
	 * finalScore and msgType default to 0 until set, and this class does not interpret either
	 * value.
	 */
	private int finalScore;
	private int msgType;
	private long tsBeforeParse;		// TS before it attempts to parse the message
	private long tsAfterParse;		// TS after the parsing is completed
	private boolean xeamsAdExists = false;	// Was a Xeams advertisement inserted
	

	public EmailCheckResult() {
		modifiedSubject = new StringBuffer( 512 );
		reason = new StringBuffer( 512 );
		
		localFileName = new StringBuffer( 255 );
		
		smtpErrorMsg = new StringBuffer( 64 );		// Initial Capacity is 64 characters
		// Sized from the largest index, so a new PI_ constant above PI_POST_EVENTSINK_EXIT needs
		// this line changed too; otherwise writing its slot throws ArrayIndexOutOfBoundsException.
		perfTime = new long[PI_POST_EVENTSINK_EXIT + 1];
		
		for ( int i = 0; i < perfTime.length; ++i )
		{
			perfTime[i] = -1;
		}
		
		// Only this slot is stamped here, with the wall clock in milliseconds; all other slots are
		// left for callers.
		perfTime[PI_CONSTRUCTOR] = System.currentTimeMillis();
	}
	
	public int getFinalScore() {
		return finalScore;
	}
	
	public StringBuffer getLocalFileName()
	{
		return localFileName;
	}

	public byte[] getModifiedBody() {
		return modifiedBody;
	}

	public StringBuffer getModifiedSubject() {
		return modifiedSubject;
	}

	public int getMsgType()	{
		return msgType;
	}
	
	/**
	 * Each stage prints post minus pre. With pre at 1000 and post at 1012, Body prints 12; with
	 * neither written, -1 minus -1 prints 0; with only pre at 1000, it prints -1001. Fetch is
	 * printed as stored rather than as a difference, the constructor slot is not printed, and the
	 * text ends with a trailing comma and space.
	 */
	public String getPerfString()
	{
		StringBuffer sb;
		
		(sb = new StringBuffer( 255 )).append( "Fetch = " ).append( perfTime[PI_FETCH] ).append( ", " );
		// The label "Rules" reports the profile-creation pair, and "Final work" reports the
		// final-prep pair, which is printed last even though its slots lie in the middle of the
		// array.
		sb.append( "Rules = " ).append( perfTime[PI_POST_PROFILE_CREATION] - perfTime[PI_PRE_PROFILE_CREATION] ).append( ", " );
		sb.append( "Format = " ).append( perfTime[PI_POST_FORMATTED_OBJ_CREATE] - perfTime[PI_PRE_FORMATTED_OBJ_CREATE] ).append( ", " );
		sb.append( "Custom = " ).append( perfTime[PI_POST_CUSTOM] - perfTime[PI_PRE_CUSTOM] ).append( ", " );
		sb.append( "Body = " ).append( perfTime[PI_POST_BODY] - perfTime[PI_PRE_BODY] ).append( ", " );
		sb.append( "Header = " ).append( perfTime[PI_POST_HEADER] - perfTime[PI_PRE_HEADER] ).append( ", " );
		sb.append( "Subject = " ).append( perfTime[PI_POST_SUBJECT] - perfTime[PI_PRE_SUBJECT] ).append( ", " );
		sb.append( "Sender = " ).append( perfTime[PI_POST_SENDER] - perfTime[PI_PRE_SENDER] ).append( ", " );
		sb.append( "Attachment = " ).append( perfTime[PI_POST_ATTACHMENT] - perfTime[PI_PRE_ATTACHMENT] ).append( ", " );
		sb.append( "MX = " ).append( perfTime[PI_POST_MX_RECORD] - perfTime[PI_PRE_MX_RECORD] ).append( ", " );
		sb.append( "RBL = " ).append( perfTime[PI_POST_RBL] - perfTime[PI_PRE_RBL] ).append( ", " );
		sb.append( "Bayesian = " ).append( perfTime[PI_POST_BAYESIAN] - perfTime[PI_PRE_BAYESIAN] ).append( ", " );
		sb.append( "SPF lookup = " ).append( perfTime[PI_POST_SPF] - perfTime[PI_PRE_SPF] ).append( ", " );
		sb.append( "LDAP lookup = " ).append( perfTime[PI_POST_LDAP] - perfTime[PI_PRE_LDAP] ).append( ", " );
		sb.append( "User Rules = " ).append( perfTime[PI_POST_USERRULES] - perfTime[PI_PRE_USERRULES] ).append( ", " );
		sb.append( "Thread lock = " ).append( perfTime[PI_POST_THREADLOCK] - perfTime[PI_PRE_THREADLOCK] ).append( ", " );
		sb.append( "Monitor creation = " ).append( perfTime[PI_POST_MONITOR_CREATION] - perfTime[PI_PRE_MONITOR_CREATION] ).append( ", " );
		sb.append( "Monitor log = " ).append( perfTime[PI_POST_MONITOR_LOG] - perfTime[PI_PRE_MONITOR_LOG] ).append( ", " );
		sb.append( "File save = " ).append( perfTime[PI_POST_FILESAVE] - perfTime[PI_PRE_FILESAVE] ).append( ", " );
		sb.append( "Mail action = " ).append( perfTime[PI_POST_MAILACTION] - perfTime[PI_PRE_MAILACTION] ).append( ", " );
		sb.append( "Event sink enter = " ).append( perfTime[PI_POST_EVENTSINK_ENTER] - perfTime[PI_PRE_EVENTSINK_ENTER] ).append( ", " );
		sb.append( "Event sink exit = " ).append( perfTime[PI_POST_EVENTSINK_EXIT] - perfTime[PI_PRE_EVENTSINK_EXIT] ).append( ", " );
		sb.append( "Final work = " ).append( perfTime[PI_POST_FINALPREP] - perfTime[PI_PRE_FINALPREP] ).append( ", " );
		
		return sb.toString();
	}
	
	/**
	 * Returns the array itself, not a copy, so callers record timings by writing into its slots.
	 */
	public long[] getPerfTime()
	{
		return perfTime;
	}

	/**
	 * These return the live buffers, so appending through them changes this result.
	 */
	public StringBuffer getReason() { return reason; }
	public StringBuffer getSmtpErrorMsg() { return smtpErrorMsg; }
	public long getTsAfterParse() { return tsAfterParse; }
	public long getTsBeforeParse() { return tsBeforeParse; }


	public void setFinalScore(int finalScore) {
		this.finalScore = finalScore;
	}

	public void setModifiedBody(byte[] modifiedBody) {
		this.modifiedBody = modifiedBody;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setTsAfterParse(long tsAfterParse) { this.tsAfterParse = tsAfterParse; }
	
	public void setTsBeforeParse(long tsBeforeParse) { this.tsBeforeParse = tsBeforeParse; }

	/**
	 * Stays false until setXeamsAdExists is called.
	 */
	public boolean isXeamsAdExists() {
		return xeamsAdExists;
	}

	public void setXeamsAdExists(boolean xeamsAdExists) {
		this.xeamsAdExists = xeamsAdExists;
	}
}
