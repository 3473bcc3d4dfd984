/*
 * Builds HTML table fragments from message header fields and from the score lines of a reason
 * file. formatToHtmlTable turns a type word into a RulesProfile category, derives the reason file
 * name from the message file name, loads the bytes through MessageFileHolder and passes the text
 * to generateHTML. generateHTML makes one row from each semicolon-separated line and escapes the
 * text taken from the file. Any line that does not match the score;description shape makes it drop
 * the table and return the whole text as escaped preformatted output.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * Utility class to format the reason file to HTML table
 * 
 */
public class ReasonFormatter {

    /**
     * Returns an HTML table with the subject, recipients, sender and date of the message
     * 
     * @param holder
     *            Message to describe
     */
    public static String formatMessageHeader(MessageFileHolder holder) {
        // Add To, From, Subject and date
        StringBuffer buf = new StringBuffer(1024);
        // Rows are separated by CRLF so the markup reads one row per line; browsers ignore these
        // line breaks.
        final String lineSep = "\r\n";
        buf.append("<table width='100%' >").append(lineSep);
        // The subject and addresses come from the holder's own formatting methods and are appended
        // without going through escapeHtml.
        buf.append("<tr><td align='right'><b>Subject:</b></td><td>").append(holder.getHtmlFriendlySubject()).append("</td></tr>").append(lineSep);
        buf.append("<tr><td align='right'><b>To:</b></td><td>").append(holder.format(holder.getTo())).append("</td></tr>").append(lineSep);
        buf.append("<tr><td align='right'><b>From:</b></td><td>").append(holder.format(holder.getFrom())).append("</td></tr>").append(lineSep);
        buf.append("<tr><td align='right'><b>Date:</b></td><td>").append(holder.getFileTimeStampStr()).append("</td></tr>").append(lineSep);

        buf.append("</table>");
        return buf.toString();
    }

    /**
     * Returns HTML formatted string
     * 
     * @param filename
     *            Name of the reason file
     * @param type
     *            Type of message: i.e. [ deleted | good | possible ]
     * @return HTML formatted string representing reason file
     */
    public static String formatToHtmlTable(String filename, String type) {
        int messageType;
        // type must not be null; an unknown word produces an error fragment and not an exception.
        if (type.equals("possible")) {
            messageType = RulesProfile.POSSIBLE_SPAM;
        } else if (type.equals("deleted")) {
            messageType = RulesProfile.SPAM;
        } else if (type.equals("good")) {
            messageType = RulesProfile.GOOD;
        } else {
            return formatError("Invalid message type");
        }
        // The last four characters are replaced, on the assumption that they are a dot and a
        // three-letter extension: msg123.eml becomes msg123.rsn. A name shorter than four
        // characters makes substring throw.
        String reasonFileName = filename.substring(0, filename.length() - 4) + ".rsn";
        try {
            byte[] data = MessageFileHolder.getFileContents(messageType, reasonFileName);

            // The bytes are decoded with the platform default charset.
            return generateHTML(new String(data), reasonFileName);
        } catch (IOException ioe) {
            return formatError(ioe.getMessage());
        }
    }

    /** Generates HTML content based on reason file contents */
    public static String generateHTML(String reasonStr, String reasonFileName) {

        // Empty text gives an empty string, not a table with only a header row.
        if (reasonStr.length() == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer(reasonStr.length());
        final String lineSep = "\r\n";
        buf.append("<table width='100%' >").append(lineSep);
        buf.append("<tr><th>Score</th><th>Description</th></tr>").append(lineSep);
        LineNumberReader lnr = new LineNumberReader(new StringReader(reasonStr));
        String strLine;
        boolean afterBlankLine = false; // Rows after a blank line are shown in bold and not colored
        try {
            while ((strLine = lnr.readLine()) != null) {
                // A blank line becomes a rule row and puts every later row in the bold, uncolored
                // style; nothing switches that style off again.
                if (strLine.trim().length() == 0) {
                    buf.append("<tr><td></td><td><hr width='95%' size=1 /> </td></tr>").append(lineSep);
                    afterBlankLine = true;
                    continue;
                }
                TokenHolder th = new TokenHolder(strLine, ";");
                // A line with fewer than two tokens throws away the rows built so far and returns
                // the whole reason text as escaped preformatted output.
                if (th.getTokenCount() < 2) {
                    // Error
                    return "<pre><font size='-2'>" + escapeHtml(reasonStr) + "</font></pre>\r\n";
                } else {
                    String score = th.getTokenAt(0).trim();
                    String desc = th.getTokenAt(1).trim();
                    // Tokens after the second are joined back with semicolons so descriptions that
                    // contain them survive, each token trimmed: 5;Subject; has;x gives score 5 and
                    // description Subject;has;x.
                    if (th.getTokenCount() > 2) {
                        for (int i = 2; i < th.getTokenCount(); i++) {
                            desc += ";" + th.getTokenAt(i).trim();
                        }
                    }
                    desc = escapeHtml(desc);
                    if (afterBlankLine) {
                        buf.append("<tr><td align='left'><font size='-2'><b>").append(escapeHtml(score)).append("</b></font></td><td align='left'><b><font size=-2>").append(desc)
                                .append("</font></b></td></tr>").append(lineSep);
                    } else {
                        final String suffix = "</font>";
                        try {

                            // Positive scores are shown in red, and zero or negative scores in
                            // blue: 3 is red, while 0 and -2 are blue. A score that is not an
                            // integer, such as 2.5, makes the whole text fall back to preformatted
                            // output.
                            if (Integer.parseInt(score) > 0) {
                                score = "<font color='#AA3333' size='-2'>" + escapeHtml(score) + suffix;
                            } else {
                                score = "<font color='#326BAC' size='-2'>" + escapeHtml(score) + suffix;
                            }
                        } catch (NumberFormatException nfe) {
                            LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.util.ReasonFormatter", "Reason file is not in the expected format. File name: " + reasonFileName);
                            return "<pre><font size='-2'>" + escapeHtml(reasonStr) + "</font></pre>\r\n";
                        }
                        buf.append("<tr><td align='left'>").append(score).append("</td><td align='left'><font size=-2>").append(desc).append("</font></td></tr>").append(lineSep);
                    }

                }
            }
        } catch (IOException e) {
            // After a read error, the rows gathered so far are still closed into a table and
            // returned.
            LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.ReasonFormatter", "Error generating HTML for: " + new String(reasonStr) + e.getMessage(), e);
        }
        buf.append("</table>");
        return buf.toString();
    }

    private static String formatError(String msg) {
        return "<b>ERROR:</b> " + escapeHtml(msg);
    }

    /**
     * Escapes the five characters that carry meaning in HTML text and quoted attributes, so a<b
     * becomes a&lt;b. A null input comes back as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

}
