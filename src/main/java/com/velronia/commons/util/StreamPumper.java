package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Copies a child process's output, line by line with a prefix, to an output stream
 * until the stream ends. With a null output stream the lines are read and dropped.
 */
class StreamPumper extends Thread {
	private InputStream in;
	private String prefix;
	private OutputStream out;

	StreamPumper(ProcessStarter starter, InputStream in, String prefix, OutputStream out) {
		this.in = in;
		this.prefix = prefix;
		this.out = out;
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				if (out != null) {
					out.write((prefix + line + System.lineSeparator()).getBytes());
					out.flush();
				}
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
		}
	}
}
