package com.velronia.commons.util.net.imap.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * <p>A <code>BoundaryInputStream</code> is used to demarcate the beginning and end of 
 * an individual body part in a multipart message.  It writes the opening boundary 
 * delimiter before the message body, and the closing boundary delimiter after the 
 * message body.  Note that the "opening boundary delimiter" is also used to separate one 
 * body part from another in such a message.</p>
 * 
 * <p>A body part specified its boundary string using the "boundary" MIME parameter 
 * that MUST be included in the header of a multipart message.  This boundary string can 
 * be retrieved using the following statement: <code>part.getContentTypeHeader().getParameter("boundary")</code>.
 * If the parameter is missing, a random boundary string is used.
 * </p>
 * 
 */

final class BoundaryInputStream extends FilterInputStream {
    
    /**
     * Taken from the part's Content-Type "boundary" parameter, or a random "_-_" + UUID value when
     * that parameter is absent.
     */
    private final String boundary;
    private byte[] openingDelimiter;
    private byte[] closingDelimiter;
    /**
     * Exactly one of the three phase flags is true until the closing delimiter has been fully
     * returned. After that all are false and every read reports -1.
     */
    private int openingPos = 0;
    private int closingPos = 0;
    private boolean inOpening = true;
    private boolean inBody = false;
    private boolean inClosing = false;
    
    /**
     * Wraps an {@link InputStream} with a <code>BoundaryInputStream</code> for the 
     * specified {@link MimeBodyPart2}.
     * 
     * @param part the MimeBodyPart whose content is represented by the <code>in</code> 
     * InputStream
     * @param in the <code>InputStream</code> representing the body content
     */
    BoundaryInputStream(
            final MimeBodyPart2 part,
            final InputStream in
    ) {
        super(in);
        String boundaryParam = part.getContentTypeHeader().getParameter("boundary");
        boundary = boundaryParam == null ? "_-_" + UUID.randomUUID().toString() : boundaryParam;
        // getBytes() uses the platform default charset.
        final byte[] boundaryBytes = boundary.getBytes();
        // Opening delimiter is "--" + boundary + CRLF CRLF. For boundary "abc" this is 2+3+4 = 9
        // bytes: "--abc\r\n\r\n".
        openingDelimiter = new byte[2 + boundaryBytes.length + 4];
        openingDelimiter[0] = openingDelimiter[1] = '-';
        System.arraycopy(boundaryBytes, 0, openingDelimiter, 2, boundaryBytes.length);
        openingDelimiter[boundaryBytes.length + 2] = openingDelimiter[boundaryBytes.length + 4] = (byte) '\r';
        openingDelimiter[boundaryBytes.length + 3] = openingDelimiter[boundaryBytes.length + 5] = (byte) '\n';
        // Closing delimiter is CRLF + "--" + boundary + "--" + CRLF. For boundary "abc" this is
        // 4+3+4 = 11 bytes: "\r\n--abc--\r\n".
        closingDelimiter = new byte[4 + boundaryBytes.length + 4];
        closingDelimiter[boundaryBytes.length + 6] = closingDelimiter[0] = (byte) '\r';
        closingDelimiter[boundaryBytes.length + 7] = closingDelimiter[1] = (byte) '\n';
        closingDelimiter[2] = closingDelimiter[3] = '-';
        System.arraycopy(boundaryBytes, 0, closingDelimiter, 4, boundaryBytes.length);
        closingDelimiter[boundaryBytes.length + 4] = closingDelimiter[boundaryBytes.length + 5] = '-';
    }
    
    /* (non-Javadoc)
     * @see java.io.FilterInputStream#available()
     */
    
    @Override
    public final int available() 
            throws IOException {
        // Counts the delimiter bytes not yet returned plus whatever the wrapped stream reports.
        return 
            openingDelimiter.length - openingPos +
            super.available() + 
            closingDelimiter.length - closingPos;
    }
    
    /* (non-Javadoc)
     * @see java.io.FilterInputStream#read()
     */
    
    @Override
    public final int read() 
            throws IOException {
        int i;
        if (inOpening) {
            i = openingDelimiter[openingPos++];
            if (openingPos >= openingDelimiter.length) {
                inOpening = false;
                inBody = true;
            }
        } else if (inBody) {
            i = super.read();
            if (i == -1) {
                // The call that sees the end of the body returns the first closing byte at once,
                // so the caller never sees -1 between the body and the closing delimiter.
                closingPos = 0;
                i = closingDelimiter[closingPos++];
                inBody = false;
                inClosing = true;
            }
        } else if (inClosing) {
            i = closingDelimiter[closingPos++];
            if (closingPos >= closingDelimiter.length) {
                inClosing = false;
            }
        } else {
            // Once the closing delimiter is used up, every later call returns -1.
            i = -1;
        }
        return i;
    }

    /* (non-Javadoc)
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    
    @Override
    public final int read(
            final byte[] b,
            final int initialOffset,
            final int initialLen
    ) 
            throws IOException {
        // Arguments are checked like InputStream.read. A zero length returns 0 even after the end,
        // and -1 comes only once all three phases are done.
        if (b == null) {
            throw new NullPointerException();
        } else if (initialOffset < 0 || initialOffset > b.length || initialLen < 0 || (initialOffset + initialLen) > b.length || (initialOffset + initialLen) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (initialLen == 0) {
            return 0;
        } else if (!inOpening && !inBody && !inClosing) {
            return -1;
        }
        int offset = initialOffset;
        int remainingLen = initialLen;
        int bytesRead;
        int len;
        if (inOpening) {
            // Copies as much of the opening delimiter as fits. If the buffer is smaller, the rest
            // follows on later calls.
            len = Math.min(initialLen, openingDelimiter.length - openingPos);
            System.arraycopy(openingDelimiter, openingPos, b, offset, len);
            openingPos += len;
            if (openingPos >= openingDelimiter.length) {
                inOpening = false;
                inBody = true;
            }
            remainingLen = initialLen - len;
            offset += len;
        }
        if (remainingLen == 0) {
            return initialLen;
        } else if (inBody) {
            // Only one read of the wrapped stream. A short read returns fewer bytes than asked,
            // and the closing delimiter starts only on a call where the body reports -1.
            bytesRead = super.read(b, offset, remainingLen);
            if (bytesRead == -1) {
                inBody = false;
                inClosing = true;
            } else {
                remainingLen -= bytesRead;
                offset += bytesRead;
            }
        }
        if (remainingLen == 0) {
            return initialLen;
        } else if (inClosing) {
            len = Math.min(remainingLen, closingDelimiter.length - closingPos);
            System.arraycopy(closingDelimiter, closingPos, b, offset, len);
            closingPos += len;
            if (closingPos >= closingDelimiter.length) {
                inClosing = false;
            }
            remainingLen -= len;
        }
        // Number of bytes written. This can be less than the requested length.
        return initialLen - remainingLen;
    }
}
