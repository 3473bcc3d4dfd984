/*
 * Answers IMAP FETCH items for one message held as raw bytes: body sections and header fields, the
 * parenthesized ENVELOPE, INTERNALDATE and RFC822.SIZE. Each getter reads the stored byte array
 * through ImapServerUtilityMethods, so the bytes must be set by the constructor or setMessageBytes
 * before any getter runs. getENVELOPEString parses the bytes into a MIME message. If that throws,
 * it builds the envelope field by field with getSubjectHeader and getEmailHeader, and the latter
 * hands address headers to parseEmail. getBODY returns one string, while getBODY_PEEK returns
 * separate lines headed by a literal length.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

/**
 * IMAP Email provides the benefit of modularizing the parsing of IMAP
 * commands
 */

public class IMAPEmail
{

    /**
     * Raw bytes of the whole message, headers and body; every getter reads from it, and
     * getRFC822_SIZE reports its length.
     */
    private byte[] messageBytes;


    public IMAPEmail(byte[] messageBytes)
    {
        this.messageBytes = messageBytes;

    }

    /**
     * Builds the text for a BODY[...] request. A named section is served only when no header-field
     * parameters are given. HEADER yields the header plus a blank line, and TEXT or an RFC822.TEXT
     * option yields the body. A section containing .MIME yields that part's MIME header plus a
     * blank line, and other part numbers go to readEmailBodyPart when isSectionForMime allows.
     * Header-field parameters are then appended as "Name: value" lines ending in CRLF. A section
     * matching none of these adds nothing.
     */
    public String getBODY(CommandOption options)
    {
        StringBuffer buffer = new StringBuffer(32 * 1024);
        List parameters = options.getParameter();
        if ( !options.getSection().equals("") && options.getParameter().size() == 0)
        {

            String toAppend = "";

            if (options.getSection().equalsIgnoreCase("HEADER"))
            {

                String header = ImapServerUtilityMethods.readEmailHeader(messageBytes);
                // The two CRLFs end the header block with the empty line that separates it from
                // the body.
                toAppend = header + "\r\n\r\n";


            }else if( options.getSection().equalsIgnoreCase("TEXT") || options.getOption().equalsIgnoreCase("RFC822.TEXT")){

                toAppend = ImapServerUtilityMethods.readEmailBody(messageBytes);

            }
            else
            {
                //
                // This portion of the code gets activated if any elements relating to MIME
                // attachments are being requested.
                //

                if (  options.getSection().toLowerCase().indexOf(".mime") >= 0 )
                {

                    // .MIME request

                    String mime = ImapServerUtilityMethods.readEmailMime(messageBytes, options.getSection() );
                    toAppend = mime + "\r\n\r\n";

                }
                else if( options.isSectionForMime() )
                {

                    // Request for a body part

                    toAppend = ImapServerUtilityMethods.readEmailBodyPart(messageBytes, options.getSection());

                }

            } // eof else:
            buffer.append(toAppend);
        }


        if ( parameters != null)
        {
            for (int i = 0; i < parameters.size(); i++ )
            {
                String headerParameter = ((String) parameters.get(i)).toString();
                String headerValue = "";
                // A header that reads as empty is left out entirely rather than sent with no
                // value.
                if ( !(headerValue = ImapServerUtilityMethods.readEmailHeader(messageBytes, headerParameter)).equals("") )
                {
                    buffer.append(headerParameter.trim() + ": " + headerValue).append("\r\n");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the BODY.PEEK response as a list. Its first entry is the item name rewritten to
     * BODY, followed by a {n} literal length, and later entries are the section text and "Name:
     * value" header lines. Unlike getBODY, HEADER and .MIME text get no trailing blank line, and
     * RFC822.TEXT is not checked. A null parameter list makes the method return null even when a
     * section was read.
     */
    public List getBODY_PEEK(CommandOption options)
    {
        List list = new ArrayList();
        int i;
        // Placeholder with length 0 that is overwritten once totalLength is known, so this entry
        // must stay at index 0.
        list.add(options.reverseEngineering("BODY.PEEK", "BODY") + "{" + 0 + "}");

        List parameters = options.getParameter();
        int totalLength = 0;

        if ( !options.getSection().equals("") && options.getParameter().size() == 0)
        {
            String toAppend = "";

            if (options.getSection().equalsIgnoreCase("HEADER"))
            {
                toAppend = ImapServerUtilityMethods.readEmailHeader(messageBytes);
            }else if( options.getSection().equalsIgnoreCase("TEXT") ){
                toAppend = ImapServerUtilityMethods.readEmailBody(messageBytes);
            }
            else
            {
                //
                // This portion of the code gets activated if any elements relating to MIME
                // attachments are being requested.
                //

                if (  options.getSection().toLowerCase().indexOf(".mime") >= 0 )
                {

                    // .MIME request

                    toAppend = ImapServerUtilityMethods.readEmailMime(messageBytes, options.getSection() );

                }
                else if( options.isSectionForMime() )
                {

                    // Request for a body part

                    toAppend = ImapServerUtilityMethods.readEmailBodyPart(messageBytes, options.getSection());

                }

            } // eof else:
            totalLength += toAppend.length();
            list.add(toAppend);
        }


        if ( parameters != null)
        {

            for (i = 0; i < parameters.size(); i++ )
            {
                String headerParameter = ((String) parameters.get(i)).toString();
                String headerValue = "";
                if ( !(headerValue = ImapServerUtilityMethods.readEmailHeader(messageBytes, headerParameter)).equals("") )
                {
                    String line = headerParameter.trim()+ ": " + headerValue;
                    list.add(line);
                    totalLength += line.length();
                }
            }

            //
            //
            // Add length of EOL characters
            //

            if ( list.size() > 1)
            {
                // Two characters for CRLF are added per list entry, the placeholder included.
                // Example: the placeholder plus one 100-character section gives 100 + (2 << 1) =
                // 104.
                totalLength += list.size() << 1;
            }
            else
            {
                // Reached when the list holds only the placeholder, so a result with no content
                // reports {2}.
                totalLength += 2;
            }


            // The rewritten item name is trimmed and given one space before the braces, so a
            // prefix P becomes "P {104}".
            String firstElementOld = options.reverseEngineering("BODY.PEEK", "BODY").trim() + " ";
            list.set(0, firstElementOld + "{" + totalLength + "}");
            return list;
        }
        return null;
    }


    /**
     * Returns "ENVELOPE (...)" in IMAP envelope order. The parsed path relies on
     * MailAttributeParser.getEnvelope. If creating or parsing the MimeMessage throws, the catch
     * builds the same ten fields from raw headers, using NIL for any header that is missing or
     * empty.
     */
    public  String getENVELOPEString()
    {
        LoggingFW.log(Level.DEBUG_INT, this, "About to create envelope string. ");

        MailAttributeParser attributeParser = new MailAttributeParser();
        JavaMailWrapper jmw = new JavaMailWrapper();

        // A null array is only logged here; the length call below then throws inside the try, so
        // the fallback path runs.
        if ( messageBytes == null )
        {
            LoggingFW.log(Level.ERROR_INT, this, "Wanted to parse the envelope but messageBytes = null");
        }

        //
        // Construct a MimeMessage out of the emailBytes
        //
        try
        {
            LoggingFW.log(Level.DEBUG_INT, this, "Creating mimeMessage for messageBytes that is " + messageBytes.length + " bytes long");

            attributeParser.setAttributesFor(jmw.createMimeMessage(messageBytes));
            return "ENVELOPE " + attributeParser.getEnvelope();

        }catch( Exception e ){

            LoggingFW.log(Level.ERROR_INT, this, "Unable to parse envelope. " + e.getMessage(), e );

            // Exception pre-parsing the file, just obtain the values one by one

            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("ENVELOPE (");
            stringBuffer.append( getEmailHeader("DATE", false) );
            stringBuffer.append( getSubjectHeader() );
            // From fills the from, sender and reply-to slots of the envelope in turn.
            stringBuffer.append( getEmailHeader("From", true) );
            stringBuffer.append( getEmailHeader("From", true) );
            stringBuffer.append( getEmailHeader("From", true) );
            stringBuffer.append( getEmailHeader("To", true) );
            stringBuffer.append( getEmailHeader("CC", true) );
            stringBuffer.append( getEmailHeader("BCC", true) );
            stringBuffer.append( getEmailHeader("In-Reply-To", false) );
            stringBuffer.append( getEmailHeader("MESSAGE-ID", false) );

            // Every piece ends with a space, so inserting at length minus 1 puts the closing
            // parenthesis before the final space: "...NIL " becomes "...NIL) ".
            stringBuffer.insert(stringBuffer.toString().length() - 1, ")");

            return stringBuffer.toString();

        } // eof catch
    }


    /**
     * @param header The email header to return
     * @param includeEmailAddressFormat True if the headerString should be decoded
     * to get the user and host names
     */
    public String getEmailHeader(String header, boolean includeEmailAddressFormat)
    {
        // Produces one envelope field followed by a space. It is NIL when the header is absent or
        // empty, and a parenthesized address list from parseEmail when address format is
        // requested. Otherwise it is a quoted string that has been MIME-encoded, stripped of CRLF,
        // given spaces for tabs and escaped.
        StringBuffer stringBuffer = new StringBuffer();

        String headerString;

        if ((headerString = ImapServerUtilityMethods.readEmailHeader(messageBytes, header)) != null &&
            !headerString.equals("") )
        {

            if ( includeEmailAddressFormat ) {

                // Folded header lines are unfolded by deleting CRLF and turning tabs into spaces
                // before the address parser sees them.
                headerString = headerString.replaceAll("\\r\\n", "");
                headerString = headerString.replaceAll("\\t", " ");

                stringBuffer.append(parseEmail(headerString));

            }
            else{

                try{

                    // encodeText turns non-ASCII text into an encoded-word so the quoted string
                    // stays ASCII; if encoding fails, the header text is used unchanged.
                    headerString = MimeUtility.encodeText(headerString);

                } catch (UnsupportedEncodingException e) {
                    LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
                }

                // Strip end-of-line characters
                headerString = headerString.replaceAll("\\r\\n", "");
                // Replace tabs with spaces
                headerString = headerString.replaceAll("\\t", " ");

                stringBuffer.append(  "\"" +
                          ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(headerString) +
                                      "\""
                                    );
            } // eof else
            stringBuffer.append( " ");
        }
        else
        {
            stringBuffer.append("NIL ");
        }
        return stringBuffer.toString();
    }


    /**
     * Renders the Subject header like the quoted form of getEmailHeader: encoded, CRLF removed,
     * escaped, quoted and followed by a space, or NIL when absent. Tabs are kept here.
     */
    public  String getSubjectHeader()
    {
        StringBuffer stringbuffer = new StringBuffer();
        String subject;
        if( ( subject = ImapServerUtilityMethods.readEmailHeader(messageBytes, "SUBJECT") ) != null && !subject.equals("") )
        {

            try{

                subject = MimeUtility.encodeText(subject);

            } catch (UnsupportedEncodingException e) {
                LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
            }

            subject = subject.replaceAll("\\r\\n", "");

            stringbuffer.append("\"" + ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(subject) + "\"");
            stringbuffer.append(" ");
        } else
        {
            stringbuffer.append("NIL ");
        }
        return stringbuffer.toString();
    }


    /**
     * Returns INTERNALDATE with a quoted date. It tries the X-SM_RECEIVED_ON header first and then
     * Date. For the %m5date placeholder it uses the text after the last ';' of Received. If the
     * value is still empty, it uses the current time.
     */
    public String getINTERNALDATE()
    {


        // Check to see if a special header is present indicating the time the
        // email was first received on the system, otherwise use the Date header.

        String strDate = ImapServerUtilityMethods.readEmailHeader(messageBytes, "X-SM_RECEIVED_ON").toString();

        if ( strDate == null || strDate.trim().length() == 0 )
        {
            strDate = ImapServerUtilityMethods.readEmailHeader(messageBytes, "Date").toString();
        }


        //
        // For a %m5date placeholder take the date following the last ';'
        // of the Received header
        //

        if ( strDate.equalsIgnoreCase( "%m5date" ))
        {

            strDate = ImapServerUtilityMethods.readEmailHeader(messageBytes, "Received").toString();

            TokenHolder th = new TokenHolder( strDate, ";");
            // getTokenCount() - 1 selects the final ';'-separated piece of the Received header.
            strDate = th.getTokenAt(th.getTokenCount() - 1).trim();
        }



        if ( strDate.trim().length() == 0 )
        {

            //
            // Found no internal date, use the current date
            //

            MailDateFormat mdf = new MailDateFormat() ;
            // MailDateFormat writes the mail-header form, so the conversion below applies to this
            // value too.
            strDate = mdf.format(  new Date( System.currentTimeMillis() ) );

        }

        // IMAP date-time form is required, so a mail-header date is converted to it.
        try
        {
            // Converts to the IMAP date-time pattern dd-MMM-yyyy HH:mm:ss Z, with Locale.US
            // keeping month names in English. The result is rendered in the JVM default time zone,
            // so the offset can differ from the one in the header.
            strDate = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US).format( new MailDateFormat().parse( strDate.trim() ) );
        }
        catch (ParseException e)
        {
            // Not in mail-header form; the value is sent as read.
        }

        return "INTERNALDATE " + "\"" + strDate + "\"";
    }


    public  String getRFC822_SIZE()
    {

        // The size is the byte count of the stored message, not a character count.
        return "RFC822.SIZE " + messageBytes.length;

    }

    /**
     * Renders an address header as an IMAP address list with one group per address. Each group
     * holds the personal name, NIL for the source route, the mailbox and the host, each quoted or
     * NIL when empty. With no personal name, mailbox u and host h, one address gives ((NIL NIL "u"
     * "h")).
     */
    public String parseEmail(String string)
    {

        AddressParser parser = new AddressParser();
        EmailAddress[] emailAddressArray = parser.parse( string );

        StringBuffer buffer = new StringBuffer();

        buffer.append("(");

        for (int i = 0; i < emailAddressArray.length; i++)
        {

            String hostName = emailAddressArray[i].getHost();
            String personalName = emailAddressArray[i].getPersonalName();
            String userName = emailAddressArray[i].getMailbox();

            if ( personalName == null || personalName.equals("") )
            {
                buffer.append("(NIL ");
            }else{

                try {
                    // The personal name is escaped first and then MIME-encoded; if encoding fails,
                    // the escaped name is sent as is.
                    buffer.append("(\"" + MimeUtility.encodeText(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(personalName) ) + "\" " );
                } catch (UnsupportedEncodingException e) {
                    buffer.append("(\"" + ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(personalName) + "\" " );
                }
            }
            buffer.append("NIL ");
            if (userName == null || userName.equals("") )
            {
                buffer.append("NIL ");
            } else {
                buffer.append("\"" + ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule( userName ) + "\" ");
            }

            if (hostName == null || hostName.equals("") )
            {
                buffer.append("NIL ");
            } else {
                buffer.append("\"" + ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(hostName) + "\"" );
            }
            buffer.append(")");
        }
        buffer.append(")");

        return buffer.toString();
    }

    public void setMessageBytes(byte[] messageBytes) {

        EmailBodyBytes emailBodyBytes = new EmailBodyBytes( messageBytes );
        emailBodyBytes.getMessageHeader().length();

        this.messageBytes = messageBytes;


    }

    /**
     * Both accessors expect the bytes to have been set, and getMessageBytes returns the stored
     * array itself.
     */
    public int getMessageBytesLength() {
        return messageBytes.length;
    }

    public byte[] getMessageBytes() {
        return messageBytes;
    }


}
