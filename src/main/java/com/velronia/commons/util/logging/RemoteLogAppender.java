package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/*
 * Log4J appender that forwards each log message to a RemoteViewer by calling its "receiveLogMessage" method.
 */

public class RemoteLogAppender extends AppenderSkeleton {

	private RemoteViewer viewer;

	public RemoteLogAppender(RemoteViewer rv) {
		this.viewer = rv;
	}

	@Override
	protected void append(final LoggingEvent event) {
		try {
			// Message format is "LEVEL: date - message"; any exception from the viewer is dropped
			// so logging continues.
			viewer.receiveLogMessage(event.getLevel().toString() + ": " + TGlob.formatDate(event.timeStamp) + " - " + event.getMessage().toString(), event.getLoggerName(), event.getLevel().toInt());
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() { // do nothing
	}

}
