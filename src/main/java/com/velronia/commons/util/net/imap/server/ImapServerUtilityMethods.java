package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.MailPart;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * A singleton for the instance methods. The static methods parse raw message bytes.
 */
public class ImapServerUtilityMethods {

        // ===================================================================
        //
        // Class members
        // 
        // ===================================================================

        private static ImapServerUtilityMethods instance = null; 
        
        
        // ===================================================================
        //
        // Constructor
        // 
        // ===================================================================

        /**
         * Private constructor
         */
        private ImapServerUtilityMethods(){
        }
        
        // ===================================================================
        //
        // Methods
        // 
        // ===================================================================
        
        public static ImapServerUtilityMethods getInstance(){
                if( instance == null ) instance = new ImapServerUtilityMethods();
                return instance;
        }
        
        /**
         * Escape backslashes and double quotes in the given string. 
         * 
         * @param input
         * @return
         */
        public String applyEscapeSequenceRule(String input){
                // Backslashes must be doubled before quotes are escaped, or the backslash added
                // before each quote would be doubled too. For example, a"b\ becomes a\"b\\, the
                // two escapes an IMAP quoted string needs.
                String output = TGlob.replaceStr(input, "\\", "\\\\");
                output = TGlob.replaceStr(output, "\"", "\\\"");
                return output;
        }
        
        /**
         * Read the email body
         * 
         * @return
         */
        public static String readEmailBody(byte[] file){
                return new EmailBodyBytes(file).getFullMessageBody();
        }

        /**
         * Read the parts of the email body whose names start with the given part
         *
         * @param file
         * @param part The string to compare to the part name
         * @return
         */
        public static String readEmailBodyPart(byte[] file, String part){

                // If there is no part, return the full body
                if( part == null || part.length() == 0 ) return readEmailBody(file);

                MimeMessage imapMessage = new JavaMailWrapper().createMimeMessage(file);
                List parts; 
                try {
                        parts = Mime.getParts(imapMessage);
                } catch (IOException ioe) {
                        LoggingFW.log(Level.ERROR_INT, ImapServerUtilityMethods.class.getName(), ioe.getMessage(), ioe);
                        // A parse failure returns "", the same as no matching part.
                        return "";
                } catch (MessagingException e) {
                        LoggingFW.log(Level.ERROR_INT, ImapServerUtilityMethods.class.getName(), e.getMessage(), e);
                        return "";
                }
                
                // From the list only get the parts that looks like the var part
                List filteredParts = new ArrayList();
                for(int i = 0; i < parts.size(); i++){
                        MPartInfo eachParts = (MPartInfo) parts.get(i);
                        // Matching is by whole-number prefix on the part name, so a part argument
                        // of "1" also selects "1.2" but not "10".
                        if( eachParts.getPartName().equals(part) || eachParts.getPartName().startsWith(part + ".")){
                                filteredParts.add(eachParts);
                        }
                }
                
                // If there are no subparts, then just return ""
                if( filteredParts.size() == 0 ){
                        return "";
                }
                
                // A single part is returned as it is
                else if( filteredParts.size() == 1 ){
                        MPartInfo eachParts = (MPartInfo) filteredParts.get(0);
                        // A single match is returned without any boundary.
                        return Mime.getRawStringFromPart(eachParts);
                }
                
                // If there are more than one part, include them all, each followed by its boundary 
                StringBuffer resp = new StringBuffer(4096);
                for(int i = 0; i < filteredParts.size(); i++){
                        MPartInfo eachParts = (MPartInfo) filteredParts.get(i);
                        
                        // Get the body of the message
                        String body = Mime.getRawStringFromPart(eachParts);
                        // A part with an empty body still contributes its boundary line, but no
                        // headers.
                        if( body != null && body.length() > 0){
                                // The headers are followed by a blank line before the body.
                                resp.append(Mime.getAllHeaderStrings(eachParts.getMimePart())).append("\r\n");                                
                                resp.append(body);
                        }
                        
                        // Add the boundary after each part
                        resp.append("\r\n").append(eachParts.getBoundary()).append("\r\n");                                
                }
                return resp.toString();
        }
        
        /**
         * Read a specific header from the email
         * 
         * @return
         */
        public static String readEmailHeader(byte[] file, String headerName){
                EmailBodyBytes emailObject = new EmailBodyBytes(file);
                String entireHeader = emailObject.getMessageHeader();
                
                String specificHeader;
                // getHeader(name) is null when the header is absent, giving "". With an empty
                // delimiter, getHeader(name, "") joins every occurrence with no separator between
                // them.
                try {
                        
                        // Read all the headers
                        InternetHeaders headers = new InternetHeaders(TGlob.strToInputStream(entireHeader));
                        
                        // If the object for the given header is null, return "" 
                        if( headers.getHeader(headerName) == null ) return "";
                        
                        // If there is a header, use it!
                        else specificHeader = headers.getHeader(headerName, "");
                        
                } catch (MessagingException e) {
                        // A header block that cannot be parsed also yields "".
                        LoggingFW.log(Level.ERROR_INT, e, "Unable to read the header for this file", e);
                        specificHeader = "";
                }
                
                return specificHeader;
        }

        /**
         * Read the email header
         * 
         * @return
         */
        public static String readEmailHeader(byte[] file){
                return new EmailBodyBytes(file).getMessageHeader();
        }

        /**
         * Read mime message 
         * 
         * @return
         */
        public static String readEmailMime(byte[] file, String mimeId){
                
                // Nothing is returned for an empty id or the top level part
                if( mimeId == null || mimeId.length() == 0 || mimeId.equals("1") ) return "";
                
                // Strip the ".mime" suffix from the id
                mimeId = mimeId.substring(0, mimeId.toLowerCase().indexOf(".mime"));
                
                // Create an IMAP message with the body of the E-mail 
                MimeMessage imapMessage = new JavaMailWrapper().createMimeMessage(file);
                Vector parts = new Vector(10);
                try {
                        JavaMailWrapper.getContents(imapMessage, parts);
                } catch (VelroniaException se) {
                        LoggingFW.log(Level.ERROR_INT, ImapServerUtilityMethods.class.getName(), se.getMessage(), se);
                        return "";
                }
                // mimeId has lost its ".mime" suffix by now, e.g. "2.MIME" became "2". The id must
                // contain ".mime" for the substring above. The first part whose id starts with it
                // wins, and its content is returned trimmed.
                for(int i = 0; i < parts.size(); i++){
                        MailPart eachPart = (MailPart) parts.get(i);
                        if( eachPart.getPartId().startsWith(mimeId)){
                                return eachPart.getContent().trim();
                        }
                }
                return "";
        }

        /**
         * Remove quotes around a string
         * 
         * @param str
         * @return
         */
        public String removeQuotes(String str){
                // Removes at most one quote from each end: "INBOX" becomes INBOX, and a lone quote
                // becomes an empty string.
                String result = str;
                if (str.startsWith("\""))
                                result = result.substring(1);
                if (result.endsWith("\""))
                                result = result.substring(0, result.length() - 1);
                return result;
        }

        /**
         * Remove all characters other than letters, digits and spaces from the given string
         * 
         * @param str
         * @return
         */
        public String removeSpecialCharacters(String str){
                
                StringBuffer returnStrValue = new StringBuffer();
                char[] arrayOfChar = str.toCharArray();
                
                for (int i = 0; i < arrayOfChar.length; i++){
                        // isSpaceChar keeps Unicode space separators but not tab or newline.
                        // Letters and digits from any script are kept, so "a-b c!" becomes "ab c".
                        if ((Character.isLetter(arrayOfChar[i])) || (Character.isDigit(arrayOfChar[i])) || (Character.isSpaceChar(arrayOfChar[i]))) returnStrValue
                                        .append(arrayOfChar[i]);
                }
                
                return returnStrValue.toString();
        }

}
