package com.velronia.commons.util.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Static logging facade over log4j. The level is log4j's integer value (10000
 * DEBUG, 20000 INFO, 30000 WARN, 40000 ERROR, 50000 FATAL) and the source
 * names the logger: a String is used as it is, any other object by its class
 * name. log4j is configured once, from the file that the system property
 * LoggingConfigFile names.
 */
public class LoggingFW {

	private static boolean configured = false;

	/** Start times of the running performance measurements, by thread and label */
	private static final Map<String, Long> perfStarts = new HashMap<String, Long>();

	private static synchronized void configure() {
		if (configured) {
			return;
		}
		configured = true;
		String configFile = System.getProperty("LoggingConfigFile");
		if (configFile != null) {
			DOMConfigurator.configure(configFile);
		}
	}

	private static Logger getLogger(Object source) {
		configure();
		if (source instanceof String) {
			return Logger.getLogger((String) source);
		}
		return Logger.getLogger(source == null ? "root" : source.getClass().getName());
	}

	public static boolean isDebugEnabled(Object source) {
		return getLogger(source).isDebugEnabled();
	}

	public static void log(int level, Object source, String message) {
		getLogger(source).log(Level.toLevel(level), message);
	}

	public static void log(int level, Object source, String message, Throwable t) {
		getLogger(source).log(Level.toLevel(level), message, t);
	}

	/**
	 * Measures the time a piece of work takes: called with 1 when the work
	 * starts and with 0 when it ends, with the same source and label. The
	 * elapsed time goes to the performance logger when it is enabled.
	 */
	public static void perf(int start, Object source, String label) {
		Logger perfLogger = getLogger("PERF_LOGGING");
		if (!perfLogger.isDebugEnabled()) {
			return;
		}
		String key = Thread.currentThread().getId() + ":" + label;
		synchronized (perfStarts) {
			if (start == 1) {
				perfStarts.put(key, System.currentTimeMillis());
				return;
			}
			Long began = perfStarts.remove(key);
			if (began != null) {
				perfLogger.debug(new PerformanceInfo(getLogger(source).getName(), label, System.currentTimeMillis() - began));
			}
		}
	}

	/**
	 * Flushes and closes all appenders.
	 */
	public static void terminate() {
		LogManager.shutdown();
	}
}
