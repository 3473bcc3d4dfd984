package com.velronia.xeams.rulesengine;

/**
 * Container for the result of email check.
 */
public class EmailCheckResult
{
	/**
	 * These are indexes into perfTime. Each PRE/POST pair holds the timestamps whose difference
	 * getPerfString prints.
	 */
	public static final int PI_CONSTRUCTOR = 0;

	/**
	 * Indicates the product is starting the process of fetching the email.
	 */
    public static final int PI_FETCH = 1; 							

    /** 
     * Indicates the process is calling for the email message to
     * be parsed and a message profile created.
     */
    public static final int PI_PRE_PROFILE_CREATION = 2; 	

    /**
     * Indicates the message profile for a given email has been created. 
     */
    public static final int PI_POST_PROFILE_CREATION = 3; 			

    public static final int PI_PRE_FORMATTED_OBJ_CREATE = 4;
    public static final int PI_POST_FORMATTED_OBJ_CREATE = 5;

    public static final int PI_PRE_CUSTOM = 6; 						// Custom  
    public static final int PI_POST_CUSTOM = 7; 						// Custom

    public static final int PI_PRE_BODY = 8; 							// Body
    public static final int PI_POST_BODY = 9; 							// Body 

    public static final int PI_PRE_HEADER = 10; 						// Header
    public static final int PI_POST_HEADER = 11; 						// Header

    public static final int PI_PRE_SUBJECT = 12; 						// Subject
    public static final int PI_POST_SUBJECT = 13; 						// Subject

    public static final int PI_PRE_SENDER = 14; 						// Sender
    public static final int PI_POST_SENDER = 15; 						// Sender
    
    public static final int PI_PRE_MX_RECORD = 16; 					// MX Record
    public static final int PI_POST_MX_RECORD = 17; 					// MX Record
    public static final int PI_PRE_RBL = 18;							// RBL
    public static final int PI_POST_RBL = 19;							// RBL
    
    public static final int PI_PRE_ATTACHMENT = 20; 					// Attachment
    public static final int PI_POST_ATTACHMENT = 21; 					// Attachment

    public static final int PI_PRE_BAYESIAN = 22; 						// Bayesian
    public static final int PI_POST_BAYESIAN = 23;

    public static final int PI_PRE_SPF = 24; 					// SPF lookup
    public static final int PI_POST_SPF = 25;

    public static final int PI_PRE_LDAP = 26; 					// LDAP lookup
    public static final int PI_POST_LDAP = 27;
    
    public static final int PI_PRE_USERRULES = 28; 					// User Defined Rules
    public static final int PI_POST_USERRULES = 29;

    public static final int PI_PRE_FINALPREP = 30; 						// Final Preparation
    public static final int PI_POST_FINALPREP = 31;

	/**
	 * Indicates the process is waiting for the thread lock.  
	 */
    public static final int PI_PRE_THREADLOCK = 32; 					
    public static final int PI_POST_THREADLOCK = 33; 

    public static final int PI_PRE_MONITOR_CREATION = 34; 	
    public static final int PI_POST_MONITOR_CREATION = 35; 

    public static final int PI_PRE_MONITOR_LOG = 36; 	
    public static final int PI_POST_MONITOR_LOG = 37; 

    public static final int PI_PRE_FILESAVE = 38; 	
    public static final int PI_POST_FILESAVE = 39; 

    public static final int PI_PRE_MAILACTION = 40; 	
    public static final int PI_POST_MAILACTION = 41; 

    public static final int PI_PRE_EVENTSINK_ENTER = 42; 	
    public static final int PI_POST_EVENTSINK_ENTER = 43; 

    public static final int PI_PRE_EVENTSINK_EXIT = 44; 	
    public static final int PI_POST_EVENTSINK_EXIT = 45; 
	
    private long[] perfTime;					// To store performance information.
	/**
	 * Null means the body is not replaced.
	 */
	private byte[] modifiedBody = null;			// If we are to replace the body, the content will be stored here
    private StringBuffer modifiedSubject;		// If we are to replace the subject, the content will be stored here
    private StringBuffer reason;				// Final reason
    private StringBuffer localFileName;			// The name of local file where the email is saved.
    private StringBuffer smtpErrorMsg;			// If an error happens during SMTP transaction, the error message is placed here
    private int finalScore;						// Final Score
    private int msgType;						// Message Type

    private long tsBeforeParse;					// Timestamp - before message parsing
    private long tsAfterParse;					// Timestamp - after message parsing

    private boolean xeamsAdExists = false;

    public EmailCheckResult() {
		modifiedSubject = new StringBuffer(512);
		reason = new StringBuffer(512);	
		localFileName = new StringBuffer(255);
		smtpErrorMsg = new StringBuffer(64);
		// 46 slots cover indexes 0 through PI_POST_EVENTSINK_EXIT (45). A new index constant needs
		// both the array size and the loop bound raised.
		perfTime = new long[46];
		for( int ii = 0; ii < 46; ii++){
			// -1 marks a stage never recorded. If both ends are unset, the printed difference is
			// 0. If only PRE is 1000, it prints -1 - 1000 = -1001.
			perfTime[ii] = -1;
		}
		// getPerfString does not print this creation timestamp.
		perfTime[PI_CONSTRUCTOR] = System.currentTimeMillis();			// Record the timestamp at the time of instance creation
		
    }
    /**
     * @return The score
     */
    public int getFinalScore() {
        return this.finalScore;
    }
    
	/**
	 * @return local filename
	 */
	public StringBuffer getLocalFileName() {
		return this.localFileName;
	}
    
	/**
	 * @return the modified body of the email
	 */
	public byte[] getModifiedBody(){
		return modifiedBody;
	}
    
	/**
	 * @return the modified subject
	 */
	public StringBuffer getModifiedSubject() {
		return this.modifiedSubject;
	}

	/**
	 * @return a message value that further defines the message type 
	 */
	public int getMsgType(){
		return msgType;
	}
	
    /**
     * Return the spam checking performance string that captures the time spent
     * by the spam checking engine.
     */
    public String getPerfString(){
    	StringBuffer sb = new StringBuffer(255);
    	// Fetch is printed as the raw stored value, not as a difference.
    	sb.append("Fetch = ").append(perfTime[PI_FETCH]).append(", ");    	
    	// Labelled Rules, but it measures the profile creation interval.
    	sb.append("Rules = ").append(perfTime[PI_POST_PROFILE_CREATION] - perfTime[PI_PRE_PROFILE_CREATION]).append(", ");    	

		// Each entry is POST minus PRE. With millisecond timestamps, PRE 1000 and POST 1250 print
		// 250.
		sb.append("Format = ").append(perfTime[PI_POST_FORMATTED_OBJ_CREATE] - perfTime[PI_PRE_FORMATTED_OBJ_CREATE]).append(", ");
		sb.append("Custom = ").append(perfTime[PI_POST_CUSTOM] - perfTime[PI_PRE_CUSTOM]).append(", "); 
	
		sb.append("Body = ").append(perfTime[PI_POST_BODY] - perfTime[PI_PRE_BODY]).append(", "); 
	
		sb.append("Header = ").append(perfTime[PI_POST_HEADER] - perfTime[PI_PRE_HEADER]).append(", "); 
	
		sb.append("Subject = ").append(perfTime[PI_POST_SUBJECT] - perfTime[PI_PRE_SUBJECT]).append(", ");
	
		sb.append("Sender = ").append(perfTime[PI_POST_SENDER] - perfTime[PI_PRE_SENDER]).append(", "); 
	
		sb.append("Attachment = ").append(perfTime[PI_POST_ATTACHMENT] - perfTime[PI_PRE_ATTACHMENT]).append(", ");
		sb.append("MX = ").append(perfTime[PI_POST_MX_RECORD] - perfTime[PI_PRE_MX_RECORD]).append(", ");
		sb.append("RBL = ").append(perfTime[PI_POST_RBL] - perfTime[PI_PRE_RBL]).append(", ");
		sb.append("Bayesian = ").append(perfTime[PI_POST_BAYESIAN] - perfTime[PI_PRE_BAYESIAN]).append(", ");
		sb.append("SPF lookup = ").append(perfTime[PI_POST_SPF] - perfTime[PI_PRE_SPF]).append(", ");
		sb.append("LDAP lookup = ").append(perfTime[PI_POST_LDAP] - perfTime[PI_PRE_LDAP]).append(", ");
		sb.append("User Rules = ").append(perfTime[PI_POST_USERRULES] - perfTime[PI_PRE_USERRULES]).append(", ");
		
    	sb.append("Thread lock = ").append(perfTime[PI_POST_THREADLOCK] - perfTime[PI_PRE_THREADLOCK]).append(", "); 
     
    	sb.append("Monitor creation = ").append(perfTime[PI_POST_MONITOR_CREATION] - perfTime[PI_PRE_MONITOR_CREATION]).append(", "); 

    	sb.append("Monitor log = ").append(perfTime[PI_POST_MONITOR_LOG] - perfTime[PI_PRE_MONITOR_LOG]).append(", "); 
		  	
    	sb.append("File save = ").append(perfTime[PI_POST_FILESAVE] - perfTime[PI_PRE_FILESAVE]).append(", "); 
    	
    	sb.append("Mail action = ").append(perfTime[PI_POST_MAILACTION] - perfTime[PI_PRE_MAILACTION]).append(", ");

    	sb.append("Event sink enter = ").append(perfTime[PI_POST_EVENTSINK_ENTER] - perfTime[PI_PRE_EVENTSINK_ENTER]).append(", "); 
    	sb.append("Event sink exit = ").append(perfTime[PI_POST_EVENTSINK_EXIT] - perfTime[PI_PRE_EVENTSINK_EXIT]).append(", "); 
    	
		// Final work comes last in the output although its indexes (30, 31) sit before thread
		// lock. Output order does not follow index order.
		sb.append("Final work = ").append(perfTime[PI_POST_FINALPREP] - perfTime[PI_PRE_FINALPREP]).append(", "); 
    	
     	// The string ends with a trailing ", ".
     	return sb.toString();
    }
    
    /**
     * Return the array containing the performance times (in milliseconds)
     */
    public long[] getPerfTime() {
    	// Returns the live array. Callers record stage timestamps by writing into it.
    	return this.perfTime;
    }
    
    /**
     * Return the reason holder
     */
    public StringBuffer getReason(){
    	// Returns the live buffer, which callers append reasons into.
    	return this.reason;
    }

	/**
	 * @return the SMTP error message
	 */
	public StringBuffer getSmtpErrorMsg(){
		return smtpErrorMsg;
	}
    
	/**
	 * @return the timestamp for time after the message is parsed to create the profile 
	 */
	public long getTsAfterParse() {
		return tsAfterParse;
	}

	/**
	 * @return the timestamp for time before message parse to create the profile
	 */
	public long getTsBeforeParse() {
		return tsBeforeParse;
	}

	/**
	 * @param i final score
	 */
	public void setFinalScore(int i) {
		finalScore = i;
	}

	/**
	 * If the body is to be replaced, set that here.
	 */
	public void setModifiedBody(byte[] b) {
		modifiedBody = b;
	}

	/**
	 * Use to identify the message type
	 */
	public void setMsgType(int i){
		msgType = i;
	}
	
	public void setTsAfterParse(long l) {
		tsAfterParse = l;
	}

	/**
	 * @param l timestamp in milliseconds 
	 */
	public void setTsBeforeParse(long l) {
		tsBeforeParse = l;
	}

	public boolean isXeamsAdExists() {
		return xeamsAdExists;
	}

	public void setXeamsAdExists(boolean b) {
		xeamsAdExists = b;
	}

}
