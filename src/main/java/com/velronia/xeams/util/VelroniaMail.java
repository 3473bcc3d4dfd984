package com.velronia.xeams.util;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.MailPart;
import com.velronia.commons.net.mail.MessageSenderListener;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This class will use JavaMailWrapper methods to do connect, read, navigate etc
 * related etc with the mail server(s).
 */
public class VelroniaMail extends JavaMailWrapper {

	/**
	 * This is the prefix of the POP3 index file path. The file name is appended with no separator,
	 * so the value must end with one.
	 */
	private String configDirectory;

	/** The IMAP folder that already has the message changed listener registered. */
	private IMAPFolder listenedImapFolder;

	/** Just a test of the message */
	public static void main1(String argv[]) {
		VelroniaMail test = new VelroniaMail("192.168.1.70", "", "", false);
		test.setEmail("sender@mail.example");
		test.setActualName("Sample Sender");
		try {
			long startTime = System.currentTimeMillis();
			if (test.sendMessage("recipient@mail.example", "", "", "Test for Carrier", "Hello, how are you"))
				System.out.println("Mail sent successfully");
			System.out.println("Email sent in: " + (System.currentTimeMillis() - startTime) + " ms");
		} catch (VelroniaException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set the following variables to run this test
	 * <ul>
	 * <li>Protocol
	 * <li>UID
	 * <li>PWD
	 * <li>Host
	 * <li>SmtpHost
	 * <li>UserName
	 * <li>UserEmail
	 * </ul>
	 */
	public static void main(String args[]) {
		String protocol = System.getProperty("Protocol");
		if (protocol == null) {
			protocol = "imap";
		}
		String uid = System.getProperty("UID", "asdfasdf");
		String pwd = System.getProperty("PWD", "asdfasdf");
		String host = System.getProperty("Host", "mail.server.example");
		String smtpHost = System.getProperty("SmtpHost", "mail.server.example");
		String userName = System.getProperty("UserName", "Sample User");
		String userEmail = System.getProperty("UserEmail", "user@mail.example");

		// The id and password are URL-encoded, so an id such as user@domain stays in the user part
		String urlToConnect = protocol + "://" + URLEncoder.encode(uid, StandardCharsets.UTF_8) + ":"
				+ URLEncoder.encode(pwd, StandardCharsets.UTF_8) + "@" + host;
		System.out.println("Will connect to   - " + urlToConnect);
		System.out.println("SMTP Host         - " + smtpHost);
		System.out.println("User Name         - " + userName);
		System.out.println("User Email        - " + userEmail);

		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.util.VelroniaMail", "Connecting...");
		VelroniaMail smail = new VelroniaMail(urlToConnect, smtpHost, userName, userEmail, "c:\\temp\\", "SpamKey", false);

		try {
			smail.connect();
		} catch (VelroniaException e1) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.VelroniaMail", e1.getMessage());
			return;
		}
		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.util.VelroniaMail", "Fetching...");
		// Zero means no limit on new POP3 messages.
		int totalMessages = smail.fetchNewEmails(0);
		// This persists the IMAP last UID taken by fetchNewEmails.
		IdHolderForIMAP.getInstance().saveIds();

		System.out.println("Total messages: " + totalMessages);
		System.out.println("-------------------------------------------");
		try {
			for (int i = 0; i < totalMessages; i++) {
				System.out.println(smail.getMessageFrom(i) + ", " + smail.getMessageDate(i) + " - " + smail.getMessageSubject(i) + " - "
						+ smail.getMessageRecipientCC(i));

				String sourceCode = smail.getRawEmail(i);
				System.out.println("RAW = " + sourceCode);

				Vector partsVector = new Vector(20, 20);
				Message msg = smail.getMessage(i);
				JavaMailWrapper.getContents(msg, partsVector);
				for (int j = 0; j < partsVector.size(); j++) {
					MailPart mp = (MailPart) partsVector.elementAt(j);
					if (mp.getPartType() == 0) {
						System.out.println("Message:");
						System.out.println("========");
						System.out.println(mp.getContent());
					} else {
						System.out.println("Attached file name: " + mp.getContent());
					}
				}

				String reply = TGlob.prompt("Would you like to reply?", "n");
				if (reply.equalsIgnoreCase("y")) {
					String tokens[] = smail.prepareReply(i, true);
					for (int j = 0; j < tokens.length; j++) {
						System.out.println(tokens[j]);
					}
				}

				reply = TGlob.prompt("Would you like to delete?", "n");
				if (reply.equalsIgnoreCase("y")) {
					try {
						smail.deleteMsg(i, false);
					} catch (VelroniaException e2) {
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.util.VelroniaMail", e2.getMessage());
					}
				}

			}

			String reply = TGlob.prompt("Do you want to send a message", "n");
			if (reply.equalsIgnoreCase("y")) {
				smail.sendMessage(TGlob.prompt("Email address", "yourname@yourcompany.com"), "", "", TGlob.prompt("Subject: ", "This is a test"),
						TGlob.prompt("Body: ", "This is a test"));

			}

			smail.close();

			TGlob.prompt("Press the ENTER key", "");
		} catch (VelroniaException ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Same as calling the following:
	 * <p>
	 * <code>VelroniaMail sm = new VelroniaMail("", null, null, false);</code>
	 */
	public VelroniaMail() {
		this("", null, null, false);
	}

	/**
	 * Same as super
	 */
	public VelroniaMail(String urlWithPassword, String smtpHost, String userActualName, boolean logTransaction) {
		super(urlWithPassword, smtpHost, userActualName, logTransaction);
		// Every constructor sets configDirectory, which the index file methods rely on.
		initConfigDirectory();
	}

	/**
	 * Same as super except that it sets up a few other variables
	 */
	public VelroniaMail(String urlWithPassword, String smtpHost, String userActualName, String emailAddr, String pTempStorage, String spamKey,
			String smtpUid, String smtpPwd, String smtpAuthMech, boolean logTransaction) {
		super(urlWithPassword, smtpHost, userActualName, emailAddr, pTempStorage, spamKey, smtpUid, smtpPwd, smtpAuthMech, logTransaction);
		initConfigDirectory();
	}

	/*
	 * Same as the super
	 */
	public VelroniaMail(String incomingHost, String outgoingHost, String userName, String spamUser, String tempStorage, String spamKey, boolean logTransactions) {
		super(incomingHost, outgoingHost, userName, spamUser, tempStorage, spamKey, logTransactions);
		initConfigDirectory();
	}

	/**
	 * Same as sendMessage(..., asHtml, useMX, MessageSenderListener) without a listener. The
	 * message is built from body alone; altMultiPartMessage is not used. It is typed Object so
	 * that calls passing a null listener still pick the MessageSenderListener overload.
	 */
	public static MimeMessage sendMessage(String dnsServer, String body, String subject, String toAddresses, String ccAddresses, String bccAddresses,
			String actualName, String email, boolean asHtml, boolean useMX, Object altMultiPartMessage) throws VelroniaException {
		return sendMessage(dnsServer, body, subject, toAddresses, ccAddresses, bccAddresses, actualName, email, asHtml, useMX, (MessageSenderListener) null);
	}

	/**
	 * <Code>addDisclaimer</code> finds various portions of the message that can
	 * hold text and adds the footer in appropriate places.
	 * <p>
	 * 
	 * (Instead of just adding the footer at the end of the message
	 * content, we first locate the portions of the email message that can hold
	 * the text and then insert the footer text into these portions. )
	 * <p>
	 * Multipart messages other than multipart/alternative are not handled and
	 * <code>null</code> is returned for them.
	 */
	public static MimeMessage addDisclaimer(MimeMessage msg, String footer) {
		try {
			// The message starts empty instead of copying msg, so only the header lines copied
			// below carry over and the body is rebuilt from decoded content.
			MimeMessage result = new MimeMessage((Session) null);

			Object emailContentObj = msg.getContent();
			String contentType = msg.getContentType();

			// copy all the headers of the original message
			Enumeration en = msg.getAllHeaderLines();
			// Header lines are copied raw, including the original Content-Type. setContent and
			// saveChanges below then overwrite the content headers.
			while (en.hasMoreElements()) {
				String headerLine = ((String) en.nextElement()).toString();
				result.addHeaderLine(headerLine);
			}

			// Following blocks set the content accordingly
			if (emailContentObj instanceof Multipart) {
				// Only multipart/alternative is rebuilt. Mixed, related and any other multipart
				// give null, so callers must keep the original message.
				if (contentType.toLowerCase().indexOf("multipart/alternative") == -1) {
					return null;
				}
				// break the mime parts
				Multipart multiPart = (Multipart) emailContentObj;
				if (LoggingFW.isDebugEnabled("com.velronia.xeams.util.VelroniaMail")) {
					LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.util.VelroniaMail", "Total parts = " + multiPart.getCount());
				}

				// Each part is recreated from its decoded content, so part headers such as
				// transfer encoding or Content-ID are not carried over.
				MimeMultipart alternativeMP = new MimeMultipart("alternative");

				for (int i=0; i< multiPart.getCount(); i ++) {
					BodyPart mbp = multiPart.getBodyPart(i);
					Object partContent = mbp.getContent();
					String partContentType = mbp.getContentType().toLowerCase(); 							
					if (contentType.toLowerCase().indexOf("multipart/alternative") >= 0) {
						// The footer is appended to plain-text parts with no separator in between.
						if ((partContent instanceof String) && (partContentType.indexOf("text/plain") >= 0 )) {
							String finalTxt = ( (String) partContent ) + footer;
							
							// The declared charset is kept so non-ASCII footer text is encoded
							// like the body; without one, setText chooses its default.
							String charset =	getCharsetFromContentType(partContentType);
							MimeBodyPart mbp1 = new MimeBodyPart();
							if ( charset != null && charset.length() > 0) {
								mbp1.setText( finalTxt, charset);
							}else {
								mbp1.setText(finalTxt);
							}								
							alternativeMP.addBodyPart(mbp1);														
						} else if ((partContent instanceof String) && (partContentType.indexOf("text/html") >= 0 )) {
								// html message
								String finalTxt = appendFooter( (String) partContent, extractBoundary(footer));									
								MimeBodyPart mbp1 = new MimeBodyPart();
								mbp1.setContent(finalTxt, partContentType);
								alternativeMP.addBodyPart(mbp1);
						} else {
								// Any other alternative is copied unchanged under its own type.
								MimeBodyPart mbp1 = new MimeBodyPart();
								mbp1.setContent(partContent, partContentType);
								alternativeMP.addBodyPart(mbp1);
						}								
					}
				}
				result.setContent(alternativeMP);
			} else if (emailContentObj instanceof String){			
				String body = (String) emailContentObj;
				// With no content type the body is treated as plain text, and the footer follows a
				// blank line.
				if (contentType == null ) {
					result.setContent( new StringBuilder(body).append("\r\n\r\n").append(footer).toString(), contentType);					
					
				}else {
					if (contentType.toLowerCase().indexOf("text/plain") >= 0 ) {				
						// Plain mail
						result.setContent( new StringBuilder(body).append("\r\n\r\n").append(footer).toString(), contentType);
					}else{ 
						if (contentType.toLowerCase().indexOf("text/html") >= 0) {
							String finalTxt = appendFooter( body, extractBoundary(footer));
							if (finalTxt.length() > 0) {
								result.setContent(finalTxt, contentType);
							}
						} else {
							// Any other single-part type is wrapped with setMultipartContent, so
							// the footer ends up in its own HTML part.
							setMultipartContent(result, emailContentObj, contentType, footer);
						}						
					}
				}			
			} else {
				// Content that is neither a Multipart nor a String is left alone, and null tells
				// the caller that no disclaimer was added.
				return null;
			}
								
			// saveChanges updates Content-Type and related headers to match the new content.
			result.saveChanges();
			return result;
		} catch (MessagingException ex) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.VelroniaMail", ex.getMessage(), ex);
		} catch (java.io.IOException ex) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.VelroniaMail", ex.getMessage(), ex);
		} catch (java.lang.Exception ex1) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.VelroniaMail", ex1.getMessage(), ex1);
		}
		// Every failure is logged and returns null, the same as an unsupported structure.
		return null;
	}

	/**
	 * <Code>addDisclaimerOld</code> finds various portions of the message that can
	 * hold text and adds the footer in appropriate places.
	 * <p>
	 * 
	 * (Instead of just adding the footer at the end of the message
	 * content, we first locate the portions of the email message that can hold
	 * the text and then insert the footer text into these portions. )
	 */
	public static MimeMessage addDisclaimerOld(MimeMessage msg, String footer) {
		try {
			// Create a copy of the message
			MimeMessage result = new MimeMessage(msg);
			// load up the parts
			Object content = result.getContent();
			String contentType = result.getContentType();

			if (content instanceof Multipart) {
				// The whole original multipart becomes the first part of the new multipart, so its
				// structure is nested rather than edited.
				setMultipartContent(result, content, contentType, footer);
				result.saveChanges();
			} else if (content instanceof String) {
				if (contentType == null || contentType.toLowerCase().indexOf("text/plain") >= 0) {
					// Plain mail
					result.setContent( ( (String) content ) + "\r\n\r\n" + footer, result.getContentType());
				} else if (contentType.toLowerCase().indexOf("text/html") >= 0) {
					String finalTxt = appendFooter( (String) content, extractBoundary(footer));
					if (finalTxt.length() > 0) {
						result.setContent(finalTxt, result.getContentType());
					}
				} else {
					setMultipartContent(result, content, contentType, footer);
				}
				result.saveChanges();
			} else {
				return null;
			}
			return result;
		} catch (MessagingException ex) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.VelroniaMail", ex.getMessage(), ex);
		} catch (java.io.IOException ex) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.util.VelroniaMail", ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * This builds a multipart/mixed message (the MimeMultipart default). The original content is
	 * the first part under its own type, and the footer is a separate HTML part rather than being
	 * merged into the text.
	 */
	private static void setMultipartContent(MimeMessage msg, Object content, String contentType, String footer) throws MessagingException {
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setContent(content, contentType);
		mp.addBodyPart(mbp1);
		mbp1 = new MimeBodyPart();
		mbp1.setContent("<html><body> " + extractBoundary(footer) + "</body></html>", "text/html");
		mp.addBodyPart(mbp1);
		msg.setContent(mp);
	}

	/*
	 * This methods takes in the whole message. Finds the right place where the
	 * html needs to go through an iterative process. 1. Search for </body>
	 * 2. If not found, search for </html> 3. If not found, then append
	 */
	private static String appendFooter(String wholeMessage, String footer) {
		String finalTxt = "";
		// The footer is quoted so that $ and \ in it are taken literally.
		// The match on the tag is case-sensitive, so </BODY> is not found.
		finalTxt = wholeMessage.replaceFirst("</body>", Matcher.quoteReplacement("<p>" + footer + "</body>"));
		// If you got the same string back, meaning the substitution did not work
		if (finalTxt.length() == wholeMessage.length()) {
			finalTxt = wholeMessage.replaceFirst("</html>", Matcher.quoteReplacement("<p>" + footer + "</html>"));
			// If you got the same string back, meaning the substitution did not work
			if (finalTxt.length() == wholeMessage.length()) {
				// If neither tag is found, the footer goes after a line separator, outside any
				// HTML element.
				finalTxt = wholeMessage + TGlob.LINE_SEP + footer;
			}
		}
		return finalTxt;
	}

	/**
	 * <code>fetchNewEmails</code> looks at the selected folder and keeps only
	 * the messages that have not been fetched before. For POP3 the known UIDs
	 * are kept in an index file, for IMAP the last seen UID is remembered.
	 * 
	 * @param howManyMessagesToRetrieve maximum number of new POP3 messages to
	 *            keep; zero or negative means no limit
	 * @return number of new messages, 0 if no folder is selected or -1 on error
	 */
	public int fetchNewEmails(int howManyMessagesToRetrieve) {
		try {
			if (selectedFolder == null) {
				LoggingFW.log(Level.DEBUG_INT, this, "folder is null");
				return 0;
			}

			if (selectedFolder.getMode() == Folder.READ_ONLY) {
				LoggingFW.log(Level.DEBUG_INT, this, "Folder for " + email + " is READ_ONLY");
			} else if (selectedFolder.getMode() == Folder.READ_WRITE) {
				LoggingFW.log(Level.DEBUG_INT, this, "Folder for " + email + " is READ_WRITE");
			}

			// On an exception, messages keeps this full list; on success it is replaced below with
			// only the new messages.
			messages = selectedFolder.getMessages();
			
			LoggingFW.log(Level.DEBUG_INT, this, "Total messages " + messages.length);

			List newMessages = new ArrayList(100);

			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(UIDFolder.FetchProfileItem.UID);
			// UIDs for all messages are fetched in one request, instead of one round trip per
			// getUID call below.
			selectedFolder.fetch(selectedFolder.getMessages(), fetchProfile);

			int actuallyProcessed = 0; // you only want to prcess as many messages as asked
			if (selectedFolder instanceof com.sun.mail.pop3.POP3Folder) {
				// The known POP3 UIDs come from the profile's index file. An empty set, as on the
				// first run, makes every message new.
				HashSet originalSetOfUids = loadUids();
				// Only UIDs met in this pass are written, so UIDs of messages removed from the
				// server drop out of the index file.
				HashSet updatedUidsSet = new HashSet(500); // This one holds the UIDs that will be saved to disk

				POP3Folder pop3Folder = (POP3Folder) selectedFolder;

				for (int i = 0; i < messages.length; i++) {
					String uid = pop3Folder.getUID(messages[i]);
					if (uid != null) {
						if (!originalSetOfUids.contains(uid)) {
							// The limit counts only new messages. Once it is reached the loop
							// stops, and every message after that point, known or not, is left out
							// of the saved index. Example: with a limit of 2 and 5 new messages, 2
							// are kept and the other 3 count as new on the next call.
							if (actuallyProcessed < howManyMessagesToRetrieve || howManyMessagesToRetrieve <= 0) {
								actuallyProcessed++;
								newMessages.add(messages[i]);
							} else {
								break;
							}
						}
						updatedUidsSet.add(uid);
					} else {
						// UID is not found, just add it to the list
						newMessages.add(messages[i]);
					}
				}
				// The index file is rewritten completely on every call, even when nothing is new.
				saveUids(updatedUidsSet);
			} else if (selectedFolder instanceof com.sun.mail.imap.IMAPFolder){
				// IMAP protocol
				IMAPFolder imapFolder = (IMAPFolder) selectedFolder;
				// A listener is added once per folder. It clears SEEN again whenever a flag
				// change sets it, so messages handled here stay unread on the server.
				if (listenedImapFolder != imapFolder) {
					imapFolder.addMessageChangedListener(new VelroniaMailMessageChangeEvent());
					listenedImapFolder = imapFolder;
				}

				// IMAP keeps only the highest UID taken so far for each email address. UIDs grow
				// for newly arrived mail in a folder, so any UID above this value counts as new.
				long lastRead = IdHolderForIMAP.getInstance().getLastId(email);
				long incomingMsgLastId = lastRead;
				for (int i = 0; i < messages.length; i++) {
					long uid = imapFolder.getUID(messages[i]);
					if (uid > lastRead) {
						// the limit is not applied to IMAP, this condition is always true
						if ( !(howManyMessagesToRetrieve > 0) || (howManyMessagesToRetrieve > 0) ) {
							newMessages.add(messages[i]);
							// Messages arrive in sequence order, so the last UID assigned here is
							// the highest new one.
							incomingMsgLastId = uid;
						} else {
							break;
						}
					}
				}
				// This only updates the value in memory. saveIds has to be called to persist it,
				// as main does; otherwise the next run returns the same messages again.
				IdHolderForIMAP.getInstance().putLastId(email, incomingMsgLastId);
			}
			// A typed empty array makes toArray return Message[].
			messages = new Message[0];
			messages = (Message[]) newMessages.toArray(messages);
		} catch (MessagingException ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
			errMsg = ex.getMessage();
			// -1 means an error with the text in errMsg, while 0 means no folder was selected.
			return -1;
		}
		return messages.length;
	}

	/*
	 * This method takes in the footers and wraps it into html, so it could be
	 * used in the mime multi-part
	 */
	private static String extractBoundary(String footer) {
		return "<pre>" + footer + "</pre>";
	}

	/** Return the uids in a hash table. Empty hashtable is returned if file was not found */
	private HashSet loadUids() {
		HashSet uids = new HashSet(500);
		// The file name is the profile name plus ".idx", appended directly to configDirectory,
		// with one UID per line.
		File pop3LastId = new File(configDirectory + profileName + ".idx");
		// A missing file gives an empty set, which makes every message count as new.
		try (LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(pop3LastId)))) {
			// reading stops at an IOException and the UIDs read so far are returned
			while (true) {
				try {
					String uid;
					while ( (uid = reader.readLine()) != null) {
						uids.add(uid);
					}
					return uids;
				} catch (IOException ex) {
					LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
					return uids;
				}
			}
		} catch (FileNotFoundException ex) {
			// it's not an error that the file is not found.
		} catch (IOException ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
		}
		return uids;
	}

	/**
	 * <code>initializeAccount</code> sets up the account in a way that the system
	 * associated with the account starts from a clean state. The mail messages
	 * remain untouched, however the unique id associated with the messages on the
	 * POP3 or IMAP server is saved so the next time we connect, we are able to
	 * only fetch the messages arrived after the point in time this method was
	 * executed.
	 * <p>
	 * 
	 * This method can be used for following purposes:
	 * <ol>
	 * <li>Initializing an XEAMS account
	 * <li>Wiping out the previously downloaded id's (UIDL or UID to represent the
	 * protocol specific message id on the remote server) for the associated
	 * account.
	 * </ol>
	 * 
	 * The mail system using this class will have to connect() and then call this
	 * method to make it work.
	 * 
	 * @return number of messages found, 0 if no folder is selected or -1 on error
	 * @see #fetchNewEmails(int)
	 */
	public int initializeAccount() {
		try {
			if (selectedFolder == null) {
				LoggingFW.log(Level.DEBUG_INT, this, "folder is null");
				return 0;
			}
			messages = selectedFolder.getMessages();
			int counter = 0;

			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(UIDFolder.FetchProfileItem.UID);
			selectedFolder.fetch(selectedFolder.getMessages(), fetchProfile);

			LoggingFW.log(Level.INFO_INT, this, "Initializing account for: " + email + ". Total messages found: " + messages.length);
			// For POP3 the index is overwritten with every current UID, so only mail arriving
			// later counts as new.
			if (selectedFolder instanceof com.sun.mail.pop3.POP3Folder) {
				// POP 3 protocol
				HashSet uids = new HashSet(500);
				POP3Folder pop3Folder = (POP3Folder) selectedFolder;
				for (int i = 0; i < messages.length; i++) {
					String uid = pop3Folder.getUID(messages[i]);
					if (uid != null) {
						uids.add(uid);
					} else {
							// A message without a UID is counted but not recorded; fetchNewEmails
							// always treats such messages as new.
							LoggingFW.log(Level.WARN_INT, this, "UID of the message fetched from POP 3 server is null");
					}
					counter++;
				}
				saveUids(uids);
			} else if (selectedFolder instanceof com.sun.mail.imap.IMAPFolder){
				// IMAP Protocol
				IMAPFolder imapFolder = (IMAPFolder) selectedFolder;

				long lastRead = IdHolderForIMAP.getInstance().getLastId(email);
				long incomingMsgLastId = lastRead;
				for (int i = 0; i < messages.length; i++) {
					long uid = imapFolder.getUID(messages[i]);
					// The stored UID is only raised, never lowered. counter counts all messages,
					// not just those above lastRead.
					if (uid > lastRead) {
						incomingMsgLastId = uid;
					}
					counter++;
				}
				IdHolderForIMAP.getInstance().putLastId(email, incomingMsgLastId);
				// Unlike fetchNewEmails, this persists the IMAP value immediately.
				IdHolderForIMAP.getInstance().saveIds();
			} else {
				// For any other folder type the count is still returned, but nothing is stored.
				LoggingFW.log(Level.WARN_INT, this, "Invalid folder type. It is neither IMAP nor POP3. It is " + selectedFolder.getClass().getName());
			}
			
			return counter;
		} catch (MessagingException ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
			errMsg = ex.getMessage();
			return -1;
		}
	}

	/**
	 * Set the path of the configuration directory and create it if it does not exist.
	 */
	private void initConfigDirectory() {
		configDirectory =  AppConfig.getConfigPath();
		LoggingFW.log(Level.DEBUG_INT, this, "Directory for pop indexes is: " + configDirectory);
		File pop3IdDir = new File(configDirectory);
		// mkdir creates only the last directory level, and a failure is only logged.
		if (!pop3IdDir.exists() && !pop3IdDir.mkdir()) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to create ConfigDirectory -> " + configDirectory);
		}
	}

	private void saveUids(HashSet uids) {
		StringBuffer sb = new StringBuffer(4096);
		Iterator at = uids.iterator();
		while (at.hasNext()) {
			// Line order follows the set's iteration order, which does not matter because loadUids
			// reads the lines back into a set.
			sb.append((String) at.next()).append(TGlob.LINE_SEP);
		}
		File pop3Id = new File(configDirectory + profileName + ".idx");
		LoggingFW.log(Level.DEBUG_INT, this, "Saving pop3Id to " + pop3Id.getAbsolutePath());
		// A failed write is only logged. The next call then reads the old index and returns the
		// same messages as new again.
		if (!TGlob.saveToFile(pop3Id, sb.toString())) {
			LoggingFW.log(Level.WARN_INT, this, "Could not save pop3 ID file " + pop3Id.getAbsolutePath());
		}
	}
}
