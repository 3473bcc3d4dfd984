package com.velronia.commons.util.logging;

/**
 * Receives the log messages forwarded by RemoteLogAppender.
 */
public interface RemoteViewer {

	/**
	 * @param message Formatted message, "LEVEL: date - message"
	 * @param loggerName Name of the logger that logged it
	 * @param level log4j level of the message as an int
	 */
	void receiveLogMessage(String message, String loggerName, int level);
}
