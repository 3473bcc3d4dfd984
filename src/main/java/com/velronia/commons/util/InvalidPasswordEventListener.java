package com.velronia.commons.util;

/**
 * Told by InvalidPasswordMonitor about failed logins.
 */
public interface InvalidPasswordEventListener {

	/**
	 * A login failed. totalAttempts counts the failures from the IP so far, this one included.
	 */
	public void invalidPasswordEncountered(String userIP, String userName, int totalAttempts, byte source);

	/**
	 * The IP reached the threshold and is now blocked.
	 */
	public void userBlockedEvent(String userIP, String user, int totalAttempts, byte source);
}
