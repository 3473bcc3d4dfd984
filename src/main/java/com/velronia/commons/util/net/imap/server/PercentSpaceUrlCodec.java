package com.velronia.commons.util.net.imap.server;

import java.util.BitSet;

import org.apache.commons.codec.net.URLCodec;

/**
 * This class behaves like Apache Commons URLCodec.  However, when encoding, 
 * plus signs are written in their encoded form %2B and blanks are written in their 
 * encoded form %20.
 * 
 */

final class PercentSpaceUrlCodec
        extends URLCodec {
    
    /**
     * A {@link BitSet} of the characters left unencoded: those of WWW_FORM_URL 
     * without the blank character, so blanks get percent-encoded.
     */
    
    private static final BitSet safeChars;
    static {
        // Works on a clone so the shared WWW_FORM_URL set stays unchanged. Clearing bit 32 (blank)
        // makes blanks encode as %20 instead of '+'. '+' is not in the set, so it becomes %2B.
        safeChars = (BitSet) WWW_FORM_URL.clone();
        safeChars.clear(32);
    }
    
    /**
     * Constructor
     */
    PercentSpaceUrlCodec() {
    }

    /* (non-Javadoc)
     * @see org.apache.commons.codec.net.URLCodec#encode(byte[])
     */
    
    public final byte[] encode(
            byte[] bytes
    ) {
        // Every byte outside safeChars is percent-encoded.
        return encodeUrl(safeChars, bytes);
    }
}
