package com.velronia.commons.util.net.imap.server;

import org.apache.commons.codec.net.QCodec;

/**
 * A {@link QCodec} with the optional encoding of blanks turned on.  According to RFC 1522 
 * strings encoded according to the MIME word encoding base64 and quoted-printable are 
 * delimited by whitespace.  
 * RFC 1522 specifies that they shall be delimited by RFC 822 linear-white-space.  
 * RFC 822 says in the definition of linear-white-space: "Within headers, 
 * 'folding' is achieved by inserting a CRLF before any WSP.  This allows 
 * 'folding' long structured header field bodies into multiple lines, since there 
 * are different syntactic ways in which a folding CRLF may be inserted."
 * RFC 1522 also says: "[T]hough these encodings require space characters, 
 * it may be desirable for such encodings to represent spaces by a different 
 * character--such as under-line--or to always represent spaces by quoted-
 * printable encoding."
 * 
 */

final class BlankEncodingQCodec
        extends QCodec {
    
    /**
     * Constructor
     */
    BlankEncodingQCodec() {
        // With blank encoding on, blanks inside an encoded word are written as underscores. The
        // word then holds no whitespace that could be read as a delimiter or a folding point.
        this.setEncodeBlanks(true);
    }
}
