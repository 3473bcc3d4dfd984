package com.velronia.commons.util;

/**
 * Background loop that saves the sequences every autoSaveInterval milliseconds.
 */
final class SequenceAutoSaver implements Runnable {

	private SequenceGenerator generator;

	SequenceAutoSaver(SequenceGenerator generator) {
		this.generator = generator;
	}

	public final void run() {
		while (true) {
			try {
				Thread.sleep(generator.autoSaveInterval);
			} catch (InterruptedException e) {
			}
			generator.save();
		}
	}
}
