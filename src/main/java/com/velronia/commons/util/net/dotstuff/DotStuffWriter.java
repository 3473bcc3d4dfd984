package com.velronia.commons.util.net.dotstuff;

import java.io.IOException;
import java.io.Writer;

/**
 * An implementation of the {@link java.io.Writer} that dot stuffs contents written to it.
 * The rules for dot stuffing are:
 * <ul>
 *  <li>Each line must end with CRLF (hence, if only LF comes, CR must also be inserted)</li>
 *  <li>If a line begins with ".", a "." must be added to the beginning of that line</li>
 *  <li>To end the data stream, the sequence "." is sent on a line of its own</li>
 * </ul>
 */
public final class DotStuffWriter extends Writer
{
    private Writer out;
	
    /* Possible values of lineState
     * 0: unknown
     * 1: last char is CR
     * 2: a new line
     */
    private int lineState;
	
    /** Create new Writer filter that writes to the given writer */
    public DotStuffWriter (Writer out)
    {
        // Passing out to super makes the wrapped writer the lock, so this filter and direct users
        // of out synchronize on the same object.
        super(out);
        this.out = out;
        lineState = 2;   
    }
	
    /** Writes a single character. */
    final public void write(int ch) throws IOException
    {
        synchronized (lock)
        {
            switch (ch)
            {
                case '\n':
                    // CR is added only when the previous character was not CR, so CRLF passes
                    // through unchanged and a bare LF becomes CRLF.
                    if (lineState != 1)
                        out.write ('\r');
                    out.write ('\n');
                    lineState = 2;
                    return;
				
                case '\r':
                    lineState = 1;
                    out.write ('\r');
                    return;
				
                // There is no break, so the dot itself is still written below. At the start of a
                // line an extra dot goes first, so "\n.x" becomes "\r\n..x".
                case '.':
                    if (lineState == 2)
                        out.write('.');
            } 
			
            // Move the state to unkown for all other cases
            lineState = 0;
            out.write(ch);
        }
    }
	
    /** Writes a portion of an array of characters. */
    final public void write(char cbuf[], int off, int len) throws IOException
    {
        synchronized (lock)
        {
            // Every character goes through write(int), so the line state carries across calls. A
            // CRLF or leading dot split between two writes is still handled, and the lock is
            // reentrant.
            while (len-- > 0)
                write (cbuf[off++]);
        }
    }
	
    /** Writes an array of characters */
    final public void write(char cbuf[]) throws IOException
    {
        write(cbuf, 0, cbuf.length);
    }
	
    /** Writes a string. */
    final public void write(String str) throws IOException
    {
        write (str.toCharArray());
    }
	
    /** Writes a portion of a string. */
    final public void write(String str, int off, int len) throws IOException
    {
        write (str.toCharArray(), off, len);
    }
	
    /** Flushes the stream. */
    final public void flush() throws IOException
    {
        synchronized (lock)
        {
            this.out.flush();
        }
    }
	
    /** Writes the terminating line and detaches from the underlying writer */
    final public void close() throws IOException
    {
        // If the last line we wrote was not terminated with CR LF
        // we must complete it now.
        synchronized (lock)
        {
            // Already closed
            if (out == null)
                return;

            // Check what the last state was. If we were in the state of having a CR (1) we must write
            // the LF. If we were in a state of having CR LF (2) then we must do
            // nothing. If we were in unknow state (0) then CR LF must be written
            if (lineState == 1)
                out.write ('\n');
            else if (lineState == 2)
                ;
            else
                out.write ("\r\n");
            // The terminator always follows a completed line, giving "...\r\n.\r\n".
            out.write("." + "\r\n");
            out.flush();
            // The wrapped writer is flushed but not closed. Nulling out makes a second close do
            // nothing, and later writes throw NullPointerException.
            out = null;
        }
    }
}
