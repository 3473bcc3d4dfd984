package com.velronia.commons.util.logging;

/**
 * One performance measurement: the time a labelled piece of work took in a
 * source. Logged as the message object of the performance logger and formatted
 * by PerformanceLayout.
 */
public class PerformanceInfo {
	private final String source;
	private final String label;
	private final long elapsed;

	public PerformanceInfo(String source, String label, long elapsed) {
		this.source = source;
		this.label = label;
		this.elapsed = elapsed;
	}

	public String format() {
		return source + " - " + label + ": " + elapsed + " ms";
	}

	@Override
	public String toString() {
		return format();
	}
}
