/*
 * Wraps one raw message and answers questions about it. The constructor parses the bytes into a
 * MimeMessage through one Session shared by all instances. It walks the parts from
 * VelroniaMail.getContents to build a plain body, an HTML body, attachments, content types and
 * multipart sections. If no part text was collected, it falls back to the raw text after the first
 * blank line. Header getters read the MimeMessage directly, while tag strings, tag counts,
 * anchors, hidden anchors, external URLs and the trimmed body are computed on first call and
 * cached in fields. Any exception during construction is swallowed, so fields may stay at their
 * initial values.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.net.mail.MailPart;
import com.velronia.commons.net.mail.ReceivedHeaderParser;
import com.velronia.commons.util.HtmlTagParser;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.EngineStarter;
import com.velronia.xeams.util.VelroniaMail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * This class wraps a message with its headers formatted for easy access.  
 * For example, instead of message.getHeader("Subject"), one can just call 
 * getSubject(). 
 *
 */
public class FormattedEmail implements EmailMessage {

	/**
	 * Trimmed concatenation of every decoded part, or the raw text after the headers when no part
	 * text was found; stays null if construction stopped early.
	 */
	private String mainBody;
	/**
	 * Set only when at least one text/html part or extracted ZIP HTML was found; otherwise null,
	 * and isBodyInHtml is false.
	 */
	private String mailBodyInHtml;
	private byte[] originalRawMessage; //Raw bytes
	/**
	 * Cache for getTrimmedBody, filled only for HTML messages.
	 */
	private String trimmedBody = null;
	/**
	 * Cache filled by getHtmlTagsArray: the HTML body with only the characters inside '<' … '>'
	 * kept.
	 */
	private String htmlTags = null;
	private MimeMessage mimeMessage;
	private boolean bodyInHtml; //Set when the message contains a text/html part.
	/**
	 * Holds the HTML taken from the most recent attachment examined; each attachment overwrites
	 * it.
	 */
	private String zipHtmlText;
	/**
	 * Shared by all instances and created on first use in parseMimeMessage.
	 */
	private static Session mailSession = null;
    /**
     * Cache for getAllAnchorTags; null means it has not been computed yet.
     */
    private String allAnchorTags = null; // Format: <a [\\s\\S]*?>
    private String allImageTags = null;
    /**
     * Cache for getHiddenAnchors, computed from mainBody.
     */
    private List hiddenAnchors = null;
	/**
	 * Cache for getExternalUrls; once set, it is returned as is.
	 */
	private List externalUrls = null;
	/**
	 * True when any part was base64; it also enables the null-character stripping in the
	 * constructor.
	 */
	private boolean base64Encoded = false;
	private List attachments;
	private List contentTypes;
	/**
	 * Set only by decodeUuencodedBody, and only when decoding produced output.
	 */
	private boolean uuEncoded;
	private String sendersIP;
	private HashMap htmlTagMap; //Hashmap of all the tags. This is built by getHtmlTagsArray().
	/**
	 * When null or empty after construction, getAllRecipients falls back to the message's address
	 * headers; parseRecipientHeader may fill it from X-SMRecipient.
	 */
	private List recipients; //Actual recipients. The To, CC, BCC headers are not necessarily correct. 
	private String smtpMailFrom;
	private String helloCommand;
	/**
	 * False when getContents returns -1; true for any other count.
	 */
	private boolean messageRfc822Compliant;
	private boolean invalidIpFound; //If an invalid IP is found in any of the headers, this is set to true.
	/**
	 * Parts of type MULTIPART_SECTION, read by getPreferredPart to find the text/plain and
	 * text/html sections.
	 */
	private List multipartSections;

	//*********************************************************************************
	// STATIC METHODS
	//*********************************************************************************
	/**
	 * Returns a list of lower-cased domain-like strings (e.g. "x.com") found in the 
	 * text that do not start with "http://" or "https://".
	 * 
	 * @param htmlText
	 * @return
	 */
	public static List extractHiddenAnchors(String htmlText) {
		// The empty result is returned for null or empty input, so callers never get null.
		List retVal = new ArrayList(10);
		if (htmlText == null || htmlText.length() == 0)	return retVal;
		
		List matches = new ArrayList(20);
		int count = 0;
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.com", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.net", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.biz", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.org", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.us", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.info", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.ca", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.it", matches);
		count += PatternUtil.findMatches(htmlText, "(https?://)?[\\w.-]+\\.ru", matches);

		// count is the sum of the match counts, so zero means every pattern missed.
		if (count == 0) return retVal;

		for (int u = 0; u < matches.size(); u++) {
			RegexMatch match = (RegexMatch)matches.get(u);
			String candidate = match.getMatchedString();
			
			if (candidate != null && candidate.trim().length() != 0) {
				candidate = candidate.toLowerCase();
				// Matches with a scheme are ordinary links; only bare domain text is reported. In
				// the example above, only "shop.example.com" is kept.
				if (candidate.startsWith("http://") == true) continue;
				if (candidate.startsWith("https://") == true) continue;

				try {
					// The URL object is used only as a validity check and then discarded; a
					// MalformedURLException drops the candidate.
					new URL("http://"+candidate); //$NON-NLS-1$
					//If it gets here, it means this is a valid URL
					retVal.add(candidate);
				} catch (MalformedURLException murle) {
					//Okay to ignore
				}
			}
		}
		return retVal;
	}

	public static String parseIPFromHeader(String receivedHeader) {
		new ReceivedHeaderParser("");
		// extractIP is called on the class; the instance created above is not used.
		return ReceivedHeaderParser.extractIP(receivedHeader);
	}

	/**
	* Removes HTML comments. 
	* @param incomingHTML
	* @return
	*/
	public static String removeHTMLComments(String incomingHTML) {
		// incomingHTML must not be null. The input is scanned as a state machine, and characters
		// wait in buffer until it is known whether they belong to a comment.
		char[] chars = incomingHTML.toCharArray();
		StringBuffer output = new StringBuffer(incomingHTML.length());
		// Holds characters seen since the last decision. It is flushed to output when the text
		// proves not to be a comment, and cleared when it is one.
		StringBuffer buffer = new StringBuffer(10);
		
		// Starts in s4 (outside a tag). The s-variables are only labels for these integer states.
		int currentState = 4;
		int s1 = 0;  //'<' found
		int s2 = 1;  //Ended
		int s3 = 2;  //Beginning of comment found
		int s4 = 4;  //Outside of a tag
		int s5 = 5;  //Both '-' found. Waiting for more
		int s6 = 6;  //"<!" found. Looking for the first '-'.
		int s7 = 7;  //Message found. Looking for '-' - TWO of 'em.
		int s8 = 8;  //Looking for end of the comment
		int s9 = 9;  //Failed.. Not comment

		char c;
		for (int u = 0; u < chars.length; u++) {
			c = chars[u];
			// Every character is buffered first, so a pending "<!-" can still be written out
			// intact if it turns out not to open a comment.
			buffer.append(c);
			switch (c) {
				case '<' :
					// Any '<' restarts detection, whatever the current state.
					currentState = s1;
					continue;

				case '!' :
					if (currentState == s1)  { //Beginning
						currentState = s6;
					}
					else {
						currentState = s9;
					}
					continue;

				case '-' :
					if (currentState == s6) {
						currentState = s3;
					}
					else if (currentState == s3) {
						currentState = s5;
						buffer.setLength(0);
					}
					else if (currentState == s5) {
						// Inside a comment, the first '-' moves to s7 and a second to s8; only
						// "--" followed by '>' closes the comment.
						currentState = s7;
					}
					else if (currentState == s7) {
						currentState = s8;
					}
					else {
						currentState = s9;
					}
					continue;

				case '>' :
					if (currentState == s8) {
						// The closing "-->" is dropped. For other '>' characters the buffer is
						// kept and is flushed with the next ordinary character.
						buffer.setLength(0);
					}
					currentState = s2;
					continue;

				default :
					// Trace for "a<!--x-->b": 'a' is written directly; "<!--" empties the buffer;
					// 'x' is discarded in s5; "--" leads to s8; '>' clears the buffer; 'b' flushes
					// from s2. The result is "ab".
					if (currentState == s4) {
							output.append(chars[u]);
					}
					else if (currentState != s5) { //Do not do this, if we are not sure if this is a comment or not.
						currentState = s4;
						output.append(buffer);
					}
					buffer.setLength(0);
					continue;

			}
		}
		// At end of input, pending characters are written unless the text ends inside an
		// unterminated comment, in which case they are dropped.
		if (currentState != s5 && currentState != s7 && currentState != s8) {
			output.append(buffer);
		}
		return output.toString();
	}


	//*********************************************************************************
	// INSTANCE CALLS
	//*********************************************************************************
	public FormattedEmail(byte[] originalRawMessage) {
		// Same as the full constructor with no HELO, sender IP, envelope sender or recipients, and
		// no ZIP extraction.
		this(originalRawMessage, null, null, null, null, false);
	}

	/**
	 * Same as the full constructor without HELO, recipients or ZIP extraction.
	 */
	public FormattedEmail(byte[] originalRawMessage, String sendersIP, String smtpMailFrom) {
		this(originalRawMessage, null, sendersIP, smtpMailFrom, null, false);
	}
	
	/**
	 * Instantiates the object and processes the message to prepare for analyze by 
	 * various analyzers.
	 * @param originalRawMessage
	 * @param heloCommand
	 * @param sendersIP
	 * @param smtpMailFrom
	 * @param recipients Incoming recipients, null if not known.
	 * @param extractZip If true ZIP attachments will be extracted. WARNING: EXPENSIVE
	 */
	public FormattedEmail(byte[] originalRawMessage, String heloCommand, String sendersIP, String smtpMailFrom, List recipients, boolean extractZip) {
		// May be null; parseRecipientHeader fills it from X-SMRecipient only when it is null or
		// empty.
		this.recipients = recipients;
		this.smtpMailFrom = smtpMailFrom;
		attachments = new ArrayList(5);
		contentTypes = new ArrayList(5);
		htmlTagMap = new HashMap();
		invalidIpFound = false;
		multipartSections = new ArrayList(3);
		zipHtmlText = ""; //Must be initialized here.
		
		this.helloCommand = heloCommand;
		this.sendersIP = sendersIP;
		
		this.originalRawMessage = originalRawMessage;
		this.uuEncoded = false;

		try {
			// A parse failure yields null rather than an exception; the steps below check for
			// null, and the raw fallback still produces mainBody.
			mimeMessage = parseMimeMessage(this.originalRawMessage);
			// Returning here leaves mainBody, mailBodyInHtml and the recipients from X-SMRecipient
			// unset.
			if (EngineStarter.shutdownInProgress)  return; //Leave as soon as possible.

			if (mimeMessage != null) LoggingFW.log(Level.DEBUG_INT, this, "Mime messages' content type = "+mimeMessage.getContentType()); //$NON-NLS-1$
			
			// Build the message body
			StringBuffer strbBody = new StringBuffer(4096);
			StringBuffer strbBody_html = new StringBuffer(4096);
			
			if (mimeMessage != null) {
				try {
					Vector contentV = new Vector(20, 20);
					// Fills contentV with MailPart objects in part order; a return of -1 marks the
					// message as not RFC 822 compliant.
					int totalParts = VelroniaMail.getContents(mimeMessage, contentV);
					LoggingFW.log(Level.DEBUG_INT, this, "Total parts = "+totalParts); //$NON-NLS-1$

					messageRfc822Compliant = totalParts != -1;
	
					for (int x = 0; x < contentV.size(); x++) {
						MailPart part = (MailPart)contentV.elementAt(x);
						
						if (  part.isBase64Encoded() == true) {
							base64Encoded = true;
						}
	
						// A "begin 666" marker sends the whole part through the uuencode decoder.
						// That decoder ends each line with LINE_SEP itself, so none is added here.
						if (part.getContent().indexOf("begin 666") >= 0) { //$NON-NLS-1$
							strbBody.append(decodeUuencodedBody(part.getContent()));
						}
						else {
							// Quoted-printable parts are decoded before they join the plain body;
							// all other parts are appended as getContent returns them.
							if (part.getTransferEncoding() != null && part.getTransferEncoding().equalsIgnoreCase("quoted-printable")) {
								InputStream is = MimeUtility.decode(TGlob.strToInputStream(part.getContent()),"quoted-printable");
								strbBody.append(TGlob.inputStreamToStr(is)).append(TGlob.LINE_SEP);
							}
							else {
								strbBody.append(part.getContent()).append(TGlob.LINE_SEP);
							}
						}
						if (LoggingFW.isDebugEnabled(this)) {
							LoggingFW.log(Level.DEBUG_INT, this, "Content type: "+part.getContentType());
							LoggingFW.log(Level.DEBUG_INT, this, "Attachment File: "+part.getFileName());
						}
	
						// An HTML part is added here in addition to the plain buffer above. The
						// HTML buffer gets the content as returned, without quoted-printable
						// decoding.
						if (part.getContentType().toLowerCase().indexOf("text/html") >= 0) { //$NON-NLS-1$
							bodyInHtml = true;
							strbBody_html.append(part.getContent()).append(TGlob.LINE_SEP);
						}
	
						contentTypes.add(part.getContentType());
					
						// Any part with a file name becomes an attachment, whatever its content
						// type, and its text has already been added to the body above.
						if (part.getFileName() != null && part.getFileName().length() > 0) {
							EmailAttachment eAttcahment = new EmailAttachment();
							eAttcahment.setBytes(part.getBytes());
							eAttcahment.setContentType(part.getContentType());
							eAttcahment.setFileName(part.getFileName());
							eAttcahment.setContentID(part.getContentID());
							attachments.add(eAttcahment);
	
							if (extractZip) {
								// Non-ZIP attachments return "", so only ZIP archives containing
								// .htm or .html entries add text. That text goes to both buffers
								// so plain-text and HTML checks both see it.
								zipHtmlText = extractHtmlFromZip(eAttcahment);
								if (zipHtmlText.length() > 0) {
									strbBody_html.append(zipHtmlText);
									strbBody.append(zipHtmlText);
								}
							}
							LoggingFW.log(Level.DEBUG_INT, this, "Found attached file: "+part.getFileName());  //$NON-NLS-1$
						}
						
						if (part.getPartType() == MailPart.MULTIPART_SECTION) {
							multipartSections.add(part);
						}
					}
				}
				catch (VelroniaException se) {
					// Parts processed before the failure stay in the buffers and lists; later
					// parts are skipped.
					LoggingFW.log(Level.ERROR_INT, this, se.getMessage());
				}
			} //END: Adding the body parts

			//Safety net: strip null bytes from base64 decoded content.
			if (base64Encoded && AppConfig.getInstance().isReplaceNullsWithSpaceBeforeParsing() == true) {
				StringBuffer strbNew = new StringBuffer(strbBody.length()); 
				for (int xx = 0; xx < strbBody.length(); xx++) {
					if (strbBody.charAt(xx) > 0) {
						strbNew.append(strbBody.charAt(xx));
					}
				}
				
				//If something was removed, then log it.
				int oldSize = strbBody.length();
				if (oldSize != strbNew.length()) {
					strbBody = strbNew;
					LoggingFW.log(Level.INFO_INT, this, "Removed unnecessary null bytes from a message sent from " + smtpMailFrom + ". Length before: " + oldSize + ", after: " + strbBody.length());
				}
				else {
					strbNew.setLength(0); //help the gc
				}
			}

			if (strbBody.length() == 0) {
				LoggingFW.log(Level.DEBUG_INT, this, "Extracting from raw"); //$NON-NLS-1$
				// The raw bytes are turned into text with the platform default charset.
				mainBody = extractBodyFromRaw(new String(this.originalRawMessage));
			}
			else {
				mainBody = strbBody.toString().trim();
			}
			if (strbBody_html.length() > 0) {
				this.mailBodyInHtml = strbBody_html.toString();
			}
			// This runs last so it can see whether a recipients list was passed in; getHeader
			// returns "" when mimeMessage is null.
			parseRecipientHeader();
		} catch (Exception ex) {
			//Ignore it; the message stays partially parsed.
		}
	}	

	public MimeMessage addDisclaimer(String disclaimerText) {
		// Works on the parsed MimeMessage, which is null if parsing failed.
		return VelroniaMail.addDisclaimer(mimeMessage, disclaimerText);
	}
	
	private MimeMessage parseMimeMessage(byte[] content) {
		InputStream mailStream =  new ByteArrayInputStream(content);
		MimeMessage mmsg = null;
		try {
			// The Session is built from empty Properties and then reused by every later instance.
			if (mailSession == null) {
				mailSession = Session.getInstance(new Properties());
			}
			mmsg = new MimeMessage(mailSession, mailStream);
		} catch (MessagingException me ) {
			LoggingFW.log(Level.ERROR_INT, this, me.getMessage(), me);
		}
		return mmsg;
	}
	
	/*******************************************************************************************
	 * Tries to extract message body from the provided raw data (byte array wrapped
	 * in a String)
	 *******************************************************************************************/
	private String extractBodyFromRaw(String rawMessage) {
	    StringBuffer bodyBuffer = new StringBuffer(4096);
		LineNumberReader bufferReader = new LineNumberReader(new StringReader(rawMessage));		
	    String line;
	    // Headers end at the first line that is empty after trimming; if there is none, the result
	    // is "". For example, "Subject: x\n\nHello\n" yields "Hello" followed by LINE_SEP.
	    boolean inHeader = true;
		while (true) {
			try {
				line = bufferReader.readLine();
			} catch (IOException ex) {
				break;
			}
			if (line == null)  break;
			if (inHeader == true) {
				if (line.trim().length() == 0)  inHeader = false;
				continue;
			}
			bodyBuffer.append(line).append(TGlob.LINE_SEP);
		}
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(Level.DEBUG_INT, this, bodyBuffer.toString());
		}
	    return bodyBuffer.toString();
	}
	
	public String extractDomain() {
		// Takes the domain from the From header, with every header value joined by ':'.
		return extractDomain(getFrom());
	}
	
	/**
	 * Expects a full email address as "RealName@RealDomainName" with 
	 * very little exceptions. 
	 * @param fullEmail
	 * @return Returns a full domain name as "RealDomainName" or an empty string 
	 * if a full email ID is not provided.
	 */
	public String extractDomain(String fullEmail) {
		if (fullEmail == null || fullEmail.trim().length() == 0) {
			return "";
		}

		// Lower-casing first makes the result lower case. Only the text after the first '@' is
		// used.
		String from = fullEmail.toLowerCase();
		int posAtSign = from.indexOf('@');  //$NON-NLS-1$
		if (posAtSign == -1)  {
			return "";  //$NON-NLS-1$
		}

		char[] chars = from.toCharArray();
		StringBuffer strbDomain = new StringBuffer(50);

		for (int u = (posAtSign + 1); u < chars.length; u++) {
			switch (chars[u]) {
				case ' ':  
				case '>':  
				case '"':
				case '\'':
					return strbDomain.toString();
			}
			strbDomain.append(chars[u]);
		}
		return strbDomain.toString();
	}

	private String extractHtmlFromZip(EmailAttachment eAttachment) {
		// Only names ending in ".zip", in any case, are opened; everything else yields "".
		if (eAttachment.getFileName() == null || eAttachment.getFileName().toLowerCase().endsWith(".zip") == false) { //$NON-NLS-1$
			return "";
		}
		
		// Extract HTML from the attached file
		try {
			// The list holds entry names, which are used below to pull each entry out by name.
			List zipFileList = Zipper.extractContents(eAttachment.getBytes());
			StringBuffer buf = new StringBuffer(1024);
			
			// An archive with more than 10 entries contributes nothing.
			if (zipFileList.size() > 10) return ""; //Skip archives with more than 10 files
			
			for (int u = 0; u < zipFileList.size(); u++) {
				LoggingFW.log(Level.DEBUG_INT, this, "Attach: "+ (String)zipFileList.get(u)); //$NON-NLS-1$
				if (
						((String)zipFileList.get(u)).toLowerCase().endsWith(".htm") //$NON-NLS-1$
						||
						((String)zipFileList.get(u)).toLowerCase().endsWith(".html") //$NON-NLS-1$
					) {
					// A new stream over the whole attachment is opened for each entry, because
					// extractZipFile reads the archive to find the named entry.
					ByteArrayInputStream bais = new ByteArrayInputStream(eAttachment.getBytes());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Zipper.extractZipFile(bais, baos, (String)zipFileList.get(u));
					//Separate the extracted files with a space.
					buf.append(baos.toString()).append(" "); //$NON-NLS-1$
				}
			}
			return buf.toString();
		}
		catch (VelroniaException eic) {
			// Any VelroniaException returns ""; only codes other than 200 are logged.
			if (eic.getErrorCode() != 200) {  //Error code 200 is not logged.
				LoggingFW.log(Level.ERROR_INT, this, eic.getMessage(), eic);
			}
		}
		return "";
	} 

	@Override
	public void finalize() {
		// getSubject returns "" when parsing failed, so this logging works for any instance.
		LoggingFW.log(Level.DEBUG_INT, this, "Cleaning up formatted email: " + getSubject());
	}

	public String getAllAnchorTags() {
        if (this.allAnchorTags != null) {
            return this.allAnchorTags;
        }
        // The pattern ends at the first '>' after "<a ", giving opening anchor tags only.
        this.allAnchorTags = getAllTags("<a [\\s\\S]*?>"); //$NON-NLS-1$
        return this.allAnchorTags;
    }

    public List getAllAnchorTagsAsArray() {
        // Searches the tag-only text from getHtmlTags; the result is not cached.
        return getAllTagsAsArray("<a [\\s\\S]*?>", true); //$NON-NLS-1$
    }

    public List getAllAnchorTagsComplete() {
        // Searches the full HTML body, because the tag-only text has no link text between "<a …>"
        // and "</a>".
        return getAllTagsAsArray("<a [\\s\\S]*?</a>", false); //$NON-NLS-1$
    }

    public String getAllAnchorTagsMinusParams() {
        // The match stops at the first '>' or '?'. For example, `<a href="x.php?id=5">` yields `<a
        // href="x.php?`, which drops the query parameters.
        return getAllTags("<a [\\s\\S]*?[>?]");  //$NON-NLS-1$
    }

	public Enumeration getAllHeaderLines() {
		Enumeration rv = null;
		try {
			// Returns null after logging if the headers cannot be read.
			rv = mimeMessage.getAllHeaderLines();
		}
		catch (MessagingException me) {
			LoggingFW.log(Level.ERROR_INT, this, me.getMessage(), me);
		}		
		return rv;
	}

	public String getAllImageTags() {
        if (this.allImageTags != null)
            return this.allImageTags;
        this.allImageTags = getAllTags("<img [\\s\\S]*?>"); //$NON-NLS-1$
        return this.allImageTags;
    }

	public String[] getAllRecipients() {
		// An explicit recipients list, from the constructor or X-SMRecipient, takes precedence
		// over the address headers.
		if (recipients != null && recipients.size() > 0) return (String[])recipients.toArray(new String[1]);
		Address[] addresses = null;
		try {
			// Header recipients come from the To, Cc and Bcc headers as parsed by JavaMail; null
			// means none were present.
			addresses = mimeMessage.getAllRecipients();
		}
		catch (MessagingException mexc) {
			LoggingFW.log(Level.WARN_INT, this, mexc.getMessage());
			return null;
		}
		
		if (addresses == null) {
			return null;
		}
		
		String[] emailIDs = new String[addresses.length];
		for (int u = 0; u < addresses.length; u++) {
			try {
				// A non-InternetAddress entry is logged, and its slot in the array stays null.
				emailIDs[u] = ((InternetAddress)addresses[u]).getAddress();
			}
			catch (ClassCastException cce) {
				LoggingFW.log(Level.WARN_INT, this, "Class of reciepient is NOT InternetAddress. It is "+addresses[u].getClass().getName()+", value = "+addresses[u].toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Exception e) {
    			LoggingFW.log(Level.WARN_INT, this, e.getMessage(), e);
			}
		}
		return emailIDs;
	}

	public String getAllTags(String matchPattern) {
		List tagsAsArray = getAllTagsAsArray(matchPattern);
		if (tagsAsArray == null || tagsAsArray.size() == 0) return ""; //$NON-NLS-1$
		StringBuffer bfr = new StringBuffer(1024);
		for (int u = 0; u < tagsAsArray.size(); u++) {
			// Each tag is followed by LINE_SEP, including the last one.
			bfr.append((String)tagsAsArray.get(u)).append(TGlob.LINE_SEP);
		}
		return bfr.toString();
	}

    public List getAllTagsAsArray(String matchPattern) {
        return getAllTagsAsArray(matchPattern, true);
    }

    public List getAllTagsAsArray(String matchPattern, boolean stringInLowerCase) {
		List retVal = new ArrayList(10);
		// Non-HTML messages give an empty list, so every tag getter returns empty or "" for them.
		if (isBodyInHtml() == false) return retVal;
		List matches = new ArrayList(20);

        // Search either the extracted tags or the complete HTML body.
        String bodyText = (stringInLowerCase)?(getHtmlTags()):(mailBodyInHtml);
		int count = PatternUtil.findMatches(bodyText, matchPattern, matches);
		if (count == 0) return retVal;
		// The loop uses the count returned by findMatches; entries whose matched string throws a
		// NullPointerException are skipped.
		for (int u = 0; u < count; u++) {
			RegexMatch match = (RegexMatch)matches.get(u);
			try {
				retVal.add(match.getMatchedString());
			}
			catch (NullPointerException npe) {
				//Okay to ignore.
			}
		}
		return retVal;
	}

	public List getAttachments() {
		return attachments;
	}
	
	public String getBayesianBody() {
		// Returns "" when construction stopped before mainBody was set.
		if (mainBody == null)  return "";		 //$NON-NLS-1$
		
		LoggingFW.perf(1, this, "Bayesian Body");  //$NON-NLS-1$
		StringBuffer strbBody = new StringBuffer(mainBody.length());
	
		// Subject and From lead the text, followed by a blank line.
		strbBody.append(getSubject()).append(TGlob.LINE_SEP);
		strbBody.append(getFrom()).append(TGlob.LINE_SEP);

		strbBody.append(TGlob.LINE_SEP);
		
		if (isBodyInHtml() == true) {
			// HTML messages add anchor tags without query parameters, image tags and the
			// tag-stripped body instead of mainBody.
			strbBody.append(TGlob.LINE_SEP).append(getAllAnchorTagsMinusParams()).append(TGlob.LINE_SEP).append(getAllImageTags());
			strbBody.append(TGlob.LINE_SEP).append(getTrimmedBody());
		}
		else {
			strbBody.append(mainBody);
		}			

		LoggingFW.perf(0, this, "Bayesian Body"); //$NON-NLS-1$
		return strbBody.toString();
	}
	
	public String getContentType() {
		try {
			return mimeMessage.getContentType();
		}
		catch (MessagingException mexc) {
			//Okay to ignore
			return ""; //$NON-NLS-1$
		}
	}
	
	public List getExternalUrls() {
		// Computed once; with a null mainBody, an empty list is cached and returned afterwards.
		if (externalUrls != null)  return externalUrls; 

		externalUrls = new ArrayList(30);
		if (this.mainBody != null) {
			String pattern = "http://[^'" + '"' + " \\n\\t]*"; //$NON-NLS-1$ //$NON-NLS-2$
			List URLs = new ArrayList(30);
			PatternUtil.findMatches(this.mainBody, pattern, URLs);
			for (int u = 0; u < URLs.size(); u++) {
				RegexMatch match = (RegexMatch)URLs.get(u);
				externalUrls.add(match.getMatchedString());
			}
		}
		return externalUrls;
	}

	public String getFirstHeader(String headerName) {
		try {
			String[] values = mimeMessage.getHeader(headerName);
			if (values != null && values.length > 0) {
				// Only the first occurrence of the header is returned; "" when absent or
				// unreadable.
				return values[0] == null ? "" : values[0]; //$NON-NLS-1$
			}
		}
		catch (MessagingException mexc) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to retreive Mime Header "+headerName+". Message is "+mexc.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}		
		return "";
	}

	public String getFrom() {
		try {
			String from;
			if (mimeMessage == null)  return "";  //$NON-NLS-1$
			// Several From headers are joined with ':'. A missing header gives null here and ""
			// from this method.
			if ((from = mimeMessage.getHeader("From", ":")) != null) {  //$NON-NLS-1$ //$NON-NLS-2$
				return from;
			}
		} catch (MessagingException mexc) {
			//ignore
		}
		return ""; //$NON-NLS-1$
	}

	public String getFromEmail() {
		String from = getFrom();
		if (from.length() == 0)  return "";
		
		InternetAddress ia = null;
		try {
			// InternetAddress parses the header strictly; a value it rejects, such as joined
			// multiple From headers, yields "".
			ia = new InternetAddress(from);
			return ia.getAddress();
		}
		catch (AddressException ae) {
			LoggingFW.log(Level.DEBUG_INT, this, from + " is an invalid Sender name");
		}
		return "";
	}

	public String getFromName() {
		String from = getFrom();
		if (from.length() == 0)  return "";
		
		InternetAddress ia = null;
		try {
			ia = new InternetAddress(from);
			// getPersonal returns null when the address has no display name, so this can return
			// null as well as "".
			return ia.getPersonal();
		}
		catch (AddressException ae) {
			LoggingFW.log(Level.DEBUG_INT, this, from + " is an invalid Sender name"); //$NON-NLS-1$
		}
		return "";
	}

	public String getHeader(String theHeader, String acrossLineSeparator) {
		try {
			if (mimeMessage == null) {
				LoggingFW.log(Level.WARN_INT, this, "Mime message is NULL for the given email. Cannot get the header.");
				return "";
			}
			else {
				// Multiple occurrences are joined with acrossLineSeparator; a missing header
				// returns null from JavaMail.
				return mimeMessage.getHeader(theHeader, acrossLineSeparator);
			}
		} catch (MessagingException mexc) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to retreive Mime Header "+theHeader+". Message is "+mexc.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return "";
	}

	public String getHelloCommand() {
		return helloCommand;
	}
	
	public List getHiddenAnchors() {
		if (hiddenAnchors == null) {
			// Scans mainBody, not the HTML body, and caches the list.
			hiddenAnchors = extractHiddenAnchors(mainBody);
		}
		return hiddenAnchors;
	}

	public HashMap getHtmlTagMap() {
		// The map is filled only as a side effect of the first getHtmlTags call; for non-HTML
		// messages it stays empty.
		getHtmlTags();  //Force build of the hashmap
		return htmlTagMap;
	}

	public String getHtmlTags() {
		if (bodyInHtml == false)  return "";
		// The cache prevents getHtmlTagsArray from running twice, which would double every count
		// in htmlTagMap.
		if (htmlTags != null)   return htmlTags;
		getHtmlTagsArray();
		return htmlTags;
	}

	public void getHtmlTagsArray() {
		// mailBodyInHtml must not be null; getHtmlTags calls this only when bodyInHtml is true.
		char[] chars = mailBodyInHtml.toCharArray();
		StringBuffer strbTag = new StringBuffer(64);
		StringBuffer strbHtml = new StringBuffer(chars.length);

		boolean withinTag = false;
		char c = (char)0;
		for (int u = 0; u < chars.length; u++) {
			c = chars[u];
			switch (c) {
				case '<' :
					withinTag = true;
					strbHtml.append(c);
					strbTag.append(c);
					continue;

				// Map keys are the exact tag text, including attributes and case. For example,
				// "<b>x</b><b>" gives htmlTags "<b></b><b>" and the map {"<b>"=2, "</b>"=1}. A
				// stray '>' outside a tag is also kept and counted.
				case '>' : // Out of html tag
					withinTag = false;
					strbHtml.append(c);
					strbTag.append(c);

					//Count each tag in the hashmap
					String tag = strbTag.toString();
					Integer iCount = (Integer)htmlTagMap.get(tag);
					if (iCount == null) {
						htmlTagMap.put(tag, new Integer(1));
					}
					else {
						htmlTagMap.put(tag, new Integer(iCount.intValue() + 1));
					}
					strbTag.setLength(0);
					continue;

				default :
					// Text outside tags is dropped, so htmlTags holds only the tags.
					if (withinTag == true) {
						strbTag.append(c);
						strbHtml.append(c);
					}
			}
		}
		htmlTags = strbHtml.toString();
	}

	public List getInnerMostTags(String mailBodyInHtml, String tagID) {
		// Uses the parameter, not the field of the same name; all matching is done on lower-cased
		// text, and the returned strings are lower case.
		String lowerHtml = mailBodyInHtml.toLowerCase();
		tagID = tagID.toLowerCase();
		int openPos = 0;
		int closePos = 0;
		int searchFrom = 0;
		int numberOfEntries = 0;
		// At most 1024 open or close positions are recorded; the rest of the text is ignored.
		int posArray[] = new int[1024];
		
		for (int u = 0; u < 1024; u++) {
			openPos = lowerHtml.indexOf("<" + tagID, searchFrom); //$NON-NLS-1$
			closePos = lowerHtml.indexOf("</" + tagID, searchFrom); //$NON-NLS-1$
			
			if (openPos == -1 && closePos == -1)  break;
			
			// Whichever of the next opening or closing occurrence comes first is recorded, so
			// posArray lists them in text order.
			if (openPos != -1 && (openPos < closePos || closePos == -1)) {
				posArray[numberOfEntries++] = openPos;
				searchFrom = openPos + tagID.length();
			}
			else {
				// Closing positions are stored as -(position + 1) so the pairing loop below can
				// tell them apart from opening positions.
				posArray[numberOfEntries++] = -closePos - 1; //To differentiate from opening tag.
				searchFrom = closePos + tagID.length() + 1;
			}
		}
		List tags = new ArrayList((numberOfEntries + 1) / 2);

		// An opening entry directly followed by a closing one is an innermost pair. For
		// "<div><div>x</div></div>", the entries are [0, 5, -12, -18], and only 5 and -12 pair,
		// giving "<div>x</div>".
		for (int u = 1; u < numberOfEntries; u++) {
			if (posArray[u] < 0 && posArray[u-1] >= 0) {
				// The substring stops before "</", so the closing tag is rebuilt from tagID.
				tags.add(lowerHtml.substring(posArray[u-1], -posArray[u] - 1) + "</" + tagID + ">");
			}
		}
		return tags;
	}
	
	public String getMailBodyInHtml() {
		return mailBodyInHtml;
	}
	
	/**
	 * Gets the main body of the message as a String.
	 * @return
	 */
	public String getMainBody() {
		return mainBody;
	}

	
	public MimeMessage getMimeMessage() {
		return mimeMessage;
	}
	
	public List getMultipartSections() {
		return multipartSections;
	}
	
	public byte[] getOriginalRawMessage() {
		return originalRawMessage;
	}

	public double getPercentageOfDuplicateLinks(List anchorTags, int minimumLinks, int minimumReferencedPercent, boolean ignoreNonImageTags, boolean ignoreMailToTags) {
		// Returns 0 for no tags, and -1 when fewer tags than minimumLinks are given or counted.
		if (anchorTags.size() == 0)  return 0;
		if (anchorTags.size() < minimumLinks)  return -1;

		HashMap map = new HashMap(31);
		HtmlTagParser parser = new HtmlTagParser();
		int totalTags = 0;
		
		for (int u = 0; u < anchorTags.size(); u++) {
			String tag = (String)anchorTags.get(u);
			
			// ignoreNonImageTags keeps only tags containing "<img ", so complete anchor tags are
			// expected here.
			if (ignoreNonImageTags && tag.toLowerCase().indexOf("<img ") == -1)  continue;
			if (ignoreMailToTags && tag.toLowerCase().indexOf("mailto:") > 0)  continue;
			
			try {
				List attribs = parser.getTagAttribute(tag, "a", "href");
				if (attribs != null && attribs.size() > 0) {
					String aHref = ((String)attribs.get(0)).toLowerCase().trim();
					if (aHref.length() == 0)  continue;
					totalTags++; //Only count where we find the tag.
					
					boolean matchFound = false;

					Set set = map.keySet();
					// Each href joins the first existing key that TGlob.isPercentMatch accepts at
					// 85; otherwise it starts a new group with count 1.
					for (Iterator it = set.iterator(); it.hasNext();) {
						String link = (String)it.next();
						if (TGlob.isPercentMatch(link, aHref, 85)) {
							Integer iCount = (Integer)map.get(link);
							map.put(link, new Integer(iCount.intValue() + 1));
							matchFound = true;
							break;
						}
					}

					if (matchFound == false)  map.put(aHref, new Integer(1));
				}
			}
			catch (VelroniaException se) {
				//Ignore it
			}
		}

		if (map.size() == 0)  return -1;
		if (totalTags < minimumLinks)  return -1;
		// map.size() is the number of distinct link groups and is compared directly to
		// minimumReferencedPercent; exceeding it returns -2.
		if (map.size() > minimumReferencedPercent)  return -2;
		int maxReference = 0; 

		for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
				String link = (String)it.next();
				int count = ((Integer)map.get(link)).intValue();
				if (maxReference < count)  maxReference = count;
		}
		// Integer percentage of the largest group. For example, 10 counted hrefs with 7 in one
		// group give 700 / 10 = 70.
		return (maxReference * 100) / totalTags;
	}

	/**
	 * Returns the message body in the part of choice in String format. A 
	 * "text/plain" message returns the main body and a "text/html" message returns 
	 * the HTML body. For other messages the matching multipart section is returned.
	 * @param preferHtml If true the text/html section is returned, otherwise the text/plain section.
	 * @return
	 */
	public String getPreferredPart(boolean preferHtml) {
		String header = getContentType();
		// Checks the top-level content type; multipart types fall through to the section scan.
		if (header.toLowerCase().indexOf("text/plain") >= 0) {
			return mainBody; 
		}
		else if (header.toLowerCase().indexOf("text/html") >= 0) {
			return mailBodyInHtml;
		}
		else {
			if (getMultipartSections().size() == 0) {
				return mainBody;
			}
			
			String plainText = null;
			String htmlText = null;
			// Later sections overwrite earlier ones until both a plain and an HTML section are
			// found; a missing kind returns null.
			for (int u = 0; u < getMultipartSections().size(); u++) {
				MailPart part = (MailPart)getMultipartSections().get(u);
				if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("text/plain")) {
					plainText = part.getContent();
				}
				if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("text/html")) {
					htmlText = part.getContent();
				}
				if (plainText != null && htmlText != null) {
					break;
				}
			}
			if (preferHtml) {
				return htmlText;
			}
			else {
				return plainText;
			}
		}
	}
	
	/**
	 * Adds the disclaimer and returns the raw bytes. Null is returned if there is 
	 * an exception reading the rawMessage.
	 * @param disclaimerText
	 * @return
	 */
	public byte[] getRawMessageWithDisclaimer(String disclaimerText) {
		byte[] outMsg = null;
		// null from addDisclaimer, or a write failure, makes this return null.
		MimeMessage disclaimerMessage = addDisclaimer(disclaimerText);
		if (disclaimerMessage != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				disclaimerMessage.writeTo(baos);
			} catch (IOException ioe) {
				return null;
			} catch (MessagingException me) {
				return null;
			}
			outMsg = baos.toByteArray();
		}
		return outMsg;
	}

	/**
	 * Adds the disclaimer and returns the raw message as a String. Empty string is 
	 * returned if there is an exception reading the rawMessage.
	 * @param disclaimerText
	 * @return
	 */
	public String getRawMessageWithDisclaimerAsString(String disclaimerText) {
		String outMsg = "";
		MimeMessage disclaimerMessage = addDisclaimer(disclaimerText);
		if (disclaimerMessage != null) {
			// A null string from VelroniaMail becomes "".
			outMsg = VelroniaMail.getRfc822String(disclaimerMessage);
			if (outMsg == null) {
				outMsg = "";
			}
		}
		return outMsg;
	}
	
	
	public String getRawSubject() {
		// Returns the header text, with several Subject headers joined by a space; getSubject
		// instead returns JavaMail's decoded subject.
		return getHeader("Subject", " ");
	}

	public String getSenderHeader() {
		return getHeader("Sender", ",");
	}

	public String getSendersIP() {
		return sendersIP;
	}
	
	public Date getSentDate() {
		try {
			// JavaMail returns null when the Date header is absent or cannot be parsed.
			return mimeMessage.getSentDate();
		}
		catch (MessagingException mexc) {
			//ignore
		}
		return null;
	}

	public String getSmtpMailFrom() {
		return smtpMailFrom;
	}
	
	public String getSubject() {
		try {
			String subject;
			if (mimeMessage == null) {
				return "";  //$NON-NLS-1$
			}
			// JavaMail decodes encoded words, so the text may contain non-ASCII characters.
			subject = mimeMessage.getSubject(); //May contain special characters
			if (subject != null) {
				return subject;
			}
		}
		catch (MessagingException mexc) {
			//ignore
		}		
		return "";
	}

	public String getTrimmedBody() {
		// For non-HTML messages, mainBody is returned directly and nothing is cached.
		if (bodyInHtml == false) {
			if (mainBody == null)  return ""; //$NON-NLS-1$
			return mainBody;
		}
		if (trimmedBody != null) {
			return trimmedBody;
		}
		// Tags are stripped from mainBody, which already includes the HTML parts' text.
		trimmedBody = removeHtmlTags(mainBody);
		return trimmedBody;
	}

	public boolean isBase64Encoded() {
		return base64Encoded;
	}

	public boolean isBodyInHtml() {
		return bodyInHtml;
	}
	
	public boolean isInvalidIpFound() {
		return invalidIpFound;
	}

	public boolean isMessageRFC822Compliant() {
		return messageRfc822Compliant;
	}

	public boolean isNDR() {
		// An empty envelope sender, as in "MAIL FROM:<>", is treated as a delivery status
		// notification.
		if (getSmtpMailFrom() == null || getSmtpMailFrom().trim().length() == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isUUEncoded() {
		return uuEncoded;
	}

	public String parseIP(String headerValue) {
		String parsedIP = parseIPFromHeader(headerValue);

		try {
			// The IP is kept only when DNSLookup.reverseIP returns a string of the same length.
			// Otherwise invalidIpFound is set and "" is returned.
			if (DNSLookup.reverseIP(parsedIP).length() == parsedIP.length()) {
				return parsedIP;
			}
			invalidIpFound = true;
			LoggingFW.log(Level.DEBUG_INT, this, "Length of reverse IP is not same. Original = "+parsedIP);
			return ""; //Do not return anything.
		}
		catch (InvalidInputException iie) {
			// Input rejected by DNSLookup gives "" without setting invalidIpFound.
			return ""; //Don't return anything.
		}
	}

	private void parseRecipientHeader() {
		String val = getHeader("X-SMRecipient", ",");
		// The header is read before the recipients check, so a missing header leaves recipients
		// untouched.
		if (val == null || val.trim().length() == 0)  return;
		if (recipients != null && recipients.size() > 0)  return;
		
		recipients = new ArrayList(5);
		TokenHolder th = new TokenHolder(val, ",");
		
		for (int u = 0; u < th.getTokenCount(); u++) {
			String token = th.getTokenAt(u);
			// Empty tokens, such as those from "a@x,,b@y", are skipped.
			if (token != null && token.length() > 0) {
				recipients.add(th.getTokenAt(u));
			}
		}
	}
	
	/**
	 * Returns the IPs parsed from the "Received" headers. An empty list is 
	 * returned if there are no such headers.
	 * @return
	 */
	public List relayServerIP() {
		List retVal = new ArrayList(5);
		
		String[] headers;
		try {
			// One entry per Received header that yields a usable IP, in header order; a null
			// mimeMessage is not handled here.
			headers = mimeMessage.getHeader("Received"); //$NON-NLS-1$
		} catch (MessagingException me) {
			return retVal;
		}
		
		if (headers == null) {
			return retVal;
		}
		for (int u = 0; u < headers.length; u++) {
			String parsedIP = parseIP(headers[u]);
			if (parsedIP.length() > 0) {
				retVal.add(parsedIP);
			}
		}
		return retVal;
	}
	
	public List relayServerIPCleaned() {
		List retVal = new ArrayList(5);
		List actual = relayServerIP();
		for (int u = 0; u < actual.size(); u++) {
			String ip = (String)actual.get(u);
			// Drops loopback and private-range prefixes. The regex covers 172.16 through 172.31.
			if (ip.startsWith("127.") == true)  continue; //$NON-NLS-1$
			if (ip.startsWith("10.") == true)  continue; //$NON-NLS-1$
			if (ip.startsWith("192.168.1") == true)  continue; //$NON-NLS-1$
			if (ip.startsWith("192.168.0.") == true)  continue; //$NON-NLS-1$
			if (ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") == true)  continue; //$NON-NLS-1$
			retVal.add(ip);
		}
		return retVal;
	}
	
	/**
	 * Removes everything between '<' and '>' from the given text.
	 */
	public String removeHtmlTags(String messageBody) {
		if (messageBody == null) {
			return ""; //$NON-NLS-1$
		}
		
		int length = messageBody.length();
		StringBuffer tStrb = new StringBuffer(length);
		// The eight appended spaces reach the output unless the text ends inside an unclosed tag.
		// For example, "a<b>c" becomes "ac" followed by eight spaces.
		char[] chars = new StringBuilder(messageBody).append("        ").toString().toCharArray(); //$NON-NLS-1$

		boolean tag = false;
		char c = (char)0;
		for (int u = 0; u < chars.length; u++) {
			c = chars[u];
			// Everything from '<' through the next '>' is dropped, and an unclosed '<' drops the
			// rest of the text.
			switch (c) {
				case '<' : // START of HTML tag
					tag = true;
					break;

				case '>' : //END of HTML tag
					tag = false;
					break;

				default :  //Anything else
					if (!tag) {
						tStrb.append(c);
					}
					break;
			}
		}

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(Level.DEBUG_INT, this, tStrb.toString());
			LoggingFW.log(Level.DEBUG_INT, this, "-------------------------------------------------"); //$NON-NLS-1$
		}
		return tStrb.toString();
	}

	public void setHelloCommand(String helloCommand) {
		this.helloCommand = helloCommand;
	}
	
	/**
	 * Decodes the given body of UUEncoded content and returns the decoded 
	 * text
	 */
	private String decodeUuencodedBody(String text) {
		// null or empty input is returned unchanged.
		if (text == null || text.length() == 0) return text;

		InputStream is = new ByteArrayInputStream(text.getBytes());
		StringBuffer buffer = new StringBuffer(1024);
		try {
			InputStream dis = MimeUtility.decode(is, "uuencode"); //$NON-NLS-1$
			String line;
			// Decoded bytes are read as text with the platform default charset, one LINE_SEP per
			// line.
			InputStreamReader reader = new InputStreamReader(dis);
			BufferedReader bReader = new BufferedReader(reader);
			while ( (line = bReader.readLine()) != null ) {
				buffer.append(line).append(TGlob.LINE_SEP);
			}
			// When nothing was decoded, the original text is kept and uuEncoded stays false.
			if (buffer.length() == 0)  return text;
			uuEncoded = true;
			return buffer.toString();
		}
		catch (MessagingException me) {
			//Okay to ignore
			LoggingFW.log(Level.WARN_INT, this, me.getMessage());
		}
		catch (IOException ioe) {
			//Okay to ignore
			LoggingFW.log(Level.WARN_INT, this, ioe.getMessage());
		}
		return text;
	}

}
