package com.velronia.xeams.util;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/**
 * File appender that LoggingConfigurator attaches to a logger: appends to the given file with the
 * given pattern layout.
 */
final class LogFileAppender extends FileAppender {

	LogFileAppender(LoggingConfigurator configurator, String name, String pattern, String fileName) throws IOException {
		super(new PatternLayout(pattern), fileName, true);
		setName(name);
	}
}
