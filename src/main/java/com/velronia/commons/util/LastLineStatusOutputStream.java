package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is derived from OutputStream and provides functionality to retrieve
 * the last written line.
 */

public class LastLineStatusOutputStream extends OutputStream {

	private OutputStream out;

	private ByteArrayOutputStream buffer;
	
	private String lastLine;
	
	private boolean closed = false;
	
	/**
	 * Constructs LastLineStatusOutputStream with another OutputStream that it sends
	 * the data to
	 */
	
	public LastLineStatusOutputStream(OutputStream out) {
		this.out = out;
		buffer = new ByteArrayOutputStream();
	}

	public void close() {
		closed = true;
		if ( out != null ) {
			try {
				out.close();
			} catch (IOException e) {
				// Ignored; close() does not report failures
			}
		}
	}
	
	public boolean isStreamClosed() {
		return closed;
	}
	
	public void write(int b) throws IOException {
		if ( b == '\n' ) {
			// New line reached
			try {
				// Only a '\n' ends a line, and the newline byte is never buffered. trim() also
				// drops a '\r' before it, so "ok\r\n" is reported as "ok".
				lastLine = new String(buffer.toByteArray(), "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				lastLine = new String(buffer.toByteArray()).trim();
			}
			// Each line starts in a fresh buffer, so text after the last newline is not reported
			// until another newline arrives.
			buffer = new ByteArrayOutputStream();
		} else {
			buffer.write(b);
		}
		// Every byte, newline included, is forwarded. With a null target the stream only tracks
		// lines.
		if ( out != null )
			out.write(b);
	}

	public String getLastLine() {
		if ( lastLine == null )
			return "";
		return lastLine;
	}

}
