/*
 * Declares numeric action codes with matching display labels. It also declares getters for the
 * action code and forward address chosen for good, possible and spam mail.
 */
package com.velronia.xeams.bean;

public interface MailActions {
	
	/**
	 * The codes start at 1, not 0.
	 */
	public static final int 
		ACTION_NOTHING 						= 1,	 
		ACTION_QUARANTINE 					= 2, 
		ACTION_QUARANTINE_FORWARD 			= 3,
		ACTION_CHANGE_SUBJECT 				= 4, 
		ACTION_CHANGE_SUBJECT_FORWARD 		= 5; 

	public static final String 
		NOTHING 							= "No action", 
		QUARANTINE 							= "Quarantine",
		QUARANTINE_FORWARD 					= "Quarantine and forward",
		CHANGE_SUBJECT 						= "Change subject",
		CHANGE_SUBJECT_FORWARD 				= "Change subject and forward";

	public int getGoodAction();	
	public String getGoodForwardTo();
	public int getPossibleAction();	
	public String getPossibleForwardTo();
	public int getSpamAction();	
	public String getSpamForwardTo();
}
