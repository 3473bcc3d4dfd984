package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * Contains the entire bytes of an email including its message headers.<br><br>
 *
 * This class is <i>not</i> thread safe.
 *
 */
public class EmailBodyBytes {

    /**
     * Email raw bytes dumped in a byte array.
     */
    protected byte[] rawEmail;

    // Cached charset of the message
    public String messageCharset = null;

    /**
     * Utility function to extract a value of one of the headers from a given mail message header
     * @param body Mail message header
     * @param headerName Name of the header (e.g. Subject, Date, To etc.)
     * @return the header value, or an empty string if it is missing
     */
    public static String getOneHeaderValue(String body, String headerName) {

        try {
            InternetHeaders hdr = new InternetHeaders(TGlob.strToInputStream(body));
            String value = hdr.getHeader(headerName, ",");

            if (value == null || value.length() == 0) {
                return "";
            }
            return value;

        } catch (MessagingException e) {
            return "";
        }
    }

    /**
     * Empty contructor creates an empty instance of the EmailBodyBytes.
     */
    public EmailBodyBytes() {
    }

    /**
     * Constructor that creates initialized instance of the EmailBodyBytes.
     */
    public EmailBodyBytes(byte[] rawEmail) {
        this.rawEmail = rawEmail;
    }

    /**
     * Constructor that takes a file and fetches its content inside the rawEmail
     * for further processing..
     */
    public EmailBodyBytes(File f) throws IOException {
        this(TGlob.readFileToBytes(f));
    }

    /**
     * Replaces the message header of the email with the given one.
     * @param newHeader Header of the message
     */
    public void alterMessageHeader(String newHeader) {
        int pos = calculateHeaderEndPosition();

        newHeader = newHeader.trim();
        newHeader = newHeader + "\r\n\r\n";
        int newCapacity = newHeader.length() + rawEmail.length - pos;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(newCapacity);
        try {
            baos.write(newHeader.getBytes("UTF-8"));
            baos.write(rawEmail, pos, rawEmail.length - pos);
            int expectedSize = (newHeader.length() + rawEmail.length - pos);
            rawEmail = baos.toByteArray();
            if (rawEmail.length != expectedSize) {
                if (LoggingFW.isDebugEnabled(this)) {
                    LoggingFW.log(Level.DEBUG_INT, this, "Tried to append new header but the expected size did not match. Expected size = " + expectedSize
                            + ", actual size = " + rawEmail.length
                            + "\r\nHeader Pos = " + pos
                            + "\r\nNew Header = " + newHeader
                            + "\r\nFinal body = " + (rawEmail.length > 4096 ? new String(rawEmail, 0, 4096) : new String(rawEmail)));
                }
            }
        } catch (IOException e) {
            LoggingFW.log(Level.ERROR_INT, this, "Unable to build new message. " + e.getMessage(), e);
        }
    }

    /**
     * Calculates header's end position in the Email message.
     * @return end position of the message header in a given email
     */
    public int calculateHeaderEndPosition() {
        int search = 0;

        for (int i = 0; i < rawEmail.length; i++) {
            if (rawEmail[i] == '\r') {
                if (search == 0) {
                    search++;
                }
                if (search == 2) {
                    search++;
                }
            } else if (rawEmail[i] == '\n') {
                if (search == 1) {
                    search++;
                }
                if (search == 3) {
                    return (i + 1);
                }
            } else {
                search = 0;
            }
        }
        return 0;
    }

    /**
     * Fixes the encoding of the subject, if necessary.
     *
     * @return true if the subject was modified; false otherwise
     */
    public boolean fixSubjectIfNecessary(String body) {
        if (System.getProperty("velronia.modify.subject", "false").equals("false"))
            return false;
        if (body == null)
            return false;
        String charset = getCharacterSetIfAvailable();
        if (charset == null || charset.isEmpty())
            return false;

        InternetHeaders hdr;
        try {
            hdr = new InternetHeaders(TGlob.strToInputStream(body));
        } catch (MessagingException e) {
            LoggingFW.log(Level.ERROR_INT, this, "Unable to parse headers from: " + body);
            return false;
        }

        String subject = hdr.getHeader("Subject", ",");
        if (subject == null)
            return false;
        String fixedSub = getEncodedSubject(subject, charset);
        if (!subject.equalsIgnoreCase(fixedSub)) {
            replaceHeader("Subject", fixedSub, false);
            return true;
        }
        return false;
    }

    public String getCharacterSetIfAvailable() {
        if (messageCharset != null)
            return messageCharset;
        return extractCharset(getMessageHeader());
    }

    private String extractCharset(String body) {
        try {
            InternetHeaders hdr = new InternetHeaders(TGlob.strToInputStream(body));

            String contentType = hdr.getHeader("Content-Type", ",");
            if (contentType == null || contentType.length() == 0)
                return (messageCharset = "");
            return (messageCharset = JavaMailWrapper.getCharsetFromContentType(contentType));
        } catch (MessagingException e) {
            return (messageCharset = "");
        }
    }

    /**
     * Replaces all patterns of ".\r\n" in the email message for "..\r\n"
     * sequence and appends ".\r\n" at the end.
     * @param out Email's stream, in which the message's content is written.
     * @return Size of dot terminated byte array
     */
    public long getDotTerminateBytes(OutputStream out) {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawEmail);
        long size = 0L;
        // 'dot' flag is set to true if the last line ends with CRLF
        boolean dot = false;
        byte[] lineData = null;
        byte[] lastData = null;
        byte[] dotDotCrlf = { '.', '.', '\r', '\n' };
        byte[] dotCrlf = { '.', '\r', '\n' };
        byte[] crlfDotCrlf = { '\r', '\n', '.', '\r', '\n' };

        while ((lineData = readOneLineOfBytes(bais)) != null) {
            dot = lineData.length >= 2 && lineData[lineData.length - 2] == '\r' && lineData[lineData.length - 1] == '\n';
            try {
                if (lineData.length == 2 && lineData[0] == '.' && lineData[1] == '\r'
                        || lineData.length == 3 && lineData[0] == '.' && lineData[1] == '\r' && lineData[2] == '\n') {
                    out.write(dotDotCrlf);
                    size += dotDotCrlf.length;
                } else {
                    out.write(lineData);
                    size += lineData.length;
                }
            } catch (IOException ee) {
                // write errors are ignored
            }
            lastData = lineData;
        }

        if (LoggingFW.isDebugEnabled("LastEmailLine"))
            LoggingFW.log(Level.DEBUG_INT, "LastEmailLine", "Last line: [" + TGlob.arrayToStr(lastData, ",") + "]");

        try {
            if (dot) {
                out.write(dotCrlf);
                size += dotCrlf.length;
            } else {
                out.write(crlfDotCrlf);
                size += crlfDotCrlf.length;
            }
        } catch (IOException ee) {
            // write errors are ignored
        }
        return size;
    }

    /**
     * Get encoded subject to handle multibyte characters.
     *
     * @param oldSubject
     *            The original subject which may contain multibyte chars.
     * @param charSet
     *            The original charset the subject was encoded with
     * @return new subject for the mail in MIME style encoded form.
     */
    public String getEncodedSubject(String oldSubject, String charSet) {
        String newSubject = oldSubject;
        try {
            newSubject = javax.mail.internet.MimeUtility.encodeText(oldSubject, charSet, "Q");
        } catch (java.io.UnsupportedEncodingException e) {
            newSubject = oldSubject; // revert to old non-encoded subject
        }
        return newSubject;
    }

    /**
     * Gets message body.
     * @return Email's bytes stored in a Java String object.
     */
    public String getFullMessageBody() {
        int pos = calculateHeaderEndPosition();
        return new String(rawEmail, pos, rawEmail.length - pos);
    }

    /**
     * Gets message header.
     * @return Email header as Java String object.
     */
    public String getMessageHeader() {
        int pos = calculateHeaderEndPosition();
        return new String(rawEmail, 0, pos);
    }

    /**
     * Gets email's bytes.
     * @return Bytes of the email as rawEmail byte array.
     */
    public byte[] getRawEmail() {
        return rawEmail;
    }

    /**
     * Reads one line of bytes, including CR and LF, from the bais stream and
     * returns it as a byte array. If a LF is not preceded by a CR, the CR is
     * supplied.
     *
     * @param bais ByteArrayInputStream instance where a line is copied from.
     * @return byte[] A line of bytes, or null at the end of the stream
     */
    public byte[] readOneLineOfBytes(ByteArrayInputStream bais) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        int i = 0;
        boolean found = false; // CR found
        while ((b = bais.read()) != -1) {
            i++;
            if (b == '\r') {
                found = true;
                baos.write(b);
                bais.mark(1);
                continue;
            }
            if (b == '\n') {
                if (!found) // if CR was not seen, we will supply it.
                    baos.write('\r');
                baos.write(b);
                return baos.toByteArray();
            }
            if (found) {
                // CR found but the next character is not LF; end the line here
                LoggingFW.log(Level.ERROR_INT, this, "Expected bytes were CRLF but another character found after CR");
                bais.reset();
                return baos.toByteArray();
            }
            baos.write(b);
        }
        if (i == 0)
            return null;
        return baos.toByteArray();
    }

    /**
     * Removes a header from the mail message, specified by its name <i>without</i> the
     * colon character. If colon is added, it will be ignored.<br><br>
     *
     * If the header if not found, this method simply returns.
     *
     * @param headerName name of the header without colon.
     * @return false always
     */
    public boolean removeHeader(String headerName) {
        if (headerName == null || headerName.length() == 0)
            return false;

        int pos = headerName.indexOf(':');
        if (pos >= 0) {
            headerName = headerName.substring(0, pos);
        }

        String header = getMessageHeader();
        try {
            InternetHeaders hdr = new InternetHeaders(TGlob.strToInputStream(header));
            String missingMarker = System.currentTimeMillis() + "_Garbage";
            String headerValue = hdr.getHeader(headerName, missingMarker);
            if (headerValue.equals(missingMarker))
                return false; // Uh! the header was not found
            hdr.removeHeader(headerName);
            Enumeration en = hdr.getAllHeaderLines();
            StringBuffer sb = new StringBuffer();
            while (en.hasMoreElements())
                sb.append((String)en.nextElement()).append("\r\n");
            alterMessageHeader(sb.toString());
        } catch (MessagingException e) {
            LoggingFW.log(Level.ERROR_INT, this, "Unable to remove header " + headerName + ". " + e.getMessage());
        }

        return false;
    }

    /**
     * Replaces the value of every line of the given mail message header. If the
     * header is not found and create is set, it is appended at the end.
     *
     * @param headerName Name of the header (e.g. Subject, Date, To etc.)
     * @param headerValue Header's value
     * @param create whether to add the header if it is not found
     * @return true if the header was replaced or added
     */
    public boolean replaceHeader(String headerName, String headerValue, boolean create) {
        String CRLF = "\r\n";
        if (headerName.trim().endsWith(":") == false) {
            headerName = headerName.trim() + ":"; // add a colon to the header name, if not available.
        } else {
            headerName = headerName.trim();
        }
        boolean replace = false;

        String currHdr = getMessageHeader();
        String lhn = headerName.toLowerCase();
        StringBuffer newHdr = new StringBuffer(currHdr.length() + 255);
        LineNumberReader lnr = new LineNumberReader(new StringReader(currHdr));
        String line = null;
        try {
            while ((line = lnr.readLine()) != null) {
                if (line.toLowerCase().startsWith(lhn)) {
                    // we have a match in headers; Will replace
                    // a space separates the header name and its value
                    line = headerName + " " + headerValue;
                    replace = true;
                }
                newHdr.append(line).append(CRLF);
            }
        } catch (IOException e) {
            // stop reading
        }

        if (!replace && create) {
            // The header was not found; append it at the end.
            line = newHdr.toString().trim();
            newHdr.setLength(0);
            newHdr.append(line).append(CRLF).append(headerName).append(headerValue).append(CRLF);
            replace = true;
        }
        // Now that lines have been read, load it back
        if (replace) {
            alterMessageHeader(newHdr.toString());
        }
        return replace;
    }

    /**
     * Setter for rawEmail.
     * @param rawEmail Email's bytes as byte array
     */
    public void setRawEmail(byte[] rawEmail) {
        this.rawEmail = rawEmail;
    }
}
