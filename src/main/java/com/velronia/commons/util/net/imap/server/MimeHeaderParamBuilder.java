package com.velronia.commons.util.net.imap.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.mail.internet.MimeUtility;

/**
 * Collects the name and value of a MIME header parameter, including RFC 2231 
 * encoded and continued values, and stores the decoded result in a map.
 */

final class MimeHeaderParamBuilder {
    /**
     * Parsing of a parameter starts in the EQUALS state.
     */
    MimeCompoundHeader.RFC2231State state = MimeCompoundHeader.RFC2231State.EQUALS;
    MimeCompoundHeader.RFC2231State previousState;
    StringBuilder name = null;
    StringBuilder value = new StringBuilder();
    boolean isContinuation = false;
    private boolean isEncoded = false;
    private StringBuilder charset = null;
    int sectionIndex = 0;
    /**
     * The still encoded text of the encoded sections of runName stored last in a row, and the
     * value stored before them; null after a section that is not encoded.
     */
    private StringBuilder encodedRun = null;
    private String storedBeforeRun = null;
    private String runName = null;
    
    /**
     * Switches to the given state.  The state left for a comment is remembered, and 
     * entering a parameter starts a new name and value.
     */
    
    final void setState(
            final MimeCompoundHeader.RFC2231State newState
    ) {
        // Only the state left when entering a comment is saved. A repeated COMMENT does not
        // overwrite the state to return to.
        if (newState == MimeCompoundHeader.RFC2231State.COMMENT && state != MimeCompoundHeader.RFC2231State.COMMENT) {
            previousState = state;
        }
        state = newState;
        // A new parameter clears the name, value and flags. The charset is kept, so later sections
        // can reuse it.
        if (newState == MimeCompoundHeader.RFC2231State.PARAM) {
            name = new StringBuilder();
            value = new StringBuilder();
            isContinuation = false;
            isEncoded = false;
        }
    }
    
    final void beginEncodedValue() {
        isEncoded = true;
        // Continuation sections keep the charset collected for the first section.
        if (!isContinuation) {
            charset = new StringBuilder();
        }
    }
    
    final void appendCharsetChar(
            final char ch
    ) {
        charset.append(ch);
    }
    
    final void appendValueChar(
            final char ch
    ) {
        value.append(ch);
    }
    
    /**
     * Decodes the collected value and stores it under the lower-cased name.  A 
     * continued value is appended to the value already stored.
     */
    
    final void storeParam(
            final Map params
    ) {
        // The value is null right after a store, so a second store before the next PARAM state
        // does nothing.
        if (value == null) {
            return;
        }
        String n = name == null ? null : name.toString().toLowerCase();
        String v = value.toString();
        // An empty name with an empty value is ignored.
        if ("".equals(n) && "".equals(v)) {
            return;
        }
        // A continuation is appended to the value already stored under the same name. With nothing
        // stored yet, it is stored alone.
        String stored = isContinuation ? (String) params.get(n) : null;
        if (isEncoded) {
            // An empty charset defaults to us-ascii.
            if (charset.length() == 0) {
                charset.append("us-ascii");
            }
            // Encoded sections in a row are decoded together, so a character whose escapes are
            // split between two sections is decoded whole.
            if (!isContinuation || encodedRun == null || !n.equals(runName)) {
                encodedRun = new StringBuilder();
                storedBeforeRun = stored;
                runName = n;
            }
            encodedRun.append(v);
            stored = storedBeforeRun;
            v = encodedRun.toString();
            try {
                // Percent-escapes are decoded in the named charset. If the charset is unsupported,
                // the value is stored as collected.
                v = URLDecoder.decode(v.replace("+", "%2B"),charset.toString());
            } catch (UnsupportedEncodingException e) {
                System.out.println(e);
            } catch (IllegalArgumentException e) {
            }
        } else {
            encodedRun = null;
                
            // encoded words appear within the value
                
            if (v.lastIndexOf("=?") > 0 || v.indexOf("?=") < v.length() - 2) { 
                try {
                    // If decoding fails, the value is left unchanged.
                    v = MimeUtility.decodeText(v);
                } catch (Exception e) {
                }
            }
                
            // check if the entire value is a single encoded word
                    
            else if (v.startsWith("=?") && v.endsWith("?=")) { 
                try {
                    // If decoding fails, the value is left unchanged.
                    v = MimeUtility.decodeWord(v);
                } catch (Exception e) {
                }
            }
        }
        params.put(n, stored == null ? v : stored + v);
        name = null;
        value = null;
    }
}
