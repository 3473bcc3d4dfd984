package com.velronia.commons.util.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoggingFWTest {

	@Test
	public void writesThroughLog4jAtTheConfiguredLevel() throws Exception {
		File dir = Files.createTempDirectory("logfw").toFile();
		File log = new File(dir, "out.log");
		File config = new File(dir, "logconfig.xml");
		Files.write(config.toPath(), ("<?xml version=\"1.0\"?>\n"
				+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
				+ " <appender name=\"F\" class=\"org.apache.log4j.FileAppender\">\n"
				+ "  <param name=\"File\" value=\"" + log.getPath() + "\"/>\n"
				+ "  <layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%p %c %m%n\"/></layout>\n"
				+ " </appender>\n"
				+ " <root><priority value=\"warn\"/><appender-ref ref=\"F\"/></root>\n"
				+ "</log4j:configuration>\n").getBytes());
		System.setProperty("LoggingConfigFile", config.getPath());

		LoggingFW.log(20000, this, "an info line");
		LoggingFW.log(40000, this, "an error line");
		LoggingFW.log(30000, "SOME_LOG", "a warning line");
		assertFalse(LoggingFW.isDebugEnabled(this));
		LoggingFW.terminate();

		String written = new String(Files.readAllBytes(log.toPath()));
		assertFalse(written.contains("an info line"));
		assertTrue(written.contains("ERROR " + getClass().getName() + " an error line"));
		assertTrue(written.contains("WARN SOME_LOG a warning line"));
	}
}
