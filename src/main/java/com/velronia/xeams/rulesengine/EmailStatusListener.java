package com.velronia.xeams.rulesengine;

/**
 * <p>Title: EmailStatusListener.java </p>
 * <p>Description: Interface for email status listeners.</p>
 */

public interface EmailStatusListener {

	/**
	 * To query if the implementor is active and should be
	 * called back
	 */
	boolean isEnabled();
	
	/**
	 * @return the failure count or number of times
	 * 		   the implementor as thrown an exception.
	 */
	int getFailureCount();
	
	/**
	 * Process the email status one by one
	 * 
	 * @param engineMonitor	the monitor of the processed message
	 */
	void processEmail(EngineMonitor engineMonitor);
	
	/**
	 * Specified if the implementor is enabled to handled callbacks
	 * @param enabled true to enable the implementor, false to disable
	 */
	void setEnabled(boolean enabled);

}
