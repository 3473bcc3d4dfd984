/*
 * Copies every written byte or chunk to standard output, then passes it on unchanged to the
 * wrapped stream.
 */
package org.apache.james.jdkim.canon;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DebugOutputStream extends FilterOutputStream {

	public DebugOutputStream(OutputStream target) {
		super(target);
	}
	
    public void write(byte b[], int off, int len) throws IOException {
    	// The echo uses the platform default charset, but the bytes passed on are untouched.
    	System.out.println("DW:[" + new String(b, off, len) + "]");
        out.write(b, off, len);
    }
    
	public void write(int b) throws IOException {
    	System.out.println("Dw:[" + (char)b + "]");
    	out.write(b);
    }
	
}
