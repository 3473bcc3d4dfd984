package com.velronia.commons.util;

/**
 * Saves the sequences when the JVM shuts down.
 */
final class SequenceShutdownHook implements Runnable {

	private SequenceGenerator generator;

	SequenceShutdownHook(SequenceGenerator generator) {
		this.generator = generator;
	}

	public final void run() {
		generator.save();
	}
}
