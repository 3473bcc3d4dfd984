package com.velronia.commons.util.net;

/**
 * Callback for observing the raw text exchanged with a remote server during email validation.
 */
public interface EmailValidationViewer
{
	/**
	 * Called to notify that some text was sent to the remote server
	 * @param text the text sent
	 */
	void sentToServer(String text);
	
	/**
	 * Called to notify that some text was received from the remote server
	 * @param text the text received
	 */
	void receivedFromServer(String text);
	
}
