package com.velronia.xeams.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies the Rules Engine's output, line by line with a prefix, to this JVM's standard output
 * until the engine closes the stream.
 */
class StreamPumper extends Thread {
	private InputStream in;
	private String prefix;

	StreamPumper(InputStream in, String prefix) {
		this.in = in;
		this.prefix = prefix;
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(prefix + line);
				System.out.flush();
			}
		} catch (IOException e) {
			System.err.println("ERROR: " + e.getMessage());
		}
	}
}
