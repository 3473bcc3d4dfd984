/*
 * Wraps a JavaMail Session for three jobs: reading a POP3 or IMAP store, breaking messages into
 * MailPart entries, and composing, forwarding and sending mail over SMTP or straight to a
 * recipient's MX hosts. Every constructor fills the connection fields and then calls init(), which
 * builds the Session and, when url is non-empty, a Store. connect() must run before any
 * index-based accessor, because it fills userFolders and, through openFolder, sets selectedFolder
 * and the messages array those accessors index into. Parsing goes through getContents and the
 * recursive getBodyParts, which collect parts with dotted part numbers that the getBody* helpers
 * then scan. Outgoing mail is built by prepareSendMsg, gets attachments through attachFiles and
 * leaves through sendMessage(Message, Address[]); the static send methods instead resolve MX
 * records or header-given servers and use a short-lived wrapper or SmtpClient for each delivery.
 */
package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.charset.CharsetUtil;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.commons.util.net.MXRecord;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.regex.RegexMatch;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lombok.SneakyThrows;

/**
 * <p>POP3/IMAP/SMTP helper built on JavaMail: reads folders and messages, splits messages into their MIME parts
 * and composes, forwards and sends email.</p>
 */
public class JavaMailWrapper implements MailOperations {
    
  protected String url = null;
  protected String smtpHost = null;
  /**
   * Defaults to 25. Only the host:port constructor changes it, and a non-numeric port after the
   * colon leaves this default in place.
   */
  protected int smtpPort =25;
  protected String smtpUser = null;
  protected String smtpPassword = null;
  protected boolean enableTLSForSmtp = false;
  /**
   * When the flag is set, sendMessage(Message, Address[]) stores the RFC 822 text of each message
   * in rfcStringAfterMessageIsSent before handing it to the transport.
   * getRfcStringAfterMessageIsSent returns an empty string while nothing has been saved.
   */
  protected boolean saveRFCStringAfterMessageIsSent = false;
  protected String rfcStringAfterMessageIsSent = null;
  
  protected boolean requiresSmtpAuth;
  /**
   * When true, prepareSendMsg, prepareForward and sendMessage(String, String) add an X-BYPSHEADER
   * header. Its value is BYPASS_HEADER_SEED multiplied by TGlob.getARandomInt called with 1000 and
   * 10000.
   */
  protected boolean xeamsHeader = true;
  protected String actualName;
  protected String email;
  protected String profileName;
  protected String attachmentPath;
  /**
   * Holds the reason for the last failure that was reported without an exception (no default
   * folder, folder not selectable, copy attempted outside IMAP, fetch error). getLastError reads
   * it back.
   */
  protected String errMsg;
  protected Session session;
  protected Store store;
  /**
   * selectedFolder is the folder opened by openFolder, and messages caches its messages. Every int
   * msgNum argument in this class is a zero-based index into this array, so openFolder or fetchAll
   * must have run first.
   */
  protected Folder selectedFolder;
  protected Message[] messages;
  protected boolean enableSSLForSmtp = false;
  /**
   * Only the HTML branch of the seven-argument createMimeMessage reads this, appending it as the
   * charset parameter of text/html.
   */
  protected String outboundMessageCharset = null;
  /**
   * Maps full folder names, using '/' as separator, to Folder objects; addUserFolders fills it
   * recursively during connect. Entries are only ever put, never removed, so reconnecting on the
   * same instance merges the new names with the earlier ones.
   */
  protected Hashtable userFolders = new Hashtable();
  
  /**
   * Set by sendMessage(Message, Address[]) after saveChanges and before the transport sends, so it
   * holds the message even when delivery then fails.
   */
  protected MimeMessage lastSentMimeMessage = null;
  
  /**
   * Bit flags combined by checkCapabilities: CAPA_CONNECTED | CAPA_ELHO_SUPPORTED gives 3, adding
   * STARTTLS gives 7, and 0 means no greeting was completed.
   */
  public static final int CAPA_NO_CONNECTION = 0;
  public static final int CAPA_CONNECTED = 1;
  public static final int CAPA_ELHO_SUPPORTED = 2;
  public static final int CAPA_STARTTLS_SUPPORTED = 4;
  /** An X-BYPSHEADER value divisible by this marks a message sent by this product */
  public static int bypassModulus = BYPASS_HEADER_SEED;

  /**
   * Sample run that sends one plain message over SMTPS on port 465. The six-argument constructor
   * splits the host:port string, and the last flag makes init() use the smtps protocol keys.
   */
  public static void main3(String[] args) {
    JavaMailWrapper javaMailWrapper =
      new JavaMailWrapper("smtp.mail.yahoo.com:465", "sender@mail.example", "<password>", true, false, true);
    javaMailWrapper.actualName = "Sample Sender";
    javaMailWrapper.email = "sender@mail.example";
    String subject = "Testing SSL Now through Yahoo";
    String body = "This is a test";
    try {
      javaMailWrapper.sendMessage("recipient@mail.example", "", "", subject, body);
    } catch (VelroniaException e) {
      e.printStackTrace();
    }
  }
	
  /**
   * Sample run in which the first instance is discarded and replaced by an SMTP-only wrapper
   * without authentication. That wrapper sends a message with two file-path attachments, and
   * addAttachments skips any path that does not exist.
   */
  public static void main1(String a[]) {

    JavaMailWrapper javaMailWrapper = 
      new JavaMailWrapper("pop3", "pop.mail.example", "uid", "pwd", "192.168.1.1", "Test User", "test.user@mail.example", "", "", false);
    
    try {
      javaMailWrapper = new JavaMailWrapper("192.168.1.174", "", "", false);
      
      List attachments = new ArrayList(4);
      attachments.add("/emailLogs.txt");
      attachments.add("/EmailQueries.sql");
      
      javaMailWrapper.sendMessage("recipient@mail.example", "", "", "Testing 123 with attachment", "This is a test", false, attachments);
      
    } catch (VelroniaException ex) {
      LoggingFW.log(Level.ERROR_INT, "com.velronia.commons.net.mail.JavaMailWrapper", ex.getMessage());
    }
  }
  
	/**
	 * Sample run that parses a raw message read from a file with a default instance and prints the
	 * cleaned body, wrapped in pre tags when getBodyAsTextCleaned returns false.
	 */
	public static void main2(String[] args) {
		try {
		  byte[] bytes = TGlob.readFileToBytes("/rawEmail.txt");
		  MimeMessage mm = new JavaMailWrapper().createMimeMessage(bytes);
		  StringBuffer sb = new StringBuffer(1024);
		  if (JavaMailWrapper.getBodyAsTextCleaned(mm, sb)) {
		    System.out.println(sb.toString());
		  } else {
		    System.out.println("<pre>" + sb.toString() + "</pre>");
		  }
		} catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
	}
	
	
	/**
	 * Sample run over IMAPS. connect opens INBOX and fetchAll loads the message array. Each index
	 * is then flagged deleted with an immediate expunge, and progress is printed every 100
	 * deletions.
	 */
	public static void main(String[] args)
	{
	  JavaMailWrapper javaMailWrapper = 
	      new JavaMailWrapper("imaps", "imap.gmail.com", "account@mail.example", "<password>", "192.168.1.1", "Sample Sender", "account@mail.example", "", "", false);
	    try {
	      long start = System.currentTimeMillis();
	      javaMailWrapper.connect();
	      int totalMessages = javaMailWrapper.fetchAll();
	      long end = System.currentTimeMillis();
	      System.out.println("Total email: " + totalMessages + " . [" + TGlob.formatTime(end - start) + "]");
	      
	      long deleteStart = System.currentTimeMillis();
	      for (int i = 0; i < totalMessages; i++) {
	        javaMailWrapper.deleteMsg(i, true);
	        if (i > 0 && i%100 == 0) {
	          System.out.println("Total deleted: " + i);
	        }
	      }
	      long deleteEnd = System.currentTimeMillis();
	      System.out.println("Deleted one hundred. [" + TGlob.formatTime(deleteEnd - deleteStart) + "]");
	    } catch (VelroniaException e) {
	      System.out.println(e.getMessage());
	    }
	}

  /**
   * Builds a wrapper from a ready store URL. host becomes the SMTP host, the port stays 25, and
   * the SMTP user and password stay null.
   */
  public JavaMailWrapper(String url, String host, String actualName, String emailAddress, String attachmentPath, String profileName, boolean requiresSmtpAuth)
  {
    this.url = url;
    this.attachmentPath = attachmentPath;
    this.smtpHost = host;
    this.actualName = actualName;
    this.email = emailAddress;
    this.profileName = profileName;
    this.requiresSmtpAuth = requiresSmtpAuth;
    init();
  }
	
  /**
   * Parsing-only instance: it delegates with an empty SMTP host and no credentials, so init()
   * creates a Session but no Store.
   */
  public JavaMailWrapper() {
    this("", null, null, false);
  }
  
  public JavaMailWrapper(String protocol, String host, String uid, String pwd, String smtpServer, String actualName, String emailAddress, String attachmentPath, String profileName, boolean requiresSMTPAuth)
  {
    // The raw values are kept for SMTP authentication. The URL gets URL-encoded copies so that
    // characters such as '@', ':' or '/' in a password do not break URLName parsing; for example
    // p@ss becomes p%40ss.
    String rawUid = uid;
    String rawPwd = pwd;
    try {
      pwd = URLEncoder.encode(pwd, "UTF-8");
      uid = URLEncoder.encode(uid, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      
    }
    this.url = protocol + "://" + uid + ":" + pwd + "@" + host;
    this.attachmentPath = attachmentPath;
    this.smtpHost = smtpServer;
    this.smtpUser = rawUid;
    this.smtpPassword = rawPwd;
    this.actualName = actualName;
    this.requiresSmtpAuth = requiresSMTPAuth;
    this.email = emailAddress;
    this.profileName = profileName;
    init();
  }
  
  /**
   * @param smtpHost SMTP host to connect to, optionally as host:port
   * @param smtpUser SMTP user
   * @param smtpPassword SMTP password
   * @param requiresSMTPAuth Authentication required?
  */
   public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSMTPAuth)
  {
    this(smtpHost, smtpUser, smtpPassword, requiresSMTPAuth, false, false);
  }
   
   /**
    * host:port example: "smtp.host:587" gives smtpHost "smtp.host" and smtpPort 587. A colon at
    * position 0 is not treated as a separator, so in that case the whole string becomes the host.
    */
   public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSMTPAuth, boolean enableTLSForSmtp, boolean enableSSLForSmtp)
   {
     // Null credentials become empty strings, so SmtpAuthenticator and init() get strings from
     // this constructor.
     if (smtpUser == null) {
       smtpUser = "";
     }
     if (smtpPassword == null) {
       smtpPassword = "";
     }
     
     int pos = 0;
     if (smtpHost != null && (pos = smtpHost.indexOf(":")) > 0) {
       this.smtpHost = smtpHost.substring(0, pos);
       try {
         this.smtpPort = Integer.parseInt(smtpHost.substring(pos + 1));
       } catch (NumberFormatException e) {
         
       }
     } else {
       this.smtpHost = smtpHost;
     }
     // The store-related fields are blanked, so init() creates only a Session and no Store. The
     // From name and address stay empty until setActualName and setEmail are called.
     this.url = "";
     this.attachmentPath = "";
     this.actualName = "";
     this.email = "";
     this.profileName = "";
     this.requiresSmtpAuth = requiresSMTPAuth;
     this.smtpUser = smtpUser;
     this.smtpPassword = smtpPassword;
     this.enableTLSForSmtp = enableTLSForSmtp;
     this.enableSSLForSmtp = enableSSLForSmtp;
     init();
   }
  

  /**
   * @param msg - MimeMessage
   * @param msgBody
   * @param attachmentPaths
   * @return number of attachments passed in
   */
  public int attachFiles(MimeMessage msg, String msgBody, List attachmentPaths) throws MessagingException {
    // Treats the body as plain text and passes false for the inline flag.
    return attachFiles(msg, msgBody, attachmentPaths, false, false);
  }
  
  /**
   * This method attaches files <I>and</I> sets the message's body in the MimeMessage.
  *
  * @param msg MimeMessage the MimeMessage
  * @param msgBody      String Email body
  * @param incoming List of attachments: InlineAttachment, File or file path
  * @param isContentHtml Used in case of inline attachment to decide whether the body is HTML or plain text
  * @param includeInlineAttachments Not used
  * @return A counter indicating how many attachments were passed in
  */
  public int attachFiles(MimeMessage msg, String msgBody, List incoming, boolean isContentHtml, boolean includeInlineAttachments) throws MessagingException {
    
    // A null message or an empty list attaches nothing and returns 0, leaving the body as
    // prepareSendMsg set it.
    if (incoming == null || msg == null || incoming.size() == 0) {
      return 0;
    }
    
    List normalAttachments = new ArrayList();
    List inlineAttachments = new ArrayList();
    // Bit 1 records an InlineAttachment and bit 2 any other entry (File, path String or anything
    // else). 1 therefore means inline only, 2 normal only and 3 both.
    int attachmentKinds = 0;
    
   
    for (int i = 0; i < incoming.size(); i++) {
      if (incoming.get(i) instanceof InlineAttachment) {
        attachmentKinds |= 1;
        inlineAttachments.add(incoming.get(i));
      } else {
        attachmentKinds |= 2;
        normalAttachments.add(incoming.get(i));
      }
    }
    
    // With both kinds, addAttachments runs twice. The first call puts the text body and the inline
    // parts into a multipart/related. The second call wraps that whole multipart as one body part
    // of a new outer multipart and then adds the files.
    if (attachmentKinds == 3) {
      addAttachments(msg, msgBody, inlineAttachments, isContentHtml, true);
      addAttachments(msg, msgBody, normalAttachments, isContentHtml, false);
    } else if(attachmentKinds == 1) {
      addAttachments(msg, msgBody, inlineAttachments, isContentHtml, true);
    } else {
      addAttachments(msg, msgBody, normalAttachments, isContentHtml, false);
    }
    
    // Returns the number of list entries, not the number of parts added: missing files and entries
    // of unsupported types are counted too.
    return incoming.size();
  }
  
  /**
   * Wraps the existing content in a new multipart and adds the attachments to it
   * @param mimeMessage
   * @param msgBody
   * @param attachments
   * @param isContentHtml
   * @param includeInlineAttachments
   */
  private void addAttachments(MimeMessage mimeMessage, String msgBody, List attachments, boolean isContentHtml, boolean includeInlineAttachments) throws MessagingException
  {
   
    // New outer multipart that replaces the message content. It keeps the default mixed subtype
    // unless it is switched to related below.
    MimeMultipart mp = new MimeMultipart();
    try {
      // getContent returns either the String body set by setText or setContent, or the multipart
      // left by an earlier addAttachments call. Which one it is decides how the existing content
      // is carried over.
      Object content = mimeMessage.getContent();
      if (content != null) {
        // A string body is rebuilt from msgBody, not from the existing content: as text/html when
        // isContentHtml is set, and as plain text otherwise.
        if (content instanceof String) {
          MimeBodyPart msgBodyMP;
          msgBodyMP = new MimeBodyPart();
          if (isContentHtml) {
            msgBodyMP.setContent(msgBody, "text/html");
          } else {
            msgBodyMP.setText(msgBody);
          }
          if (includeInlineAttachments) {
            mp.setSubType("related");
          }
          mp.addBodyPart(msgBodyMP);
          mimeMessage.setContent(mp);
        } else if (content instanceof MimeMultipart) {
          MimeMultipart msgMp = (MimeMultipart) content;
          MimeBodyPart msgBodyMP = new MimeBodyPart();
          msgBodyMP.setContent(msgMp);
          mp.addBodyPart(msgBodyMP);
          mimeMessage.setContent(mp);
        }
      } else {
        LoggingFW.log(Level.INFO_INT, this, "Existing content is null");
      }
    } catch (IOException ex) {
      LoggingFW.log(Level.ERROR_INT, this, "Inside JavaMailWrapper.attachFiles. " + ex.getMessage());
    }
    
    // mp was already set as the message content above, and parts added to it afterwards become
    // part of that content, in list order after the body part.
    for (int i = 0; i < attachments.size(); i++) {
      File file = null; 
      if (attachments.get(i) instanceof InlineAttachment) {
        InlineAttachment inline = (InlineAttachment) attachments.get(i);
        MimeBodyPart mbp = new MimeBodyPart();
        // Inline data comes from memory with its own content type. Its Content-ID lets an HTML
        // body refer to it as cid:<id>, which the createMimeMessage overload with
        // convertInlineImagesToNormal sets up.
        ByteArrayDataSource ds = new ByteArrayDataSource(inline.getData(), inline.getContentType());
        mbp.setDataHandler(new DataHandler(ds));
        mbp.setFileName(inline.getFileName());
        mbp.setContentID(inline.getContentId());
        mbp.setDisposition(Part.INLINE);
        mp.addBodyPart(mbp);
      } else {
    // Normal entries may be File objects or path strings. Any other type leaves file null and is
    // skipped.
    if (attachments.get(i) instanceof File) {
      file = (File) attachments.get(i);
    } else if (attachments.get(i) instanceof String) {
      file = new File(attachments.get(i).toString());
    }
      // Files that do not exist are skipped without an error. The FileDataSource name, the last
      // element of the path, becomes the attachment's file name.
      if (file != null && file.exists()) {
        MimeBodyPart mbp = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(file);
        mbp.setDataHandler(new DataHandler(fds));
        mbp.setFileName(fds.getName());
        mp.addBodyPart(mbp);
      }
      }
      
    }
    
    
  }
  
  /**
   * Probes an SMTP server with SmtpClient and returns what it supports as CAPA_ bit flags. Any
   * exception ends the probe with the flags gathered so far, after a disconnect attempt whose own
   * errors are ignored.
   */
  public int checkCapabilities(String destinationServer, int port) {
    
    int behavior = CAPA_NO_CONNECTION;
    
    SmtpClient smtpClient = new SmtpClient();
    try {
      smtpClient.connect(destinationServer, port);
      
      if (!PatternUtil.isSuccessReply(smtpClient.getLastResponse())) {
        smtpClient.disconnect();
      }
      
      // EHLO is tried first and HELO only if EHLO fails; a server that answers only HELO yields
      // CAPA_CONNECTED (1).
      if (smtpClient.sendEhlo()) {
        behavior = CAPA_CONNECTED | CAPA_ELHO_SUPPORTED;
      } else if (smtpClient.sendHelo()) {
        behavior = CAPA_CONNECTED;
      } else {
        smtpClient.disconnect();
      }
      
      // STARTTLS support is found by a case-insensitive search of the EHLO reply text, only when
      // EHLO succeeded. For example, a 250-STARTTLS line turns 3 into 7.
      String ehloResp = smtpClient.getEhloResponse();
      if ( (behavior & CAPA_ELHO_SUPPORTED) == CAPA_ELHO_SUPPORTED && ehloResp != null
          && ehloResp.toLowerCase().indexOf("starttls") >= 0) {
        behavior = behavior | CAPA_STARTTLS_SUPPORTED;
      }
      
      smtpClient.disconnect();
      return behavior;
    } catch (Throwable t) {
      try {
        smtpClient.disconnect();
      } catch (Throwable t1) {
      }
      return behavior;
    }
  }
  
  /**
   * Closes the folder with expunge set, since close(true) removes messages flagged deleted, and
   * then closes the store. Errors from either step are only logged, so the store close still runs
   * after the folder close fails.
   */
  public void close()
  {
    try {
      if (selectedFolder != null && store.isConnected()) {
        selectedFolder.close(true);
      }
    } catch (MessagingException e) {
      LoggingFW.log(Level.WARN_INT, this, e.getMessage());
    } catch (Exception e) {
      LoggingFW.log(Level.WARN_INT, this, "Error occurred while closing JavaMailWrapper session. " + e.getMessage(), e);
    }

    if (store != null) {
      try {
        store.close();
      } catch (MessagingException e) {
        LoggingFW.log(Level.WARN_INT, this, e.getMessage());
      } catch (Exception e) {
        LoggingFW.log(Level.WARN_INT, this, "Error occurred while closing JavaMailWrapper session. " + e.getMessage(), e);
      }
    }
  }
  
	/**
	 * Connects to the mail store, collects the user's folders and opens the given folder.
	 * @param folderName The folder to open
	 * @return boolean True if connection was successful
   * @throws  VelroniaException 
	 **/
  public boolean connect(String folderName) throws VelroniaException{
    // messages is cleared first so that a failed open does not leave the array from an earlier
    // folder in place.
    try {
      messages = null;
      store.connect();
      // Folder names are collected before opening, so getAvailableFolderNames and the count
      // methods can look folders up by their '/'-separated names.
      addUserFolders(store.getDefaultFolder());
      // The int result of openFolder is not checked, so true is returned even when it reports -1;
      // getLastError then holds the reason.
      openFolder(folderName);
      return true;
    } catch (AuthenticationFailedException e) {
      throw new VelroniaException( "Either the user id/password is invalid " + 
                  "or the server is busy with a prior request. " +
                  "Try again after ten minutes or " + 
                  "make sure the login id is correct", e);
    } catch (MessagingException e) {
      throw new VelroniaException( e.getMessage(), e);
    } catch (Exception e) {
      throw new VelroniaException( e.getMessage(), e);
    } 
  }
	
  /**
   * @return boolean True if connection was succesful.
   * @throws  VelroniaException 
   */
  public boolean connect() throws VelroniaException {
    return connect("INBOX");
  }

	/***************************************************************************
	 * Copies messages to the named folder, creating it if asked to. Only supported over IMAP.
	 * @param msgs messages to copy
	 * @param folderName destination folder
	 **************************************************************************/
  public boolean copyToFolder(Message[] msgs, String folderName, boolean createFolderIfNotFound) throws VelroniaException {
    // Copying runs only when url starts with imap, which covers imap and imaps. For other
    // protocols errMsg is set and false is returned without throwing.
    if (url != null && url.toLowerCase().startsWith("imap")) {
      try {
        Folder newFolder = store.getFolder(folderName);
        // A missing destination either fails softly with false or is created as a folder that
        // holds messages, depending on createFolderIfNotFound.
        if (!newFolder.exists()) {
          if (!createFolderIfNotFound) {
            LoggingFW.log(Level.WARN_INT, this, "Wanted to copy a message to " + folderName + ", but that folder does not exist.");
            return false;
          } else {
            newFolder.create(Folder.HOLDS_MESSAGES);
          }
        }
        // Copies out of selectedFolder, so msgs must belong to the folder opened by openFolder.
        selectedFolder.copyMessages(msgs, newFolder);
      } catch (MessagingException e) {
        throw new VelroniaException(e.getMessage(), e);
      }
    } else {
      errMsg = "Cannot copy messages unless the protocol used is IMAP.";
      return false;
    }
    return true;
  }
  
  /***************************************************************************
   * Copies one message to the named folder
   **************************************************************************/
  public boolean copyToFolder(int i, String folderName, boolean createFolderIfNotFound) throws VelroniaException {
    // i is a zero-based index into the loaded messages array.
    return copyToFolder(new Message[]{getMessage(i)}, folderName, createFolderIfNotFound);
  }

  /***************************************************************************
   * Copies the messages with the given indexes (Integer) to the named folder
   **************************************************************************/
  public boolean copyToFolder(List indexes,  String folderName, boolean createFolderIfNotFound) throws VelroniaException {
    // Each Integer in indexes is a zero-based position in messages; for example, [0, 2] copies the
    // first and the third loaded message in one copyMessages call.
    Message[] ms = new Message[indexes.size()];
    for (int j = 0; j < indexes.size(); j++) {
      ms[j] = getMessage(((Integer)indexes.get(j)).intValue());
    }
    return copyToFolder(ms, folderName, createFolderIfNotFound);
  }

	/**
	 * Creates a mime message from a file.
	 * @param file <code>File</code> The file specifying a mime message 
	 * @return MimeMessage Mime message representing the file contents
	 * @throws IOException 
	 */
	public static MimeMessage createMimeMessageFromFile(File file)  throws IOException {
		// A missing file is reported by FileNotFoundException before any stream is opened.
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		InputStream inputStream = null;
		// MimeMessage reads and parses the whole stream in its constructor, so the stream can be
		// closed right after.
		MimeMessage message = createMimeMessageFromStream(inputStream = new FileInputStream(file));
		inputStream.close();
		return message;
	}

	/**
	 * Creates a mime message from an <code>InputStream</code>.
	 * @param stream
	 * @return MimeMessage Mime message representing the stream
	 */
	@SneakyThrows
	public static MimeMessage createMimeMessageFromStream(InputStream stream) {

		// A throwaway session copies the system properties and sets mail.host to localhost, so
		// parsing needs no wrapper instance. @SneakyThrows lets MessagingException escape without
		// being declared.
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.host", "localhost");   
		props.put("mail.transport.protocol", "smtp");
		
		MimeMessage mimeMessage = null;

		Session session = Session.getInstance(props);
		mimeMessage = new MimeMessage(session, stream);
		return mimeMessage;
	}

  /**
   * Sets the DELETED flag. When expunge is set, the whole selected folder is expunged, which also
   * removes any other messages already flagged. A MessagingException is rethrown;
   * MethodNotSupportedException, caught before it, and other failures are only logged.
   */
  public void deleteMsg(int msgNum, boolean expunge) throws VelroniaException {
    Message deleteMsg = getMessage(msgNum);
    try {
      deleteMsg.setFlag(Flags.Flag.DELETED, true);
      if (!expunge) {
        return;
      }
      selectedFolder.expunge();
    } catch (MethodNotSupportedException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
    } catch (MessagingException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
      throw new VelroniaException(e.getMessage());
    } catch (Exception e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
    }
  }

  /**
   * Flags every listed index first and expunges once, on the last element, so indexes do not shift
   * while flagging. A failure on one index is logged and the loop goes on to the next.
   */
  public void deleteMsg(List msgs, boolean expunge) {
    Message msg = null;
    for (int i = 0; i < msgs.size(); i++) {
      try {
        msg = getMessage(((Integer)msgs.get(i)).intValue());
        msg.setFlag(Flags.Flag.DELETED, true);
        if (i == msgs.size() - 1 && expunge) {
          selectedFolder.expunge();
        }
      } catch (Exception e) {
        LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
      }
    }
  }

  /**
  * Recursively records every sub folder under its full name, using '/' as separator
  * @param folder
  */
  @SneakyThrows
  private void addUserFolders(Folder folder) {
    // A null default folder sets errMsg and stops. A list() failure at any level ends only that
    // branch, silently.
    if (folder == null) {
      errMsg = "No default folder";
      return ;
    }
    Folder[] f;
    try {
      f = folder.list();
    } catch (javax.mail.MessagingException e) {
      return;
    }
    
    // Each child is recorded and then recursed into, so a tree INBOX > Work > Old yields the keys
    // INBOX, INBOX/Work and INBOX/Work/Old.
    for (int i = 0 ; i < f.length ; i++) {
      String s = f[i].getFullName();
      // Other separators are replaced, for example INBOX.Sent becomes INBOX/Sent, so every key
      // uses '/'.
      if (f[i].getSeparator() != '/') {
      	s = TGlob.replaceStr(s, f[i].getSeparator() + "", "/");
      }
      userFolders.put(s, f[i]);
      addUserFolders(f[i]);
    }
  }
  
  /* 
  --------------------------------------------------------------------------
  SERVICE METHOD */
  public static List getAttachmentList(MimeMessage msg) throws VelroniaException {
    
    List result = new ArrayList(5);
    
    if (msg != null) {
    
      Vector<MailPart> parts = new Vector<MailPart>(20, 20);
      MailPart part;
      // Parts are collected with includeNonText false, so binary attachments are not read into
      // memory; only their file names are needed here.
      int partCount = JavaMailWrapper.getContents(msg, parts, false); 
      LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Total parts = " + partCount);
  
      String fileName;
      for (int i = 0; i < parts.size(); i++) {
        part = parts.elementAt(i);
        LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Content type: " + part.getContentType());
        
        // Any part with a non-empty file name counts, including inline images and named text
        // parts, in the order of the MIME tree.
        if (part.getFileName() != null &&
            part.getFileName().length() > 0) {
          fileName = part.getFileName();
          result.add(fileName);
          LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Found attached file: " + fileName);
        }
      }
    }
    
    return result;
  }
  
  /**
  * List of folder names availble for the user, inbox folders first
  */
  public List getAvailableFolderNames() {
    // Names that start with inbox, ignoring case, come first; each group is sorted in natural
    // string order. For example {Sent, INBOX, Drafts, INBOX/Work} gives INBOX, INBOX/Work, Drafts,
    // Sent.
    List folders = null;
    List inboxes = null;
    folders = new ArrayList(10);
    inboxes = new ArrayList(10);
    
    /* Filter and then sort out the folder names
    */
    String tempName;
    for (Enumeration e = userFolders.keys(); e.hasMoreElements() ;) {
      tempName = (String) e.nextElement();
      if ( tempName.toLowerCase().startsWith("inbox")) {
        inboxes.add(tempName);
       } else {
        folders.add(tempName);
      }
    }
    Collections.sort(folders);
    Collections.sort(inboxes);
    inboxes.addAll(folders);
    return inboxes;
  }
  
  public static String getSendersEmail(String sender) {

    if (sender.length() == 0) {
      return "";
    }
    InternetAddress address = null;
    try {
      address = new InternetAddress(sender);
      return address.getAddress();
    } catch (AddressException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", sender + " is an invalid Sender name");
    }

    return "";
  }

  /**
   * Given an email message object, this method returns the bytes representing the file name specified, otherwise null
   * @param msg
   * @param fileName
   * @return
   */
  public static byte[] extractFileFromEmail(MimeMessage msg, String fileName) throws VelroniaException {
    // Returns the bytes of the first part whose file name matches exactly, including case. Binary
    // parts were collected without bytes, so their stored Part is read again through the
    // Part-based overload.
    if (msg == null) {
      return null;
    }
    
    Vector<MailPart> parts = new Vector<MailPart>(20, 20);
    JavaMailWrapper.getContents(msg, parts, false); 
    MailPart part;
    for (int i = 0; i < parts.size(); i++) {
      part = parts.get(i);
      LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", parts.get(i).getClass().getName());
      if (part.getFileName() != null && 
          part.getFileName().equals(fileName)) {
        // With includeNonText false, getContents stores the source Part of binary parts as the
        // attachment part. When one is present, the bytes are streamed from it; otherwise the
        // bytes the MailPart already holds are returned.
        Part bp = part.getAttachmentPart();
        if (bp != null) {
          return extractFileFromEmail(bp, part.getFileName());
        } else {
          return part.getBytes();
        }
      }
    }

    return null;
  }

  /**
   * Starts the recursive search at nesting level 0 and wraps any failure in a VelroniaException.
   */
  public static byte[] extractFileFromEmail(Part p, String filename) throws VelroniaException {
    try {
      return extractFileFromEmail(p, filename, 0);
    } catch (Exception e) {
      throw new VelroniaException(e.getMessage(), e);
    }
    
  }

  /**
  * Takes a Part object (usually the root part of the message) and the file name
  * and returns the raw file as byte[], or null when no part matches
  */
  @SneakyThrows
  protected static byte[] extractFileFromEmail(Part p, String filename, int nestedLevel) {

    String disp;

    String partFileName;
    byte[] fileBytes;

    // A part whose decoded content is an InputStream, as binary attachments usually are, is
    // returned at once when filename is null or matches ignoring case. A null filename therefore
    // takes the first such part found.
    partFileName = p.getFileName();
    if (p.getContent() instanceof InputStream && (filename == null || filename.equalsIgnoreCase(partFileName))) {
      // getSize returns -1 when the size is unknown. In that case a 5 MB buffer (5,242,880 bytes)
      // is used and the result is trimmed, so the returned data cannot be longer than that.
      int totalSize = p.getSize();
      int totalBytesRead=0;
      boolean needsCleanup = false;
      
      if (totalSize == -1) {
        needsCleanup = true;
        totalSize = 1024 * 1024 * 5;  // Size unknown: read at most 5 MB
      } 
      fileBytes = new byte[totalSize];
      
      InputStream is = (InputStream)p.getContent();
      
      // The stream may hold fewer bytes than the buffer
      totalBytesRead = TGlob.inputStreamToBytes(is, fileBytes); 
      

      // Keep only the bytes actually read
      if (needsCleanup || (totalBytesRead >= 0 && totalBytesRead < totalSize)) { 
        // Trimming example: a part reporting size 1000 whose decoded stream yields 740 bytes
        // returns a 740-byte array. getSize counts the encoded bytes, so decoded base64 data is
        // usually shorter than reported.
        byte[] trimmedBytes = new byte[totalBytesRead];
        System.arraycopy(fileBytes, 0, trimmedBytes, 0, totalBytesRead);
        return trimmedBytes;
      }
      return fileBytes;

    }

    // Children of a multipart are searched depth-first in order, and the first non-null result
    // wins. Raising nestedLevel lets leaf parts below the root be taken as attachments further
    // down.
    if (p.isMimeType("multipart/*")) { // check for multipart
      Multipart multipart = (Multipart)p.getContent();
      nestedLevel++;
      int count = multipart.getCount();
      for (int j = 0; j < count; j++) {
        Part foundPart = null;
        foundPart = multipart.getBodyPart(j);
        fileBytes = extractFileFromEmail(foundPart, filename, nestedLevel);
        if (fileBytes != null) {
          return fileBytes;
        }
      }
      nestedLevel--;
    } else if (p.isMimeType("message/rfc822")) {
      nestedLevel++;
      fileBytes=extractFileFromEmail((Part)p.getContent(), filename, nestedLevel);
      if (fileBytes != null) {
        return fileBytes;
      }
    } 

    // Past the stream and container cases, a part qualifies only if its file name matches ignoring
    // case, or has any file name when filename is null.
    if (partFileName == null) {
      return null;
    } else {
      if (filename != null && !partFileName.equalsIgnoreCase(filename)) {
        return null;
      }
    }

    // The root part (level 0) is never returned as a file. A nested non-multipart part qualifies
    // when its disposition is missing, attachment or inline, and is copied byte by byte from its
    // decoded input stream.
    if (nestedLevel != 0 && !p.isMimeType("multipart/*")) {
      disp = p.getDisposition();
      if (disp == null || 
          disp.equalsIgnoreCase(Part.ATTACHMENT) ||
          disp.equalsIgnoreCase(Part.INLINE)) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);

        InputStream is = p.getInputStream();
        int c;
        while ((c = is.read()) != -1) {
           bos.write(c);
        }

        bos.close();
        fileBytes = baos.toByteArray();
        return fileBytes;
      }
    }
    return null;
  }
  
  public static String extractDomain(String email) {

    if (email == null || email.trim().length() == 0) {
        return "";
    }
    
    // Parse the email just in case the passed value is not just the email but a combination of
    // display name and address
    try {
      InternetAddress a = new InternetAddress(email);
      email = a.getAddress();
    } catch (AddressException e1) {
      
    }
    int pos = email.indexOf("@");
    if (pos < 0) {
      return "";
    } 
    return email.substring(pos+1, email.length());
  }
  
  /**
   * Same parsing as extractDomain, but returns the whole bare address. A parse failure is logged
   * and gives an empty string.
   */
  public static String extractEmail(String email) {

    if (email == null || email.isEmpty()) {
        return "";
    }
    
    // Parse the email just in case the passed value is not just the email but a combination of
    // display name and address
    String e = "";
    try {
      InternetAddress a = new InternetAddress(email);
      e = a.getAddress();
      return e;
    } catch (AddressException e1) {
      LoggingFW.log(Level.ERROR_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Unable to parse email from: " + email);
      return "";
    }
  }
  

  public static String extractUserName(String email) {
    if (email == null || email.trim().length() == 0) {
      return "";
    }
    int pos = email.indexOf("@");
    if ( pos < 0) {
      return email;
    } 
    return email.substring(0, pos);
  }


  /**
  * Sample boundary: Content-Type: multipart/mixed;boundary=Apple-Mail-8-172583734<BR>
  * Sample boundary: Content-Type: multipart/mixed; boundary="=_2edd9d3559a05c6cf6047ac0dd640094" MIME-Version: 1.0
  */
  private static String extractBoundary(String contentType) {
    
    // Returns an empty string when no boundary parameter is present, so callers pass "" down as
    // the boundary of non-multipart levels.
    if (contentType == null || contentType.toLowerCase().indexOf("boundary") < 0) {
    	return "";
    }

    /* Get the boundary, its immediately after the word boundary */
    TokenHolder th = new TokenHolder(contentType, ";");
    String t;
    for (int i = 0; i < th.getTokenCount(); i++) {
      t = th.getTokenAt(i).trim();
      if (t.trim().toLowerCase().startsWith("boundary")) {
        // Worked example: the token boundary="=_2edd" loses the 8-letter word to leave ="=_2edd".
        // The leading '=' is dropped, and the quotes turn into spaces that are trimmed away,
        // giving =_2edd. Only one leading '=' is removed, so a boundary that itself starts with
        // '=' stays intact.
        t = t.substring(8);
        t = t.trim().startsWith("=") ? t.trim().substring(1) : t;
        t = TGlob.replaceStr(t, "\"", " ");
        t = TGlob.replaceStr(t, "'", " ");
        t= t.trim();
        return t;
      }
    }
    return "";
  }

	/***************************************************************************
   * Loads the messages of the selected folder if not loaded yet
   * @return How many total messages were retreived, -1 on error
	 **************************************************************************/
  public int fetchAll() {
    // With no open folder this returns 0. The message array is loaded once and reused, and connect
    // clears it so that a newly opened folder is read again. A server error returns -1 with errMsg
    // set.
    try {
      if (selectedFolder == null) {
        LoggingFW.log(Level.DEBUG_INT, this, "folder is null");
        return 0;
      }
      if (messages == null) {
        messages = selectedFolder.getMessages();
      }
    } catch (MessagingException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
      errMsg = e.getMessage();
      return -1;
    }
    return messages.length;
  }

	/**************************************************************************
	 * For each message fetch envelope and flags, from start to stop.
	 *************************************************************************/
  public void fetchSome(int start, int stop) {
    // stop is exclusive: start 10 and stop 15 prefetch envelope and flags for messages[10] to
    // messages[14] in one request. stop below start makes count negative, and the array allocation
    // throws NegativeArraySizeException.
    int  count   = stop - start;
    Message msgs[] = new Message[count];
    for (int j = 0; j < count; j++) {
      msgs[j] = messages[start + j];
    }
    FetchProfile fp = new FetchProfile();
    fp.add(FetchProfile.Item.ENVELOPE);
    fp.add(FetchProfile.Item.FLAGS);

    try {
      selectedFolder.fetch(msgs, fp);
    } catch (MessagingException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }

    // Only the local array slots are cleared. The messages array keeps its references, so the
    // fetched envelope data stays available to the later accessors.
    for (int j = 0; j < count; j++) {
      msgs[j] = null;
    }
  }


  /** --- Simple utility that returns the all recipients  --- */
  public String getAllRecipients(MimeMessage mime, String delim) {

    // Joins the TO, CC and BCC recipients with delim; for example [a@x, b@y] with ", " gives "a@x,
    // b@y". A MessagingException gives an empty string.
    String r = null;
    Address as[] = null;
    StringBuffer sb = new StringBuffer(512);
    try {
      as = mime.getAllRecipients();
      for (int i = 0; i < as.length; i++) {
        if (i == 0) {
          sb.append(as[i].toString());
        } else {
          sb.append(delim).append(as[i].toString());
        }
      }
      r = sb.toString();
    } catch (MessagingException e) {
      r = "";
    }

    return r;
  }

	/**
	 * Forwards an email to a destination email address through the SMTP session
	 * @param rawEmail String of the original raw email
	 * @param _emailAddresses String email address where the email will be forwarded to
	 * @param _personalNote String message to be added to the forwarded message (can be null)
	 * @return MimeMessage that was forwarded
	 */
	public MimeMessage forwardMessage(String rawEmail, String _emailAddresses, String _personalNote) throws VelroniaException {
	  // Parses the raw text with this instance's session, then forwards it.
	  return forwardMessage(createMimeMessage(rawEmail), _emailAddresses, _personalNote);
	}

  /**
    * Forwards an email to a destination email address through the SMTP session
    * @param emailAddresses String email address where the email will be forwarded to
    * @param _personalNote String message to be added to the forwarded message (can be null)
    */
	public MimeMessage forwardMessage(MimeMessage msg, String emailAddresses, String _personalNote) throws VelroniaException {
	  try {
	    // prepareForward builds the wrapping message and sendMessage(Message) delivers it through
	    // the session's transport. Every failure becomes a VelroniaException whose message starts
	    // with "Could not send email."
	    MimeMessage forwardedMessage = prepareForward(msg, emailAddresses, _personalNote);
	    sendMessage(forwardedMessage);
      return forwardedMessage;
	  } catch (MessagingException e) {
	    throw new VelroniaException("Could not send email. " + e.getMessage(), e);
	  } catch (Exception e) {
	    throw new VelroniaException("Could not send email. " + e.getMessage(), e);
	  }
	}

	/** --- Simple utility that returns all senders  --- */
	public String getAllFrom(MimeMessage mime, String delim) {

	  // Joins all From addresses with delim in the same way getAllRecipients joins recipients; a
	  // MessagingException gives an empty string.
	  String r = null;
	  Address as[] = null;
	  StringBuffer sb = new StringBuffer(512);
	  try {
	    as = mime.getFrom();
	    for (int i = 0; i < as.length; i++) {
	      if (i == 0) {
	        sb.append(as[i].toString());
	      } else {
	        sb.append(delim).append(as[i].toString());
	      }
	    }
	    r = sb.toString();
	  } catch (MessagingException e) {
	    r = "";
	  }

	  return r;
	}

  /**
  * Appends the message text to sb. Returns true if no HTML part was found
  */
  public static boolean getBodyAsTextCleaned(Message msg, StringBuffer sb) {
    // Passes an empty delimiter, so the parts' texts are concatenated without separators.
    return getBodyAsTextCleaned(msg, sb, "");
  }

	/**
	 * Returns true when no HTML part was seen and false when one was. A null message returns false
	 * and leaves sb untouched.
	 */
	public static boolean getBodyAsTextCleaned(Message msg, StringBuffer sb, String partDelimiter) {

	  if (msg == null) {
	    return false;
	  }
	  MailPart part;
	  boolean isPlain = true;

	  try {
	    Vector<MailPart> parts = new Vector<MailPart>(20, 20);
	    // Parts are collected without reading binary attachments, so their text is empty and they
	    // contribute nothing except the delimiter.
	    JavaMailWrapper.getContents(msg, parts, false);
	    /* An HTML part inside multipart/alternative replaces everything collected so far
	       and is returned alone. Otherwise all parts are appended. */
      for (int i = 0; i < parts.size(); i++) {
        part = parts.elementAt(i);
        // getBodyParts marks every text part inside a multipart/alternative as TYPE_ALTERNATIVE.
        // The first of those that is HTML clears sb, including anything the caller put there
        // before this call, and becomes the whole result.
        if (part.getType() == MailPart.TYPE_ALTERNATIVE && part.getContentType().toLowerCase().indexOf("text/html") >= 0) {
          sb.setLength(0);
          sb.append(part.getText());
          return false;
        } else if (part.getContentType().toLowerCase().indexOf("text/html") >= 0) {
          isPlain = false;
        }
        sb.append(part.getText());
        if (partDelimiter != null && partDelimiter.length() > 0) {
          sb.append(partDelimiter);
        }
      }
	  } catch (VelroniaException e) {
	    LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage(), e);
	    // A parse failure appends the exception message to sb, so the caller shows it as the body.
	    // The return value still reflects the parts seen before the failure.
	    sb.append(e.getMessage());
	  }
	  return isPlain;
	}
  
  /*************************************************************************
   * Retrieves HTML message from the message. If HTML is not found, PLAIN
   * text is retireved and converted into HTML
   * @param msg Message instance
   * @param sb receives the HTML
   * @return true if a HTML part could not be found and the Plain Text
   * was converted to HTML
   *************************************************************************/
  public static boolean getBodyAsHtml(MimeMessage msg, StringBuffer sb) {

    // The first HTML part is appended and ends the scan. Without one, the last text/plain part
    // seen is escaped line by line and joined with <br>.
    boolean isPlain  = true;
    String  plainTxt = "";
    MailPart part;

    Vector<MailPart> parts = new Vector<MailPart>(20, 20);
    try {
      JavaMailWrapper.getContents(msg, parts, false);
      for (int i = 0; i < parts.size(); i++) {
        part = parts.elementAt(i);
        // Each later text/plain part overwrites plainTxt, so only the last one before any HTML
        // part is kept.
        if (part.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
          plainTxt = part.getText();
        }
        if (part.getContentType().toLowerCase().indexOf("text/html") >= 0) {
          isPlain = false;
          sb.append(part.getText());
          break;
        }
      }
    } catch (VelroniaException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage(), e);
      sb.append(e.getMessage());
    }

    // With no HTML part, each line of plainTxt goes through TGlob.fixHtmlString and gets <br>
    // after it. When there was no text part either, plainTxt is empty and nothing is appended.
    if (isPlain) {
      LineNumberReader lnr = new LineNumberReader(new StringReader(plainTxt));
      String line = null;
      while (true) {
        try {
          line = lnr.readLine();
          if (line == null) {
            break;
          }
          sb.append(TGlob.fixHtmlString(line)).append("<br>");
        } catch (IOException e) {
          LoggingFW.log(Level.ERROR_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
        }
      }
    }
    if (isPlain) { 
      return true;
    } else {
      return false;
    }
	}

    /*************************************************************************
   * Retrieves PLAIN text from the message. 
   * @param msg - Message instance
   * @param sb - StringBuffer filled with the email content
   * @return true if text/plain content was found, false if the cleaned body was used instead
   *************************************************************************/
  public static boolean getBodyAsTextOnlyIfPossible(MimeMessage msg, StringBuffer sb) {
    
    if (msg == null) {
      return false;
    }
    
    // Recording the starting length shows whether any text/plain part added text, even when sb
    // already held content.
    int lenOnEntry = sb.length();
    MailPart part;
    Vector<MailPart> parts = new Vector<MailPart>(20, 20);
    try {
      JavaMailWrapper.getContents(msg, parts, false);
      for (int i = 0; i < parts.size(); i++) {
        part = parts.elementAt(i);
        if (part.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
          sb.append(part.getText());
        }
      }
    } catch (VelroniaException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage(), e);
      sb.append(e.getMessage());
    }
    
    // When no plain text was added, the cleaned body (which may be HTML) is appended instead and
    // false is returned. A text/plain part that is empty also ends up here.
    if (sb.length() == lenOnEntry) {
      getBodyAsTextCleaned(msg, sb);
      return false;
    } 
    
    return true;
  }

  /**
   * Concatenates the text of every part in tree order without separators, plain and HTML alike. A
   * parse error returns an error string instead of partial text.
   */
  public static String getBodyAsText(MimeMessage msg) {
    
    if (msg == null) {
      return "";
    }
    
    StringBuffer sb = new StringBuffer(16384);
    MailPart part;
    Vector<MailPart> parts = new Vector<MailPart>(20, 20);
    try {
      JavaMailWrapper.getContents(msg, parts, false);
      for (int i = 0; i < parts.size(); i++) {
        part = parts.elementAt(i);
        sb.append(part.getText());
      }
    } catch (VelroniaException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage(), e);
      return "Internal error occurred. " + e.getMessage();
    }
    return sb.toString();
  }
  
  /**
   * Same as the static variant, but for the loaded message at msgIndex.
   */
  public String getBodyAsText(int msgIndex) {
    StringBuffer sb = new StringBuffer(1024);
    MailPart part;
    Vector<MailPart> parts = new Vector<MailPart>(20, 20);
    try {
      JavaMailWrapper.getContents(getMessage(msgIndex), parts, false);
      for (int i = 0; i < parts.size(); i++) {
        part = parts.elementAt(i);
        sb.append(part.getText());
      }
    } catch (VelroniaException e) {
      LoggingFW.log(Level.WARN_INT, this, e.getMessage(), e);
      return "Internal error occurred. " + e.getMessage();
    }
    return sb.toString();
  }


  /** --- Utility that gets the body text  --- */
  public boolean getBodyAsText(int msgNum, StringBuffer sb) {

    // Only the upper bound is checked. An index past the loaded messages writes a notice into sb
    // and returns true, as for plain text.
    if (msgNum >= messages.length) {
      LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageFrom is > than total messages");
      sb.append("Unable to display message. Email message not found in repository.");
      return true;
    }
    Message msg = getMessage(msgNum);
    // Parts are separated by a blank line (CRLF CRLF) so that a body made of several parts stays
    // readable.
    return JavaMailWrapper.getBodyAsTextCleaned(msg, sb, "\r\n\r\n");
  }


	
	/*
  --------------------------------------------------------------------------
  SERVICE METHOD */
  public static void getBodyParts(Part part, Vector parts, boolean inside, String sect, String bound) throws VelroniaException {
    // Delegates with includeNonText true, so binary parts of known size are read into memory.
    getBodyParts(part, parts, inside, sect, bound, true);
  }
  
  /*
  --------------------------------------------------------------------------
  SERVICE METHOD */
  public static void getBodyParts(Part part, Vector parts, boolean inside, String sect, String bound, boolean includeNonText) throws VelroniaException {

    Multipart mp;
    MimeMessage msg;
    int count;
    String boundary;
    boolean isAlt = false;
    String[] encodingStrings;
    MailPart mPart;

      if (parts == null) {
        throw new VelroniaException("Vector \"parts\" is null. Cannot continue.");
      }

      try {
        Object obj = null;
        // The boundary from this part's own Content-Type is passed to its children. bound is the
        // boundary of the enclosing multipart and is stored on leaf entries.
        String cType = part.getContentType();
        boundary = extractBoundary(cType);

        // When getContent fails with an IOException, for example because of an unsupported
        // charset, the input stream is used instead and handled by the InputStream branch below.
        try {
          obj = part.getContent();
        } catch (java.io.IOException ee) {
          obj = part.getInputStream();
        }
        // Called recursively; works on Part only, never on Message
        encodingStrings = part.getHeader("Content-Transfer-Encoding");

        // Text content: text/html parts get TYPE_HTML and all others type 0. The part number is
        // sect followed by .1, so sect 2 gives 2.1.
        if (obj instanceof String) {
          if (cType != null && cType.toLowerCase().startsWith("text/html")) {
            mPart = new MailPart(MailPart.TYPE_HTML, (String)obj, JavaMailWrapper.makePartNumber(sect, 1));
          } else {
            mPart = new MailPart(0, (String)obj, JavaMailWrapper.makePartNumber(sect, 1));
          }
          mPart.setContentType(cType);
          mPart.setFileName(part.getFileName());
          mPart.setBoundary(bound);
          mPart.setPart(part);

          String cid[] = part.getHeader("Content-ID");
          if (cid != null && cid.length > 0) {
            mPart.setContentId(cid[0]);
          }

          // Inside a multipart/alternative, every text part is marked TYPE_ALTERNATIVE, replacing
          // TYPE_HTML. getBodyAsTextCleaned then checks that type together with the content type.
          if (inside) {
            mPart.setType(MailPart.TYPE_ALTERNATIVE);
          }
          // A base64 transfer encoding marks the text as base64 only for parts without a file
          // name. When the header repeats, the last value is the one recorded as transfer
          // encoding.
          if (encodingStrings != null) {
            for (int i = 0; i < encodingStrings.length; i++) {
            	if (encodingStrings[i].toLowerCase().indexOf("base64") != -1) {
                if ( (mPart.getFileName() == null || mPart.getFileName().trim().length() == 0) ){
                  mPart.setBase64Encoded(true);
  	            }
              }
    	        mPart.setTransferEncoding(encodingStrings[i]);
            }
          }


          parts.addElement(mPart);
          return;
        } else if (obj instanceof Multipart) {
          mp          = (Multipart) obj;
          count       = mp.getCount();
          isAlt       = (mp.getContentType().toLowerCase().indexOf("multipart/alternative") >= 0);
          mPart = new MailPart(0, "", sect);
          mPart.setContentType(mp.getContentType());
          mPart.setBoundary(boundary);
          mPart.setPart(part);
          parts.addElement(mPart);

          for (int j = 0; j < count; j++) {
            getBodyParts(mp.getBodyPart(j), parts, isAlt, JavaMailWrapper.makePartNumber(sect, j + 1), boundary, includeNonText);
          }
          return;
        } else if (obj instanceof MimeMessage) {
          msg  = (MimeMessage) obj;
          obj  = msg.getContent();
          LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", obj.getClass().getName());

          if (obj instanceof String) {
            mPart = new MailPart(0, (String)obj, JavaMailWrapper.makePartNumber(sect, 1));
            mPart.setContentType(part.getContentType());
            mPart.setFileName(part.getFileName());
            mPart.setBoundary(bound);
            mPart.setPart(part);

            String cid[] = part.getHeader("Content-ID");
            if (cid != null && cid.length > 0) {
              mPart.setContentId(cid[0]);
            }
            
            parts.addElement(mPart);
            return;
          } else if (obj instanceof Multipart) {
            mp  = (Multipart) obj;
            count = mp.getCount();
            isAlt       = (mp.getContentType().toLowerCase().indexOf("multipart/alternative") >= 0);

            for (int j = 0; j < count; j++) {
              // The children get the boundary parsed from the outer part's own Content-Type, not
              // the inner multipart's boundary.
              getBodyParts(mp.getBodyPart(j), parts, isAlt, JavaMailWrapper.makePartNumber(sect, j + 1), boundary, includeNonText);
            }
            return;
          }
        } else if (obj instanceof InputStream) {
          // Stream content whose type contains text/ is read in 2048-byte chunks and turned into a
          // String with the platform default charset. A read error stops reading and keeps what
          // was read up to then.
          if (cType.indexOf("text/") >= 0) {
            InputStream inputStream = (InputStream) obj;

            /* Read the contents into a StringBuffer and then construct a string */
            int buffSize = 2048;
            byte[] rb = new byte[buffSize];
            StringBuffer isBuffer =new StringBuffer();
            boolean finished=false;
            int amountRead = 0;
            while(!finished) {
              try {
                amountRead = inputStream.read(rb);
                if(amountRead < 0) {
                  if (amountRead > 0) {
                    isBuffer.append(new String(rb, 0, amountRead));
                  }
                  finished=true;
                } else{
                  isBuffer.append(new String(rb, 0, amountRead));
                }
              } catch (java.io.IOException e) {
                finished=true;
                LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
              }
            }

            mPart = new MailPart(0, isBuffer.toString(), JavaMailWrapper.makePartNumber(sect, 1));
            mPart.setContentType(cType);
            mPart.setFileName(part.getFileName());
            mPart.setBoundary(bound);
            mPart.setPart(part);

            String cid[] = part.getHeader("Content-ID");
            if (cid != null && cid.length > 0) {
              mPart.setContentId(cid[0]);
            }

            if (encodingStrings != null) {
              for (int i = 0; i < encodingStrings.length; i++) {
                if (encodingStrings[i].toLowerCase().indexOf("base64") != -1) {
                  if ( (mPart.getFileName() == null || mPart.getFileName().trim().length() == 0) ){
                    mPart.setBase64Encoded(true);
                  }
                }
              }
            }
            parts.addElement(mPart);
            return;
          } else {
            // Binary stream: a TYPE_BINARY entry with empty text. With includeNonText false no
            // bytes are read, and the Part is kept so that extractFileFromEmail can stream it
            // later.
            mPart = new MailPart(MailPart.TYPE_BINARY, "", JavaMailWrapper.makePartNumber(sect, 1));
            mPart.setContentType(cType);
            mPart.setFileName(part.getFileName());
            mPart.setBoundary(bound);
            mPart.setPart(part);
            String cid[] = part.getHeader("Content-ID");
            if (cid != null && cid.length > 0) {
              mPart.setContentId(cid[0]);
            }
            if (!includeNonText) {
              mPart.setText("");
              mPart.setAttachmentPart(part);
              parts.addElement(mPart);
              return;
            }
            // A known size sets the buffer allocated through mPart.allocateBytes. An unknown size
            // (-1) is only logged, and no entry is added for the part.
            if (part.getSize() >= 0) {

              byte[] rb = mPart.allocateBytes(part.getSize());

              int amountRead = TGlob.inputStreamToBytes((InputStream)part.getContent(), rb);

              // If reading the decoded content returns -1, the Content-Transfer-Encoding header is
              // removed and the part's stream is read again without decoding.
              if (amountRead == -1) {
                part.removeHeader("Content-Transfer-Encoding");
                amountRead = TGlob.inputStreamToBytes(part.getInputStream(), rb);
              }
              if (amountRead != -1 && amountRead != rb.length) {
                byte[] rb1 = mPart.allocateBytes(amountRead);
                System.arraycopy(rb, 0, rb1, 0, amountRead);
              }
              if (cType != null && cType.toLowerCase().startsWith("text")) {
                mPart.setText(new String(rb));
              }
              parts.addElement(mPart);
              return;

            } else {
              LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Unable to determine part size");
            }
          }
        }
        return;
      } catch (IOException e) {
        throw new VelroniaException(e.getMessage(), e);
      } catch (MessagingException e) {
        throw new VelroniaException(e.getMessage(), e);
      }
  }
  
   /**
    * Extracts and returns the charset from the content type specified in the argument
    * @param contentType Content type string such text/html; charset="iso-8859-1"
    * @return the charset, or an empty string when none is found
    */
   public static String getCharsetFromContentType(String contentType) {
     if (contentType == null) {
       return "";
     }
     try {
       // The pattern matches charset= with an optional quote and the value. For text/html;
       // charset="iso-8859-1" the match is charset="iso-8859-1: the quote makes the value start at
       // index 9, while an unquoted value starts at 8. A bare charset= (length 8 or less) gives an
       // empty string.
       String s = PatternUtil.findFirst(contentType, "charset=\"?[^;\"\\s]*");
       if (s == null || s.length() <= 8) {
         return "";
       }
       if (s.indexOf("\"") > 0) {
         return CharsetUtil.normalize(s.substring(9));
       } else {
         return CharsetUtil.normalize(s.substring(8));
       }
     } catch (Exception e) {
       return "";
     }
   }

  /******************************************************************************
  * Gets all email body parts of the message with the given index, each part
  * as a separate MailPart in the vector
   *
   * @param msgNum
   * @param vec
   ******************************************************************************/
   public int getContents(int msgNum, Vector vec) throws VelroniaException {
    // Includes non-text parts, so binary attachments of known size are read into memory.
    return getContents(getMessage(msgNum), vec);
  }
  
  public static int getContents(Message msg, Vector vec) throws VelroniaException {
    // Defaults includeNonText to true.
    return getContents(msg, vec, true);
  }

	/***************************************************************************
	 * Gets all email body parts, each mime part as a separate MailPart in the vector
	 * @param msg Message instance
	 * @param parts receives the MailPart entries
	 * @return number of entries in parts, or -1 when a body part cannot be read
	 **************************************************************************/
	public static int getContents(Message msg, Vector parts, boolean includeNonText) throws VelroniaException {

	  if (parts == null) {
	    throw new VelroniaException("Vector \"parts\" is null. Cannot continue.");
	  }
	  Multipart mp;
	  Object obj  = null;
	  String boundary;
	  boolean isAlt   = false;

	    try {
	      try {
	        obj = msg.getContent();
	      } catch (IOException e) {
	        LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Orginal transfer encoding was garbage. It was changed to 8bit. Error message: " + e.getMessage());
	        // If decoding the body fails, the transfer encoding is forced to 8bit and the
	        // Content-Type parameters are dropped (text/plain; charset=x-bad becomes text/plain).
	        // The content is then read once more. This changes the message's own headers.
	        msg.setHeader("Content-Transfer-Encoding", "8bit");
	        String contentType = msg.getContentType();
	        if (contentType != null) {
	          int pos = contentType.indexOf(";");
	          if (pos > 0 ) {
	            msg.setHeader("Content-Type", contentType.substring(0, pos));
	          }
	        }
	        obj = msg.getContent();
	      }
	      // Top-level children are numbered 1, 2, 3 and receive the top-level boundary.
	      if(obj instanceof Multipart) {
	        mp      = (Multipart) obj;
	        isAlt   = (mp.getContentType().toLowerCase().indexOf("multipart/alternative") >= 0);
	        boundary= extractBoundary(mp.getContentType());

	        try {
	          for (int j = 0; j < mp.getCount(); j++) {
	            try {
	              // A VelroniaException from one child is discarded, so the remaining children are
	              // still collected.
	              getBodyParts(mp.getBodyPart(j), parts, isAlt, JavaMailWrapper.makePartNumber("", j + 1), boundary, includeNonText);
	            } catch (VelroniaException e) {
	            }
	          }
	        } catch (javax.mail.MessagingException e) {
	          // Only a failure in getCount or getBodyPart returns -1; the parts gathered before it
	          // stay in the vector.
	          LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Unable to get body part - Content type is " + mp.getContentType() + ". Message: " + e.getMessage());
	          return -1;
	        }
	      } else {
	        // A non-multipart message is handled as a single part numbered 1, so its text entry
	        // gets number 1.1.
	        getBodyParts(msg, parts, false, JavaMailWrapper.makePartNumber("", 1), "", includeNonText);
	      }
	    } catch (IOException e) {
	      throw new VelroniaException(e.getMessage(), e);
	    } catch (MessagingException e) {
	      throw new VelroniaException(e.getMessage(), e);
	    }
	    // Returns the vector size, which also counts any entries the caller had already put in
	    // parts.
	    return parts.size();
	}

	public String getLastError() {
	  return errMsg;
	}
  
  public MimeMessage getLastSentMimeMessage() {
    return lastSentMimeMessage;
  }

  /**
   * There is no range check: an index outside the loaded array throws
   * ArrayIndexOutOfBoundsException, and a null array (nothing opened) throws NullPointerException.
   */
  public Message getMessage(int i) {
    return messages[i];
  }

  /** --- Simple utility that returns the all recipients  --- */
  public String getMessageAllRecipients(int msgNum) throws VelroniaException {

    String r = "";

    Address as[] = null;
    // Like the other index accessors, only the upper bound is checked here.
    if (msgNum >= messages.length) {
      LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageAllRecipients is > than total messages");
      return "";
    }
    try {
      Message msg = getMessage(msgNum);
      as = msg.getAllRecipients();
      for (int i = 0; i < as.length; i++) {
        if (i > 0) {
          r += ", ";
        }
        r+= as[i].toString();
      }
    } catch (MessagingException e) {
      throw new VelroniaException(e.getMessage());
    }
    return r;
  }

  public Date getMessageDate(int msgNum) throws VelroniaException {
    Date date = null;

    if (msgNum >= messages.length) {
      LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageDate is > than total messages");
      return null;
    }

    try {
      // A missing sent date, or one that cannot be read, is replaced by the fixed value of 1
      // February 1970 in the default time zone, so a valid index yields a date rather than null.
      if (getMessage(msgNum).getSentDate() == null) {
        return new GregorianCalendar(1970, Calendar.FEBRUARY, 1).getTime();
      } else {
        date = getMessage(msgNum).getSentDate();
      }
    } catch (MessagingException e) {
      return new GregorianCalendar(1970, Calendar.FEBRUARY, 1).getTime();
    } catch (Exception e) {
      throw new VelroniaException(e.getMessage());
    }
    return date;
  }

	/** --- Returns message flags --- */
	public Flags getMessageFlags(int msgNum) throws VelroniaException {
    
		if (msgNum >= messages.length) {
			LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageFrom is > than total messages");
			return null; 
		}

		try {
			Message msg = getMessage(msgNum);
			return msg.getFlags();
    } catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
	}
	}

	/** --- Utility that gets the first sender  --- */
	public String getMessageFrom(int msgNum) {

	  if (msgNum >= messages.length) {
	    LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageFrom is > than total messages");
	    return "";
	  }
	  Address as[] = null;
	  String r = "";
	  Message msg = null;
	  try {
	    msg = getMessage(msgNum);
	    if ((as  = msg.getFrom()) == null) {
	      return "";
	    } else if (as.length > 0) {
	      r = as[0].toString();
	    }

	  } catch (MessagingException e) {
	    return "";
	  }
	  if (r == null) {
	    r = "";
	  }
	  return r;
	}

  public Date getMessageReceivedDate(int msgNum) throws VelroniaException {
    Date date = null;

    if (msgNum >= messages.length) {
      LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageDate is > than total messages");
      return null;
    }

    try {
      // Uses the same 1 February 1970 fallback as getMessageDate when the received date is missing
      // or cannot be read.
      if ( (date = getMessage(msgNum).getReceivedDate()) != null) {
        return date;
      } else {
        return new GregorianCalendar(1970, Calendar.FEBRUARY, 1).getTime();
      }
    } catch (MessagingException e) {
      return new GregorianCalendar(1970, Calendar.FEBRUARY, 1).getTime();
    } catch (Exception e) {
      throw new VelroniaException(e.getMessage());
    }
  }

  public String getMessageRecipientCC(int msgNum) {
    return getMessageRecipient(msgNum, Message.RecipientType.CC);
  }

  public String getMessageRecipientTo(int msgNum) {
    return getMessageRecipient(msgNum, Message.RecipientType.TO);
  }

  /**
   * Joins the parsed recipients of the given type with ", ".
   */
  public String getMessageRecipient(int msgNum, Message.RecipientType rt) {
    StringBuffer sb = new StringBuffer(128);
    if (msgNum >= messages.length) {
      LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageFrom is > than total messages");
      return "";
    }
    Message msg = null;
    Address as[] = null;
    try {
        msg = getMessage(msgNum);
        if ((as  = msg.getRecipients(rt)) == null) {
          return "";
        }
        for (int i = 0; i < as.length; i++) {
          if (i > 0) {
            sb = sb.append(", ");
          }
          sb.append(as[i].toString());
        }

    } catch (MessagingException e) {
      // Fall back to the raw recipient header when the recipients cannot be parsed
      try {
        as = null;
        // When parsing fails, the raw header named by the type (To, Cc or Bcc, from
        // RecipientType.toString) is used. Its values are joined with "; ", including a trailing
        // "; ".
        String[] recipients = getMessage(msgNum).getHeader(rt.toString());
        if (recipients == null) {
          return "";
        }
        StringBuffer tos = new StringBuffer(100);
        for (int i = 0; i < recipients.length; i++) {
          tos.append(recipients[i]).append("; ");
        }
        return tos.toString();
      } catch (MessagingException me) {
        return "";
      }
    }
    return sb.toString();
  }

  public int getMessageSize(int msgNum) throws VelroniaException {
    if (msgNum >= messages.length) {
      LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageSubject is > than total messages");
      return -1;
    }

    int size = -1;

    try {
      // getSize can return -1 when the store does not know the size.
      size = getMessage(msgNum).getSize();
    } catch (MessagingException e) {
      throw new VelroniaException(e.getMessage());
    }
    return size;
  }


	/** --- Utility that gets the subject  --- */
	public String getMessageSubject(int msgNum) {

	  if(msgNum >= messages.length) {
	    LoggingFW.log(Level.WARN_INT, this, "msgNum in getMessageSubject is > than total messages");
	    return "";
	  }
	  String sub = "";
	  try {
	    sub = getMessage(msgNum).getSubject();
	  } catch (MessagingException e) {
	    LoggingFW.log(Level.DEBUG_INT, this, "Error receiving subject for message number " + msgNum + ". Error: " + e.getMessage());
	  }
	  // A missing subject or a read failure gives an empty string, never null.
	  if(sub == null) {
	    sub = "";
	  }
	  return sub;
	}

  /**
  * Converts a byte [] to MimeMessage, without downloading it from POP3
  */
  public MimeMessage createMimeMessage(byte[] rawMsg) {

    // Parses with this instance's session. A parse failure is logged and returns null, so callers
    // must check the result.
    ByteArrayInputStream bais = new ByteArrayInputStream(rawMsg);
    MimeMessage msg = null;
    try {
      msg = new MimeMessage(session, bais);
    } catch (MessagingException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }
    return msg;
  }

	/*********************************************************************************************
	 * Creates a MimeMessage given the raw email
	 * @param rawMsg The raw email usually downloaded from POP3
	 * @return <code>MimeMessage</code> Mime Message representing the raw email
	 *********************************************************************************************/
	public MimeMessage createMimeMessage(String rawMsg) {

	  // String.getBytes uses the platform default charset, so non-ASCII raw text is encoded that
	  // way before parsing.
	  ByteArrayInputStream bais = new ByteArrayInputStream(rawMsg.getBytes());
	  MimeMessage msg = null;
	  try {
	    msg = new MimeMessage(session, bais);
	  } catch (MessagingException e) {
	    LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
	  }
	  return msg;
	}

	/**
	 * Creates a MimeMessage (offline) with the specified content and destination addresses. 
	 */
	public MimeMessage createMimeMessage(String toAddresses, String ccAddresses, 
	                                     String bccAddresses, String subject, String body, 
	                                     boolean asHtml, List attachments, boolean convertInlineImagesToNormal) throws VelroniaException {
	  
	  /*
	   * Base64 encoded "data:image" sources in the body are turned into inline attachments
	   * and the SRC is replaced with a "cid:" reference to them.
	   */
	  List matches = new ArrayList();
	  int i;
	  // Collects every src="data:image/..." attribute in body, with its start and end offsets.
	  if ((i = PatternUtil.findAll(body, "src=[\"']data:image/[^\"']*['\"]", matches)) > 0) {
	    StringBuffer sb = new StringBuffer();
	    int prevBreakingPoint = 0;
	    int pos1;
	    int pos2;
	    int pos3;
	    String imgEnc;
	    String base64EncodedBase;
	    boolean error = false;
	    
	    for (int k = 0; k < matches.size(); k++) {
	      imgEnc = ((RegexMatch) matches.get(k)).getMatchedString();
	      
	      // For src="data:image/png;base64,AAAA" the colon is at index 9, the semicolon follows
	      // image/png and the comma comes before the payload. The check needs pos2 > 7 and colon <
	      // semicolon < comma; a match that fails it is left unchanged in the body.
	      pos1 = imgEnc.indexOf(';');
	      pos2 = imgEnc.indexOf(':');
	      pos3 = imgEnc.indexOf(',');
	      
	      if (pos2 > 7 && pos1 > pos2 && pos3 > pos1) {
	        // Despite its name, size holds the MIME type between the colon and the semicolon, such
	        // as image/png, and becomes the attachment's content type.
	        String size = imgEnc.substring(pos2+1, pos1);
	        String enc  = imgEnc.substring(pos1+1, pos3);
	        // Any encoding other than base64 stops the conversion, and the original body is used.
	        // Attachments already added for earlier matches stay in the list.
	        if (!enc.equalsIgnoreCase("base64")) {
	          // Error in processing inline image
	          error = true;
	          break;
	        }
	        
	        // The payload runs from just after the comma to just before the closing quote.
	        base64EncodedBase = imgEnc.substring(pos3 + 1, imgEnc.length() - 1);
	        byte[] rawBase = Base64.decode(base64EncodedBase.toCharArray());
	        
	        /* Create an attachment */
	        InlineAttachment ia = new InlineAttachment();
	        // A random 15-character string is both the file name and the Content-ID, so the
	        // rewritten src="cid:<name>" refers to this part.
	        String fn = TGlob.getARandomString(15);
	        ia.setFileName(fn);
	        ia.setData(rawBase);
	        ia.setContentType(size);
	        ia.setContentId(fn);
	        
	        if (attachments == null) {
	          attachments = new ArrayList();
	        } 
          attachments.add(ia);
          
          // Body text between matches is copied unchanged and each data URI is replaced; for
          // example <img src="data:image/png;base64,AAAA"> becomes <img src="cid:<name>">.
          sb.append(body.substring(prevBreakingPoint, ((RegexMatch) matches.get(k)).getStart()));
          sb.append("src=\"cid:").append(fn).append("\"");
          prevBreakingPoint = ((RegexMatch) matches.get(k)).getEnd();
	      }
	    }
	    
  	  if (!error) {
  	    // The text after the last match is appended before handing off to the seven-argument
  	    // overload.
  	    sb.append(body.substring(prevBreakingPoint));
  	    return createMimeMessage(toAddresses, ccAddresses, bccAddresses, subject, sb.toString(), asHtml, attachments);
  	  }
	  }
	  
	  return createMimeMessage(toAddresses, ccAddresses, bccAddresses, subject, body, asHtml, attachments);
	}


	/**
	 * Creates a MimeMessage (offline) with the specified content and destination addresses. 
	 */
	public MimeMessage createMimeMessage(String toAddresses, String ccAddresses, 
	                                     String bccAddresses, String subject, String body, 
	                                     boolean asHtml, List attachments) throws VelroniaException {
	  MimeMessage msg = null;
	  
	  // prepareSendMsg sets recipients, subject, From, date and a plain-text body. For HTML the
	  // content is then replaced here.
	  msg = prepareSendMsg(toAddresses, ccAddresses, bccAddresses, subject, body);
	  
	  if (asHtml) {
	    try {
	      if (outboundMessageCharset != null) {
	        msg.setContent(body, "text/html; charset=" + outboundMessageCharset);
	      } else {
	        msg.setContent(body, "text/html");
	      }
	    } catch (MessagingException e) {
	      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
	    }
	  }
	  if (msg == null) {
	    return null;
	  }
	  if (attachments != null) {
	    try {
	      // attachFiles rebuilds the body from the same string, so the HTML or plain choice
	      // survives when the content becomes multipart.
	      attachFiles(msg, body, attachments, asHtml, false);
	    } catch (MessagingException e) {
	      throw new VelroniaException(e.getMessage(), e);
	    }
	  }

	  return msg;
	}

	/**
	 * Makes part number contiguous and dotted (for example 1.6.2.3). If partNumber is 1 and number is 4, the new part number is 1.4
	 */
	private static String makePartNumber(String partNumber, int number) {
	  // Examples: ("", 3) gives 3 and ("1.6", 2) gives 1.6.2. A prefix made only of whitespace
	  // counts as empty.
	  if (partNumber.trim().length() == 0) {
	    return String.valueOf(number);
	  }
	  return partNumber + "." + number;
	}

   
  /**
  * Returns the raw email including all headers, from this message
  */
  public String getRawEmail(int i) {
    // A message that is not a MimeMessage is logged and yields an empty string.
    MimeMessage mimeMessage;
    try {
      mimeMessage = (MimeMessage) getMessage(i);
      return getRfc822String(mimeMessage);
    } catch (ClassCastException e) {
      LoggingFW.log(Level.ERROR_INT, this, "The message type is not a Mime Message. ", e);
      return "";
    }
  }
  
  /**
   * Returns the raw email including all headers, from this message
   */
   public byte[] getRawEmailBytes(int i) {
     MimeMessage mimeMessage = null;
     // Unlike getRawEmail, a message that is not a MimeMessage throws ClassCastException here.
     // Write failures return null.
     mimeMessage = (MimeMessage) getMessage(i);
     ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
     try {
      mimeMessage.writeTo(baos);
      return baos.toByteArray();
    } catch (MessagingException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
      return null;
    } catch (IOException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
      return null;
    }
   }
   
   public static byte[] getRawEmailBytes(MimeMessage message) {
     
     ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
     try {
      message.writeTo(baos);
      return baos.toByteArray();
    } catch (MessagingException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
      return null;
    } catch (IOException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
      return null;
    }
   }
   
  /**
   * Serializes the whole message, headers included. Write errors are logged and give an empty
   * string.
   */
  public static String getRfc822String(MimeMessage mimeMessage) {
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
    try {
      mimeMessage.writeTo(baos);
      byte[] bytes = baos.toByteArray();
      try {
        final String contentType = mimeMessage.getContentType();
        // The bytes are decoded with the charset of the top-level Content-Type, so text/plain;
        // charset=UTF-8 decodes as UTF-8. With no charset, or one Java does not support, the
        // platform default charset is used.
        String charEnc = getCharsetFromContentType(contentType);
        if (charEnc == null || charEnc.trim().length() == 0) {
          LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", 
                        "Charset could not be parsed. " + mimeMessage.getContentType());
          return new String(bytes);
        }
        return new String(bytes, charEnc);
      } catch (Exception e) {
        LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "No character encoding found for " + 
                      mimeMessage.getEncoding() + " will replace it will default encoding. Content type: " + mimeMessage.getContentType());
        return new String(bytes);
      }
    } catch (MessagingException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
    } catch (IOException e) {
      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
    }
    return "";
   }
   
	/**
	 * Returns the raw message saved when the last message was sent, if saving was enabled
	 * @return string The raw message
	 */
	public String getRfcStringAfterMessageIsSent() {
		// Never returns null: an empty string stands for nothing saved.
		if (rfcStringAfterMessageIsSent == null) {
			return "";
		} else {
			return rfcStringAfterMessageIsSent;
		}
	}

  /**
   * Throws NullPointerException if no folder has been opened yet.
   */
  public String getSelectedFolderName() {
    return selectedFolder.getFullName();
  }

  public Session getSession() {
    return session;
  }

	/**
	 * Determines and returns the total number of messages in the named folder without opening it
	 * @param folderName
	 * @return the message count, -1 if the folder is not selectable
	 */
	public int getTotalMessageCount(String folderName) {
	  // Looks the folder up by the '/'-separated name stored by addUserFolders. An IMAP folder
	  // with the \Noselect attribute gives -1, an unknown name gives 0, and a server error is
	  // logged and gives 0.
	  Folder f = (Folder) userFolders.get(folderName);

	  if (!isFolderSelectable(f)) {
	    return -1;
	  }

	  int totalMessages = 0;
	  if (f == null) {
	    return 0;
	  }
	  try {
	    totalMessages = f.getMessageCount();
	  } catch (MessagingException e) {
	    LoggingFW.log(Level.ERROR_INT, this, "Unable to get message count. " + e.getMessage(), e);
	    totalMessages = 0;
	  }
	  return totalMessages;
	}
	
	/**
	 * Determines and returns the number of unread messages in the named folder without opening it
	 * @param folderName
	 * @return the unread message count, -1 if the folder is not selectable
	 */
	public int getUnreadMessageCount(String folderName) {
	  // Same lookup and results as getTotalMessageCount, but returns the folder's unread count.
	  Folder f = (Folder) userFolders.get(folderName);

    if (!isFolderSelectable(f)) {
      return -1;
    }
    
	  int totalMessages = 0;
	  if (f == null) {
	    return 0;
	  }
	  try {
	    totalMessages = f.getUnreadMessageCount();
	  } catch (MessagingException e) {
	    LoggingFW.log(Level.ERROR_INT, this, "Unable to get unread message count. " + e.getMessage(), e);
	    totalMessages = 0;
	  }
	  return totalMessages;
	}
 
	/**
	 * Builds the Session from scratch on each call, so it must run after the SMTP fields are set.
	 * All connects and reads time out after 60 seconds.
	 */
	protected void init()
	{
	  Properties props = new Properties();
	  // With SSL enabled the SMTP keys use the smtps prefix, for example mail.smtps.host and
	  // mail.smtps.port=465; sendMessage picks the transport by the same flag.
	  String protocol = this.enableSSLForSmtp ? "smtps" : "smtp";
	  props.put("mail." + protocol + ".host", smtpHost);
	  props.put("mail." + protocol + ".port", this.smtpPort + "");
	  props.put("mail." + protocol + ".connectiontimeout", "60000");
	  props.put("mail." + protocol + ".timeout", "60000");

    props.put("mail.pop3.connectiontimeout", "60000");
    props.put("mail.pop3.timeout", "60000");

    props.put("mail.imap.connectiontimeout", "60000");
    props.put("mail.imap.timeout", "60000");

	  if (enableTLSForSmtp) {
	    props.put("mail." + protocol + ".starttls.enable", "true");
	  }
	  String localhost = null;
	  // A mail.smtp.localhost system property sets the name sent in HELO/EHLO, under whichever
	  // prefix is in use.
	  if ( (localhost = System.getProperty("mail.smtp.localhost")) != null && localhost.length() > 0) {
	    props.put("mail." + protocol + ".localhost", localhost);
	  }
	  try {
	    // With authentication, the session gets an SmtpAuthenticator holding the raw user and
	    // password, and mail.<protocol>.auth makes the transport log in.
	    if (requiresSmtpAuth) {
	      props.put("mail." + protocol + ".auth", "true");
	      session = Session.getInstance(props, new SmtpAuthenticator(this.smtpUser, this.smtpPassword));
	    } else {
	      session = Session.getInstance(props, null);
	    }
	    if (url.length() > 0) {
	      // The password part of the URL is masked in the log
	      LoggingFW.log(Level.DEBUG_INT, this, "Connecting using URL: " + url.replaceFirst(":[^:@/]*@", ":****@"));
	      URLName theUrl = new URLName(url);
	      store = session.getStore(theUrl);
	    }
	  }
	  catch (NoSuchProviderException e) {
	    // If no provider exists for the protocol, the failure is only logged and store stays null.
	    LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
	  }
	  
	  if (LoggingFW.isDebugEnabled(this)) {
	    if (session != null) {
        session.setDebug(true);
      }
	  }
	}
  
  /**
   * Only IMAP folders are checked, against their LIST attributes; any other folder type, and null,
   * counts as selectable. A failure to read the attributes counts as not selectable.
   */
  private boolean isFolderSelectable(Folder f) {
    if ( f instanceof IMAPFolder ) {
      IMAPFolder f1 = (IMAPFolder) f;
      try {
        String[] attributes = f1.getAttributes();
        if (attributes != null) {
          for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].equalsIgnoreCase("\\noselect")) {
              return false;
            }         
          }
          return true;
        } else {
          return true;
        }
      } catch (MessagingException e) {
        LoggingFW.log(Level.ERROR_INT, this, "Unable to get unread message count. " + e.getMessage(), e);
        return false;
      }
    }
    return true;
  }
	
	/**
	 * Requires an '@' and a strict parse by InternetAddress.parse. The text may hold several
	 * comma-separated addresses, so "a@x, b@y" counts as valid.
	 */
	public static boolean isValidEmail(String email) {
    boolean valid = false;

    if (email != null && email.indexOf("@") != -1) {
      try {
        InternetAddress.parse(email, true);
        valid = true;
      } catch (AddressException e) {
      }
    }
    return valid;
	}
  
	/** ---
	* Opens a folder in READ_WRITE mode, falling back to READ_ONLY
	 * @param folderName to open
	 * @return int Number of messages in the folder, -1 on error
	 **************************************************************************/
	public int openFolder (String folderName) throws MessagingException {
	  
	  // Opening goes through the default folder. getFolder returns a handle without checking that
	  // the folder exists; problems show up in the selectable check or in open.
	  selectedFolder = store.getDefaultFolder();
    
	  if (selectedFolder == null) {
	    errMsg = "No default folder";
	    return -1;
	  }
	  selectedFolder = selectedFolder.getFolder(folderName);
	  if (selectedFolder == null) {
	    errMsg = folderName + " folder not available";
	    return -1;
	  }
    
    if (!isFolderSelectable(selectedFolder)) {
      this.errMsg = folderName + " is not selectable";
      return -1;
    }
    
	  try {
	    // READ_WRITE is tried first so flags and deletions work. A server that refuses it gets
	    // READ_ONLY, and a second failure propagates.
	    selectedFolder.open(Folder.READ_WRITE);
	  } catch(MessagingException e) {
      LoggingFW.log(Level.INFO_INT, this, "Unable to open folder in READ_WRITE. " + e.getMessage());
      selectedFolder.open(Folder.READ_ONLY);
    }
	  // messages is filled here, so the index accessors work right after connect without calling
	  // fetchAll.
	  messages = selectedFolder.getMessages();
	  return selectedFolder.getMessageCount();
	}

  
  /*
  --------------------------------------------------------------------------
  SERVICE METHOD
   */
  public static String [] parseEmails(String emailAddresses) {


    // Strict parse of a comma-separated list into bare addresses: "Ann <a@x>, b@y" gives [a@x,
    // b@y]. Any invalid address makes the whole result null.
    InternetAddress[] addresses;
    try {
      addresses = InternetAddress.parse(emailAddresses, true);
      if (addresses == null) {
        return null;
      }
      String emails[] = new String[addresses.length];
      for (int i = 0; i < addresses.length; i++) {
        emails[i] = addresses[i].getAddress();
      }
      return emails;
    } catch (AddressException e) {
      LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage());
      return null;
    }
  }
  
  /**
  * Parses the raw bytes and prepares the email for the forwarding. This method supports multi-part messages
  */
  public MimeMessage prepareForward(String rawEmail, String emailAddresses, String personalNote) throws MessagingException, UnsupportedEncodingException {
    // Parses the raw text with this instance's session first.
    return prepareForward(createMimeMessage(rawEmail), emailAddresses, personalNote);
  }

	/**
	 * Prepares the email for the forwarding, attaching the original as message/rfc822. This method supports multi-part messages
	 */
	public MimeMessage prepareForward(MimeMessage originalMessage, String emailAddresses, String personalNote) throws MessagingException, UnsupportedEncodingException {
  
	  MimeBodyPart mbp1 = new MimeBodyPart();
	  // The original is attached whole as a message/rfc822 part, so its headers and attachments
	  // travel with it.
	  mbp1.setContent(originalMessage, "message/rfc822");
  
	  MimeMessage finalMessage = new MimeMessage(session);
  
	  Multipart mp = new MimeMultipart();
  
	  // A non-empty note becomes the first part, as plain text, ahead of the attached original.
	  if (personalNote != null && personalNote.length() > 0) {
	    MimeMessage note = new MimeMessage(session);
	    note.setText(personalNote);
	    MimeBodyPart mbpNote = new MimeBodyPart();
	    mbpNote.setContent(personalNote, "text/plain");
	    mp.addBodyPart(mbpNote);
	  }
  
	  // Add parts to the multipart
  
	  mp.addBodyPart(mbp1);
  
	  // Put parts in message
	  finalMessage.setSubject("FWD: " + originalMessage.getSubject());
	  // From is built from this instance's email and actualName. The subject set just above is the
	  // original's with "FWD: " in front.
	  InternetAddress from = new InternetAddress(email, actualName);
	  finalMessage.setFrom(from);
	  finalMessage.setContent(mp);
	  // emailAddresses is parsed by setRecipients as a comma-separated list.
	  finalMessage.setRecipients(MimeMessage.RecipientType.TO, emailAddresses);
	  if (xeamsHeader) {
	    // Adds the same kind of X-BYPSHEADER value that prepareSendMsg adds.
	    finalMessage.addHeader("X-BYPSHEADER", BYPASS_HEADER_SEED*TGlob.getARandomInt(1000, 10000) + "");
	  }
  
	  return finalMessage;
	}

  @SneakyThrows
  public byte[] prepareManualMessageWithAttachments(OutgoingMessage msg) {
    // Builds the message with msg's html flag, attaches its files, and returns the RFC 822 bytes
    // without sending. @SneakyThrows lets messaging errors escape without being declared.
    String to = msg.getTo();
    String cc = msg.getCc();
    String bc = msg.getBcc();
    String subject = msg.getSubject();
    String body = msg.getBody();
    MimeMessage theSentMsg = prepareSendMsg(to, cc, bc, subject, body, msg.html);

    if (msg.getAttachments() != null && msg.getAttachments().size() > 0 ) {
      attachFiles(theSentMsg, msg.getBody(), msg.getAttachments(), msg.html, false);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    theSentMsg.writeTo(baos);
    return baos.toByteArray();
  }
  
  /**
   * Builds raw message text by hand: CRLF-terminated headers, a blank line, then the body as
   * given. Values are inserted as passed, without any encoding, and Bcc is written into the
   * headers when present.
   */
  public static String prepareManualMessage(String body, String oSubject, String actualTo, String oCC, String oBCC, String oActualName, String oEmail, boolean isHTML) {
    
    String fieldBreaker = "\r\n";
    
    if (body == null) {
      return "";
    }
    
    MailDateFormat mdf = new MailDateFormat();
    
    StringBuffer sb = new StringBuffer(body.length() + 2048);
    sb.append("From: ").append("\"").append(oActualName).append("\"").append(" <").append(oEmail).append(">").append(fieldBreaker);
    sb.append("Subject: ").append(oSubject).append(fieldBreaker);
    sb.append("To: ").append(actualTo).append(fieldBreaker);
    // MailDateFormat writes the current time in RFC 822 date form.
    sb.append("Date: ").append(mdf.format(new Date(System.currentTimeMillis()))).append(fieldBreaker);
    
    if (oCC != null && oCC.trim().length() > 0)  {
      sb.append("Cc: ").append(oCC).append(fieldBreaker);
    }
    
    if (oBCC != null && oBCC.trim().length() > 0)  {
      sb.append("Bcc: ").append(oBCC).append(fieldBreaker);
    }
    
    if (isHTML) {
      sb.append("Content-Type: text/html").append(fieldBreaker);
    } else {
      sb.append("Content-Type: text/plain").append(fieldBreaker);
    }
    
    sb.append("Content-Transfer-Encoding: 7bit").append(fieldBreaker);
    sb.append("MIME-Version: 1.0").append(fieldBreaker);
    
    sb.append(fieldBreaker);
    sb.append(body);
    

    return sb.toString(); 
    
  }

	/**
	 * Returns the reply recipients, the reply subject and the original text quoted with "> ".
	 * For multipart content the first text/plain part is quoted.
	 */
	public String[] prepareReply(int messageNumber, boolean replyToAll) throws VelroniaException {

	  // result[0] holds the comma-separated bare reply addresses, result[1] the subject and
	  // result[2] the quoted text. A null reply leaves all three null.
	  String[] result = new String[3];
	  Message replyMessage = null;
	  MimeMultipart multipart = null;
	  String text = null;

	  try {
	    // JavaMail's reply fills the recipients from Reply-To or From, plus all other recipients
	    // when replyToAll is set, and puts Re: in front of the subject.
	    if ((replyMessage = getMessage(messageNumber).reply(replyToAll)) == null) {
	      return result;
	    }
	    if (replyMessage.getAllRecipients() != null) {
	      Address[] addresses = replyMessage.getAllRecipients();
	      StringBuffer sb = new StringBuffer();
	      for (int i = 0; i < addresses.length; i++) {
	        if (addresses[i] instanceof InternetAddress) {
	          if (i > 0) {
	            sb.append(", ");
	          }
	          sb.append(((InternetAddress) addresses[i]).getAddress());
	        }
	      }
	      result[0] = sb.toString();
	    }
	    if (replyMessage.getSubject() != null) {
	      result[1] = replyMessage.getSubject();
	    } else {
	      result[1] = "Re: ";
	    }
  
	    Object content =  getMessage(messageNumber).getContent();
	    if (content instanceof String) {
	      text = (String) content;
	      // Quoting puts "> " before the first line and after every newline, so "hi\nbye" becomes
	      // "> hi\n> bye".
	      result[2] = TGlob.replaceStr("> " + text, "\n", "\n> ");
	    } else if (content instanceof MimeMultipart) {
	      result[2] = ""; 
	      multipart = (MimeMultipart) content;
	      // Only direct children are checked, and the first text/plain one is quoted. A body
	      // nested deeper, such as inside a multipart/alternative within multipart/mixed, gives
	      // empty text.
	      for (int i = 0; i < multipart.getCount(); i++) {
	        Part bp = multipart.getBodyPart(i);
	        String mt = bp.getContentType();
	        Object content1 = bp.getContent();
	        if (mt != null && mt.toLowerCase().startsWith("text/plain")) {
	          text = (String) content1;
	          result[2] = TGlob.replaceStr("> " + text, "\n", "\n> ");
	          break;
	        }
       }
    } else {
           result[2] = ""; 
       }

	  }  catch (MessagingException e) {
	    throw new VelroniaException(e.getMessage(), e);
	  } catch (IOException e) {
	    throw new VelroniaException(e.getMessage(), e);
	  } catch (Exception e) {
	    throw new VelroniaException(e.getMessage(), e);
	  }
	  return result;
	}

	/**
	 * Builds the HTML block used when replying to the message with the given index: a table with
	 * From, Sent, To and Subject followed by the original body. Only the body element's content is kept;
	 * plain text is wrapped in pre when useTextOnly is set.
	 * 
	 * @param msgIndex
	 * @param useTextOnly
	 * @return the HTML, or an empty string when the message has no body
	 */
    public String prepareReplyForHtml(int msgIndex,  boolean useTextOnly) {

      StringBuffer result = new StringBuffer(4096);
      String partSeparator = "---JavaMailWrapper Part Separator---";
      // Parts are joined with a marker string so that the first part can be cut out below.
      // isConverted is true when no HTML part was found.
      boolean isConverted = getBodyAsTextCleaned(getMessage(msgIndex), result, partSeparator);
      
      if (result.length() == 0) {
        return "";
      }
      
      int separatorPos;
      String cleanup = result.toString();
      // Keep only the first of the collected parts
       if ((separatorPos = cleanup.indexOf(partSeparator)) >= 0) {
         // Only text before the first marker is kept, so a body followed by a named text
         // attachment keeps just the body.
         cleanup = cleanup.substring(0, separatorPos);
       }
      
      
      // The pattern needs a space after body, so a bare <body> tag is not matched and the whole
      // text is kept.
      String regexBody = "<body [^>]*>";
      List matches = new ArrayList(5);
      int i;
      if ((i = PatternUtil.findAll(cleanup, regexBody, matches)) > 0) {
        // If the body is present, we want to use body content only
        RegexMatch r0 = (RegexMatch) matches.get(0);
        // Keeps what follows the opening tag and, when a lowercase </body> is found, cuts the text
        // there.
        cleanup = cleanup.substring(r0.getEnd());
        int pos = cleanup.indexOf("</body>");
        if (pos > 0) {
          cleanup = cleanup.substring(0, pos);
        }
      }
      result.setLength(0);
      result.append("<br><br><br>");
      result.append("<hr>");
      
      result.append("<table cellspacing='2' cellpadding='0'>");
      
      try {
        // Header values are HTML-escaped. The Sent row uses the received date, which can be the
        // 1970 fallback. A VelroniaException skips the remaining rows, but the table is still
        // closed.
        result.append("<tr bgcolor='White'><td><b>From: </b></td><td>").append(TGlob.fixHtmlString(getMessageFrom(msgIndex))).append("</td></tr>");
        result.append("<tr bgcolor='White'><td><b>Sent: </b></td><td>").append(TGlob.formatDate(getMessageReceivedDate(msgIndex).getTime())).append("</td></tr>");
        result.append("<tr bgcolor='White'><td><b>To: </b></td><td>").append(TGlob.fixHtmlString(getMessageAllRecipients(msgIndex))).append("</td></tr>");
        result.append("<tr bgcolor='White'><td><b>Subject: </b></td><td>").append(TGlob.fixHtmlString(getMessageSubject(msgIndex))).append("</td></tr>");
      } catch (VelroniaException e) {
        LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
      }
      
      result.append("</table>");
  
      result.append("<p>");
      
      // Plain text goes inside pre only when no HTML was found and useTextOnly is set; otherwise
      // the text is inserted as it is.
      if (isConverted && useTextOnly) {
        result.append("\r\n<pre>\r\n").append(cleanup).append("</pre>");
      } else {
        result.append(cleanup);
      }
      
      return result.toString();
    }

  
  protected MimeMessage prepareSendMsg(String toAddresses, String ccAddresses, String bccAddresses, 
                                        String subject,String body) throws VelroniaException {
    
    // Defaults to a plain-text body.
    return prepareSendMsg(toAddresses, ccAddresses, bccAddresses, subject, body, false);
  }

   /**
   * Prepares a message for the outgoing. This is a helper method.
   * @param toAddresses
   * @param ccAddresses
   * @param bccAddresses can be null or empty string
   * @param subject
   * @param body
   * @param html
   * @return A MimeMessage representing the fresh message
   */
  protected MimeMessage prepareSendMsg(String toAddresses, String ccAddresses, 
                                        String bccAddresses, String subject, String body, boolean html) throws VelroniaException {
    
    // Requires the session built by init().
    if (session == null) {
      throw new VelroniaException("No session available. Must establish connection first");
    }
    
    
    MimeMessage sendMsg = new MimeMessage(session);
    
    InternetAddress ccRecipients[] = null;
    InternetAddress bccRecipients[] = null;
    // At least one of To, Cc or Bcc must be non-blank. Blank ones are still parsed below and add
    // no addresses.
    if ((toAddresses == null || toAddresses.trim().equals("")) && 
        (ccAddresses == null || ccAddresses.trim().equals("")) &&
        (bccAddresses == null || bccAddresses.trim().equals("")) ) {
      throw new VelroniaException("No recipient specified");
    }
    try {

      // TO
      if (toAddresses != null) {
        // Parsing is not strict (false), so loosely formatted lists are accepted. An
        // AddressException still ends in a VelroniaException.
        InternetAddress[] toRecipients = InternetAddress.parse(toAddresses, false);
        sendMsg.setRecipients(Message.RecipientType.TO, toRecipients);
      }

      // CC 
      if (ccAddresses != null) {
        ccRecipients = InternetAddress.parse(ccAddresses, false);
        sendMsg.setRecipients(Message.RecipientType.CC, ccRecipients);
      }
      // Bcc
      if (bccAddresses != null) {
        bccRecipients = InternetAddress.parse(bccAddresses, false);
        sendMsg.setRecipients(Message.RecipientType.BCC, bccRecipients);
      }
      // Subject 
      if (subject != null) {
        sendMsg.setSubject(subject);
      }

      // The URLName built from url is used only for the debug log of host and user.
      URLName theUrl = new URLName(url);
      
      LoggingFW.log(Level.DEBUG_INT, this, "Host name = " + theUrl.getHost() + ", user name = " + theUrl.getUsername());
      
      // From comes from email and actualName; an SMTP-only instance has both empty until setEmail
      // and setActualName are called.
      sendMsg.setFrom(new InternetAddress(email, actualName));
      sendMsg.setSentDate(new Date(System.currentTimeMillis()));

      // Set content
      if (body != null) {
        if (html) {
          // HTML bodies are set as UTF-8 text/html. Plain bodies use setText, which chooses the
          // charset itself.
          sendMsg.setText(body, "UTF-8", "html");
        } else {
          sendMsg.setText(body);
        }
      }

      if (xeamsHeader) {
        // The header value is BYPASS_HEADER_SEED times a random integer from
        // TGlob.getARandomInt(1000, 10000).
        sendMsg.addHeader("X-BYPSHEADER", BYPASS_HEADER_SEED*TGlob.getARandomInt(1000, 10000) + "");
      }
    } catch (UnsupportedEncodingException e) {
      throw new VelroniaException(e.getMessage(), e);
    } catch (AddressException e) {
      throw new VelroniaException(e.getMessage());
    } catch (MessagingException e) {
      throw new VelroniaException(e.getMessage());
    }
    
    return sendMsg;    
  }
  
	/**
	 * Static variant of send email that always adds the bypass header.
	 * @see #sendMessage(String, String, String, String, String, String, String, String, boolean, boolean, boolean, MessageSenderListener)
	 */
  public static MimeMessage sendMessage(String dnsServer, String body, String subject, String toAddresses, String ccAddresses, 
															  String bccAddresses, String actualName, String email, 
															  boolean asHtml, boolean useMX, MessageSenderListener msl) throws VelroniaException
	{
	  // Always passes true for addBypassHeader.
	  return sendMessage(dnsServer, body, subject, toAddresses, ccAddresses, bccAddresses, actualName, email, asHtml, useMX, true, msl);
	}

  /**
   * Attempts to send an email message directly to the MX servers of the first recipient's domain, trying them in
   * order of priority. When useMX is false the message is only prepared against localhost and not sent.
   * @param dnsServer DNS server used for the MX lookup
   * @param toAddresses recipients; cc is used when empty, and bcc only names the domain when both are
   * @param msl receives the server used and the number of attempts, can be null
   * @return the prepared message
   */
  public static MimeMessage sendMessage(String dnsServer, String body, String subject, String toAddresses, String ccAddresses, 
                              String bccAddresses, String actualName, String email, 
                              boolean asHtml, boolean useMX, boolean addBypassHeader, 
                              MessageSenderListener msl) throws VelroniaException
  {
    
    
    // LocalDNS is refreshed before resolving.
    LocalDNS.getInstance().refresh(); // Make sure we are hitting right server
    if ((toAddresses == null || toAddresses.trim().length() == 0)) {
      toAddresses = ccAddresses;
    }
    // Bcc recipients only name the domain; they stay out of the To header
    String domainAddresses = toAddresses;
    if ((toAddresses == null || toAddresses.trim().length() == 0)) {
      domainAddresses = bccAddresses;
    }
    
    // Based on the choice, we can either do domain based on MX record lookup or try the localhost
    List mxRecords = null;
    if (useMX) {
      // MX records for the domain are looked up through the given DNS server.
      mxRecords = DNSLookup.getAllIpFromMXRecord(dnsServer, extractDomain(domainAddresses));
    } else {
      // Manually construct the MXRecord
      MXRecord mxRecord = new MXRecord();
      // Without an MX lookup, a single hand-made record points at 127.0.0.1. sendViaServer then
      // gets send = useMX = false, so the message is only prepared, not sent.
      mxRecords = new ArrayList(1);
      mxRecord.setDomainName(extractDomain(domainAddresses));
      mxRecord.setHostName("localhost");
      mxRecord.setIp("127.0.0.1");
      mxRecord.setPriority(0);
      mxRecords.add(mxRecord);
    }
  
  
    // An empty MX list is reported as a VelroniaException naming the domain.
    if (mxRecords.size()==0) {
      throw new VelroniaException("No MX record found for " + extractDomain(domainAddresses));
    }
    
    
    /** Sort them according to their priority. The priority is in ascending order where lower number indicates higher priority **/
    Collections.sort(mxRecords);
    MimeMessage mm = null;
    MXRecord mx  = null;
    
    int attemptNumber = 0;
    
    // Servers are tried in ascending priority until one accepts. Each failure is logged and the
    // next server is tried; the exception from the last server is thrown. attemptNumber counts the
    // tries, so a failure on the first of three records and success on the second reports 2.
    for (int i = 0; i < mxRecords.size(); i++) {
      mx = (MXRecord) mxRecords.get(i);
      attemptNumber += 1;
      try {
        // Each attempt builds a new wrapper aimed at the record's IP on port 25.
        mm = sendViaServer(body, subject, toAddresses, ccAddresses, bccAddresses, actualName, email, asHtml, useMX, addBypassHeader, mx.getIp());
        if (msl != null) {
          msl.setActualHost(mx.getIp());
          msl.setMXPriority(mx.getPriority());
        }
        break;
      } catch (VelroniaException e1) {
        if (i == mxRecords.size() - 1) {
          throw e1;
        } else {
          LoggingFW.log(Level.INFO_INT, "com.velronia.commons.net.mail.JavaMailWrapper", 
              "Unable to send email to " + toAddresses + ", " + 
              "will try a different SMTP server. " +
              "Current server = " +  
              mx.getIp() + ", priority = " + mx.getPriority() + ". Errro = " + e1.getMessage());
        }
      }
    } 
    if (msl != null) {
      msl.setAttemptNumber(attemptNumber);
    }
    return mm;
  }
  
  @SneakyThrows
  public static void saveMimeMessageToFile(MimeMessage mm, File fileName) {
    // The stream is closed in finally even when writing fails. Errors escape undeclared through
    // @SneakyThrows.
    FileOutputStream fos = null;
    fos = new FileOutputStream(fileName);
    try {
      mm.writeTo(fos);
    } finally {
      fos.close();
    }
  }
		
	
	/**
	 * Prepares the message and, when send is set, sends it through the given server
	 * @param body
	 * @param subject
	 * @param toAddresses
	 * @param ccAddresses
	 * @param bccAddresses
	 * @param actualName
	 * @param email
	 * @param asHtml
	 * @param send
	 * @param xeamsHeader
	 * @param destinationServer
	 * @return the prepared message
	 * @throws VelroniaException
	 */
	private static MimeMessage sendViaServer(String body, String subject, String toAddresses, String ccAddresses, 
							 String bccAddresses, String actualName, String email, boolean asHtml, boolean send, 
							 boolean xeamsHeader, String destinationServer) throws VelroniaException {
		
		MimeMessage msg = null;
		// An empty server is fatal only when sending; with send false the message is still
		// prepared.
		if ((destinationServer == null || destinationServer.trim().length() == 0) &&
				send) {
			throw new VelroniaException("No MX record found for domain '" + extractDomain(toAddresses) + "'. " +
																		 "Most likely cause of this error is either an invalid domain name " +
																		 "or a misconfiguration in DNS.");
		}
				
		// A throwaway SMTP-only instance without authentication targets destinationServer, on port
		// 25 unless the string holds host:port.
		JavaMailWrapper jmw = new JavaMailWrapper(destinationServer, "", "", false);
		jmw.setActualName(actualName);
		jmw.setEmail(email);
		jmw.xeamsHeader = xeamsHeader;
		try {
			msg = jmw.prepareSendMsg(toAddresses, ccAddresses, bccAddresses, subject, body);    
			if (asHtml) {
				// An HTML body replaces the plain body after preparation, with no charset given.
				msg.setContent(body, "text/html");
			}
			if (send) {
				jmw.sendMessage(msg);
			}
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		
		return msg;
	}


	/**
	 * Sends raw email bytes. With an X-SMCustomAuth header the SMTP server given there is used; otherwise
	 * the email is delivered directly to each recipient's MX server (or the server in X-SMDestinationServer).
	 * @param serverPartition DNS server used for the MX lookup
	 * @param emailBody
	 * @param addHeader whether to add the bypass header
	 * @return true when sent
	 */
	@SneakyThrows
	public static boolean sendMessage(String serverPartition, EmailBodyBytes emailBody, boolean addHeader) throws JavaMailWrapperSendException {
      String header = emailBody.getMessageHeader();
      
      // X-SMCustomAuth anywhere in the header text hands delivery to
      // sendMessageUsingCustomCredentials, which relays through the SMTP server named in that
      // header.
      if (header.indexOf("X-SMCustomAuth") >= 0) {
        sendMessageUsingCustomCredentials(emailBody);
        return true;
      }
      
      String destinationServer = null;
      // An X-SMDestinationServer header fixes the target server, so no MX lookup is made.
      if (header.indexOf("X-SMDestinationServer") >= 0) {
        destinationServer = EmailBodyBytes.getOneHeaderValue(header, "X-SMDestinationServer");
      }
      
      JavaMailWrapper mailWrapper = new JavaMailWrapper("", "", "", false);
      MimeMessage rawMessage = mailWrapper.createMimeMessage(emailBody.getRawEmail());
      String rcpts[] = null;
      Address[] recipients = null;
      boolean bypassSMRecipent = false;

      try {
        // X-SMRecipient values that parse replace the To recipients as the delivery list.
        // Otherwise To is required, so a message with only Cc or Bcc fails here.
        if ((rcpts = rawMessage.getHeader("X-SMRecipient")) != null && 
            (recipients = JavaMailWrapper.strToAddress(rcpts)) != null) {
          bypassSMRecipent = true;
        } else if ((recipients = rawMessage.getRecipients(Message.RecipientType.TO)) == null) {
          throw new VelroniaException("No recipient specified for the email");
        }

        InternetAddress emailAddressFrom = null;
        Address[] fromAddresses = null;
        String from = null;
        Address envelopeSender = null;

        try {
          fromAddresses = rawMessage.getFrom();
          envelopeSender = rawMessage.getSender();
        } catch (MessagingException e1) {
          
        }
        

        /* Extract Sender's email from the From address
         */
        if (fromAddresses != null && fromAddresses.length > 0) {
          try {
            // The envelope sender starts as the bare address of the first From entry, or empty
            // when From is missing or cannot be parsed.
            from = fromAddresses[0].toString();
            emailAddressFrom = new InternetAddress(from);
            from = emailAddressFrom.getAddress();
          } catch (javax.mail.internet.AddressException e1) {
             from = "";
             LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e1.getMessage());
          } catch (Exception e1) {
             from = "";
             LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e1.getMessage());
          }
        } else {
          from = "";
        }
        
        // A valid Sender header takes precedence over From
        if (envelopeSender != null) {
          // A valid Sender header overrides From as the envelope sender.
          if (isValidEmail(envelopeSender.toString())) {
            try {
              emailAddressFrom = new InternetAddress(envelopeSender.toString());
              from = emailAddressFrom.getAddress();
            } catch (Exception e) {
              
            }
          }
        }


        /* ====================================================
        Handle Mailing Lists
        */
        String mailingList = null;
        // A non-empty X-SM_MAILING_LIST header, with several values joined by commas, replaces the
        // envelope sender.
        if ((mailingList = rawMessage.getHeader("X-SM_MAILING_LIST", ",")) != null &&
            mailingList.length() >0) {
          from = mailingList;
        }

        /* ====================================================
        TRACK DELIVERY<BR>
        ======================================================= */
        String bounce = null;
        // With X-SM_TRACK_RETURN set, RecipientTracker derives the envelope sender from that value
        // and the current sender.
        if ((bounce = rawMessage.getHeader("X-SM_TRACK_RETURN", ",")) != null && bounce.trim().length() != 0) {
          from = RecipientTracker.getInstance().getReturnPath(bounce, from);
        }

        for (int i = 0; i <  recipients.length; i++) {
          InternetAddress ia = (InternetAddress) recipients[i];
          LocalDNS.getInstance().refresh();
          // destinationServer is resolved by MX lookup only while it is null.
          if (destinationServer == null) {
            destinationServer = DNSLookup.getIpFromMXRecord(serverPartition, extractDomain(ia.getAddress()));
          }
          // No usable server stops the whole delivery with a JavaMailWrapperSendException.
          if (destinationServer == null || destinationServer.trim().length() == 0) {
            // No destination was found
            if (System.getProperty("smtp.mxfailure.fatal", "false").equals("true")) {
              // The exception code is 1 when the smtp.mxfailure.fatal property is true and 2
              // otherwise, so callers can tell the two settings apart.
              throw new JavaMailWrapperSendException(1, "No MX record found for " + extractDomain(ia.getAddress()));
            }
            throw new JavaMailWrapperSendException(2, "No MX record found for " + extractDomain(ia.getAddress()));
          }
          // Take the X-SMRecipient header out before delivery unless configured otherwise
          if (bypassSMRecipent && System.getProperty("smtp.smheader.include", "false").equals("false")) {
            // Unless smtp.smheader.include is set to something other than false, X-SMRecipient is
            // removed from the stored header text before delivery.
            emailBody.alterMessageHeader(removeSMRecipientHeader(emailBody.getMessageHeader()));
          }
          if (addHeader) {
            String hd = emailBody.getMessageHeader();
            if (hd != null && hd.length() > 0) {
              // Any existing X-BYPSHEADER is removed and a new one is put first, so repeated
              // passes for several recipients leave only one such header.
              hd = removeEmailHeader("X-BYPSHEADER", hd);
            }
            emailBody.alterMessageHeader("X-BYPSHEADER: " + (BYPASS_HEADER_SEED*TGlob.getARandomInt(1000, 10000)) + "\r\n" + hd.trim());
          }
          // sendMessageDirect delivers emailBody to this one recipient with the envelope sender
          // computed above.
          JavaMailWrapper.sendMessageDirect(emailBody, ia.getAddress(), from);
          LoggingFW.log(Level.DEBUG_INT, "com.velronia.commons.net.mail.JavaMailWrapper", "Successfully sent an email to " + ia.getAddress() + " using " + destinationServer + " as SMTP server");
        }
        return true;
        
      } catch (MessagingException e) {
        throw new VelroniaException(e.getMessage(), e);
      }
	}
	
	/**
	 * Creates and sends a new email without attachments
	 */
	public boolean sendMessage(String toAddresses, String ccAddresses, String bccAddresses, 
								 String subject, String body, boolean asHtml) throws VelroniaException {
								 
		return sendMessage(toAddresses, ccAddresses, bccAddresses,
											subject, body, asHtml, null); 
	}
	
	/**
	 * Creates and attempts to send a new email out
	 * @param toAddresses
	 * @param ccAddresses
	 * @param bccAddresses can be null or empty string
	 * @param subject
	 * @param body
	 * @param asHtml
	 * @param attachments
	 * @return
	 * @throws VelroniaException
	 */
	public boolean sendMessage(String toAddresses, String ccAddresses, String bccAddresses, 
								 String subject, String body, boolean asHtml, List attachments) throws VelroniaException {
		
	  // A null body is rejected up front. createMimeMessage also sets From, and
	  // sendMessage(Message) reports failure by throwing, so this method either returns true or
	  // throws.
	  if (body == null) {
	    throw new VelroniaException("Email body cannot be null");
	  }
	  MimeMessage message = createMimeMessage(toAddresses, ccAddresses, 
		                                  bccAddresses,subject, body, 
		                                  asHtml, attachments);
	  sendMessage(message);                                           
    
		return true;
	}


	/**
	 * Creates and sends a new plain text email
	 */
	public boolean sendMessage(String toAddresses, String ccAddresses, String bccAddresses, 
								 String subject, String body) throws VelroniaException {
								 
		// Plain text, no attachments.
		return sendMessage(toAddresses, ccAddresses, bccAddresses, subject, body, false);
	}

	/**
	 * Removes all occurrences of the named header using JavaMail's header parser
	 * @param headerName
	 * @param headers raw header text
	 * @return the remaining header lines, each ending with CRLF; the original text if it cannot be parsed
	 */
	public static String removeEmailHeader(String headerName, String headers) {
	  // Header names match ignoring case through InternetHeaders. Each remaining line is trimmed
	  // and ends with CRLF, so "A: 1\r\nB: 2\r\n" without B gives "A: 1\r\n". A null name or
	  // header text gives null.
	  if (headerName == null || headers == null) {
	    return null;
	  }
	  StringBuffer sb = new StringBuffer(headers.length());
	  try {
	    InternetHeaders ih = new InternetHeaders(TGlob.strToInputStream(headers));
	    ih.removeHeader(headerName);
	    Enumeration lines = ih.getAllHeaderLines();
	    while (lines.hasMoreElements()) {
	      String line = (String) lines.nextElement();
	      if (line != null && line.trim().length() > 0) {
	        sb.append(line.trim()).append("\r\n");
	      }
	    }
	  } catch (MessagingException e) {
	    LoggingFW.log(Level.ERROR_INT, "com.velronia.commons.net.mail.JavaMailWrapper", e.getMessage(), e);
	    return headers;
	  }
	  return sb.toString();
	}

	/**
	 * Removes a header line by plain text search in the header section (before the first blank line).
	 * When removeAll is set, every occurrence is removed.
	 */
	public static String removeEmailHeaderManual(String headerName, String rawEmail, boolean removeAll) {
	  // Each pass removes one line of the header section, matching the name plus ':' at the start
	  // of the text or right after a CRLF, ignoring case. With removeAll the loop repeats until no
	  // match is left. A null name or text returns null.
	  while (headerName != null && rawEmail != null) {
	    String lowerHeader;
	    if (!headerName.endsWith(":")) {
	      lowerHeader = headerName.toLowerCase() + ":";
	    } else {
	      lowerHeader = headerName.toLowerCase();
	    }
	    String lowerEmail = rawEmail.toLowerCase();
	    StringBuffer sb = new StringBuffer(rawEmail.length());
	    // start points at the header's first character: 0 at the very beginning, otherwise 2 past
	    // the CRLF before it.
	    int start = lowerEmail.indexOf("\r\n" + lowerHeader);
	    if (lowerEmail.startsWith(lowerHeader)) {
	      start = 0;
	    } else if (start >= 0) {
	      start += 2;
	    }
	    int headerEnd = lowerEmail.indexOf("\r\n\r\n");
	    // A match after the first blank line is in the body, so the search stops and the text is
	    // returned as it is.
	    if (start == -1 || start > headerEnd) {
	      return rawEmail;
	    }
	    // Worked example: in "A: 1\r\nX-T: 2\r\nB: 3\r\n\r\nbody", removing X-T finds start 6 and
	    // lineEnd 12. The result keeps "A: 1\r\n" and everything from "B: 3" on.
	    int lineEnd = rawEmail.indexOf("\r\n", start);
	    sb.append(rawEmail.substring(0, start));
	    sb.append(rawEmail.substring(lineEnd + 2));
	    if (sb.length() != rawEmail.length() - (lineEnd - start + 2)) {
	      LoggingFW.log(Level.WARN_INT, "com.velronia.commons.net.mail.JavaMailWrapper",
	          "Expected lenght of final string after removal is not same. Final String length = " + sb.length()
	          + ", Original String Length = " + rawEmail.length() + ", Header = " + lowerHeader
	          + ", Header line length = " + (lineEnd - start + 2));
	    }
	    if (!removeAll) {
	      return sb.toString();
	    }
	    rawEmail = sb.toString();
	    headerName = lowerHeader;
	  }
	  return null;
	}

	/**
	 * Empty or null text is returned unchanged.
	 */
	public static String removeSMRecipientHeader(String headers) {
	  if (headers == null || headers.length() == 0) {
	    return headers;
	  }
	  return removeEmailHeader("X-SMRecipient", headers);
	}

	public boolean sendMessage(Message msg) throws VelroniaException {
	  try {
	    // All TO, CC and BCC recipients become the delivery list. BCC stays out of the written
	    // headers because JavaMail's writeTo leaves out the Bcc header.
	    return sendMessage(msg, msg.getAllRecipients());
	  } catch (MessagingException e) {
	    throw new VelroniaException(e.getMessage(), e);
	  }
	}

	/**
	 * Sends the message to the given recipients through the SMTP (or SMTPS) transport of the session
	 */
	public boolean sendMessage(Message msg, Address[] recipients) throws VelroniaException {
	  // The RFC 822 text is saved before sending, so it exists even when delivery fails. For a
	  // message that is not a MimeMessage, the cast failure is only logged.
	  if (saveRFCStringAfterMessageIsSent) {
	    try {
	      rfcStringAfterMessageIsSent = getRfc822String((MimeMessage) msg);
	    } catch (Exception e) {
	      LoggingFW.log(Level.ERROR_INT, this, "Unable to save RFC822 compliant message before sending message out. " + e.getMessage());
	    }
	  }
	  try {
	    // A new transport is made for each call. With authentication, the session's authenticator
	    // supplies the credentials when it connects.
	    Transport transport = session.getTransport(enableSSLForSmtp ? "smtps" : "smtp");
	    if (!transport.isConnected()) {
	      try {
	        transport.connect();
	      } catch (MessagingException e) {
	        // A connect failure is thrown with 1 as the second constructor argument, unlike send
	        // failures below.
	        throw new VelroniaException("Unable to connect to remote SMTP server. " + e.getMessage(), 1);
	      }
	    }
	    try {
	    // saveChanges updates headers such as Message-ID and MIME-Version before the message is
	    // sent.
	    msg.saveChanges();
	    lastSentMimeMessage = (MimeMessage) msg;
	    if (recipients == null) {
	      LoggingFW.log(Level.WARN_INT, this, "Examplesoft mail was asked to send email but the recipient list was null. msg.toString ==> " + msg.toString());
	    } else {
	      // A new listener is attached for each send. setSmtpHost is called on the class, so the
	      // host it records is shared by all listeners.
	      SmtpTransportListener listener = new SmtpTransportListener();
	      SmtpTransportListener.setSmtpHost(this.smtpHost);
	      transport.addTransportListener(listener);
	      transport.addConnectionListener(listener);
	      transport.sendMessage(msg, recipients);
	    }
	    } finally {
	      // The transport is closed even when sending throws.
	      transport.close();
	    }
	    return true;
	  } catch (MessagingException e) {
	    // The message of the next exception, such as a per-address failure, is appended after " -
	    // ".
	    StringBuffer sb = new StringBuffer();
	    sb.append(e.getMessage());
	    if (e.getNextException() != null) {
	      sb.append(" - ").append(e.getNextException().getMessage());
	    }
	    throw new VelroniaException(sb.toString(), e);
	  }
	}

	/**
	 * Re-sends a raw email to the given recipient (or to its own TO/CC recipients when none is given).
	 * Falls back to a plain SMTP delivery when JavaMail cannot handle the content type.
	 */
	public MimeMessage sendMessage(String rawMsg, String recipient) throws VelroniaException
	{
	  MimeMessage actualForwardingMessage;
	  try {

    	  MimeMessage oldMessage = createMimeMessage(rawMsg);
    	  
    	  // The new message copies the original's decoded content and Content-Type, plus
    	  // X-SMScore, From and Subject; no other headers of the original are carried over.
    	  actualForwardingMessage = new MimeMessage(session);
    	  actualForwardingMessage.setContent(oldMessage.getContent(), oldMessage.getContentType());

    	  String[] score = null;
    	  if ((score = oldMessage.getHeader("X-SMScore")) != null && score.length > 0) {
    	    actualForwardingMessage.setHeader("X-SMScore", score[0]);
    	  }

    	  if (oldMessage.getFrom() != null && oldMessage.getFrom().length > 0) {
          actualForwardingMessage.setFrom(oldMessage.getFrom()[0]);
        } else {
          // Without a From address, a fixed placeholder sender is used.
          actualForwardingMessage.setFrom(new InternetAddress("user@localhost.com", false));
        }
    	  actualForwardingMessage.setSubject(oldMessage.getSubject() == null ? "" : oldMessage.getSubject());
        // With no recipient given, TO and CC are copied, and recipient becomes the first TO
        // address, or else the first CC address, for the raw fallback below.
        if ((recipient == null) || (recipient.length() == 0)) {
          // first try the TO     
          actualForwardingMessage.setRecipients(Message.RecipientType.TO, oldMessage.getRecipients(Message.RecipientType.TO));          
          actualForwardingMessage.setRecipients(Message.RecipientType.CC, oldMessage.getRecipients(Message.RecipientType.CC));
          
          if (oldMessage.getRecipients(Message.RecipientType.TO) != null && 
              oldMessage.getRecipients(Message.RecipientType.TO).length > 0) {
            recipient = (oldMessage.getRecipients(Message.RecipientType.TO))[0].toString();
          } else if (oldMessage.getRecipients(Message.RecipientType.CC) != null && 
                     oldMessage.getRecipients(Message.RecipientType.CC).length > 0) {
            recipient = (oldMessage.getRecipients(Message.RecipientType.CC))[0].toString();
          }
        } else {
          // Otherwise the given recipient alone becomes TO.
          actualForwardingMessage.setRecipients(Message.RecipientType.TO, recipient);  
        } 
        if (xeamsHeader) {
          actualForwardingMessage.addHeader("X-BYPSHEADER", BYPASS_HEADER_SEED*TGlob.getARandomInt(1000, 10000) + "");
        }
        try {
          sendMessage(actualForwardingMessage);
        } catch (VelroniaException e) {
          // If sending fails with no message, or with UnsupportedDataTypeException in the message
          // (JavaMail could not write that content), the raw text is sent with SmtpClient instead,
          // with a new bypass header in front when enabled.
          if ( (e.getMessage() == null) || 
              (e.getMessage().indexOf("UnsupportedDataTypeException") >= 0) ) {
            
            SmtpClient client = new SmtpClient();
            String oldSchoolMessage;
            if (xeamsHeader) {
              oldSchoolMessage = "X-BYPSHEADER: " + (BYPASS_HEADER_SEED*TGlob.getARandomInt(1000, 10000)) + "\r\n" + rawMsg.trim();
            } else {
              oldSchoolMessage = rawMsg;
            }
            // The raw fallback uses the first From address as envelope sender.
            InternetAddress ia = (InternetAddress) (actualForwardingMessage.getFrom()[0]);
            client.send(new EmailBodyBytes(oldSchoolMessage.getBytes()), recipient, ia.getAddress());
          } else {
            throw e;
          }
        }
        return actualForwardingMessage;
      } catch (IOException e) {
        throw new VelroniaException("Could not send email. " + e.getMessage(), e);
      } catch (VelroniaException e) {
        throw new VelroniaException("Could not send email. " + e.getMessage(), e);
      } catch (MessagingException e) {
        throw new VelroniaException("Could not send email. " + e.getMessage(), e);
      } catch (Exception e) {
        throw new VelroniaException("Could not send email. " + e.getMessage(), e);
      }
	}

  
	/**
	 * Transmits the email message directly to a mail server
	 * @param destinationServer if not null, it is used as the email server to send the message to. A valid
	 * X-SMDestinationServer header overrides it and is removed from the message
	 * @param emailBody
	 * @param recipient
	 * @param from Sender for the message
	 * @return
	 */
	public static boolean sendMessageDirect(String destinationServer, EmailBodyBytes emailBody, String recipient, String from) {
      SmtpClient client = new SmtpClient();
        String header = emailBody.getMessageHeader();
        if (header != null && header.length() > 0) {
          InternetHeaders ih = null;
          try {
            ih = new InternetHeaders(TGlob.strToInputStream(header));
            String destServer = ih.getHeader("X-SMDestinationServer", null);
            if (destServer != null && destServer.indexOf(':') > 0) {
              TokenHolder th = new TokenHolder(destServer, ":");
              if (TGlob.isValidIP(th.getTokenAt(0)) &&
                  TGlob.isValidInteger(th.getTokenAt(1))) {
                destinationServer = destServer;
              }
            } else if (TGlob.isValidIP(destServer)) {
              destinationServer = destServer;
            }
            if (destServer != null) {
              emailBody.removeHeader("X-SMDestinationServer");
            }
          } catch (MessagingException e) {
            
          }
        }
      // With a destination, SmtpClient.sendVia is used; otherwise SmtpClient.send gets only the
      // recipient and sender. The method returns true unless SmtpClient throws.
      if (destinationServer != null && destinationServer.trim().length() != 0) {
        client.sendVia(destinationServer, emailBody, recipient, from);
      } else {
        client.send(emailBody, recipient, from);
      }

      return true;
	}
	  
  public static boolean sendMessageDirect(EmailBodyBytes emailBody, String recipient, String from) {
    // Passes no destination, so only an X-SMDestinationServer header can choose the server.
    return sendMessageDirect((String)null, emailBody, recipient, from); 
  }
  
  /**
   * When email header X-SMCustomAuth is present, this method sends the message using the SMTP server credentials specified in the
   * header.
   * @param emailBody
   */
  @SneakyThrows
  public static void sendMessageUsingCustomCredentials(EmailBodyBytes emailBody) {
    
    CustomAuthCredentials credentials = null;
    
    credentials = new CustomAuthCredentials(emailBody);
    if (!credentials.isValid()) {
      throw new VelroniaException("Credentials in the custom header are not valid");
    }
    
    // Credentials from the X-SMCustomAuth header choose the SMTP relay. Authentication is used
    // only when a user name is present.
    boolean smtpAuth = (credentials.user != null && credentials.user.trim().length() > 0) ? true : false;
    
    // Port 25 leaves the host bare; any other port is appended, so relay.example with 587 becomes
    // relay.example:587, which the six-argument constructor splits again.
    String destinationHost = credentials.getDomain();
    if (credentials.getPort() != 25) {
      destinationHost += ":" + credentials.getPort();
    }
    
    JavaMailWrapper jmw = new JavaMailWrapper(destinationHost, 
                                              credentials.user, credentials.getPassword(), smtpAuth, 
                                              credentials.isStartTls(), credentials.isSsl());
    
    // The credentials header is removed from the stored bytes before the message is parsed, so it
    // is not relayed.
    emailBody.removeHeader("X-SMCustomAuth");
    
    boolean sent = false;
    String summary = null;
    InternetAddress recipients[] = null;
    try {
      Message m = jmw.createMimeMessage(emailBody.getRawEmail());
      if (m == null) {
        throw new VelroniaException("Unable to create MimeMessage from raw bytes");
      }
      String sender;
      String subject;
      try {
        sender = m.getFrom().length > 0 ? m.getFrom()[0].toString() : "NO_SENDER";
        subject = m.getSubject();
        String rcpt[] = null;
        // X-SMRecipient values, one address per value, become the delivery list in place of the
        // message's own recipients.
        if ((rcpt = m.getHeader("X-SMRecipient")) != null) {
          recipients = new InternetAddress[rcpt.length];
          for (int i = 0; i < rcpt.length; i++) {
            recipients[i] = new InternetAddress(rcpt[i]);
          }
          
        }
      } catch (MessagingException e) {
        sender = subject = "Error";
      }
      // The summary of host, sender and subject is logged under the SMART_HOST category as SUCCESS
      // or FAILURE in finally, so a failed send is logged before its exception propagates.
      summary = destinationHost + ", " + sender + ", " + subject;
      if (recipients == null) {
        jmw.sendMessage(m);
      } else {
        jmw.sendMessage(m, recipients);  
      }
      
      sent = true;
    } finally {
      if (sent) {
        LoggingFW.log(Level.DEBUG_INT, "SMART_HOST", "[SUCCESS] " + summary);
      }else {
        LoggingFW.log(Level.DEBUG_INT, "SMART_HOST", "[FAILURE] " + summary);
      }
    }

  }
	
	/** 
	 * @param actualName The actual name that wil be displayed in the From field in the email
	 */
	public void setActualName(String actualName) {
		this.actualName = actualName;
	}
	/**
	 * @param email Email address that will be used as "From" when an email is sent out
	 */
	public void setEmail(String email) {
		this.email = email;
	}
  
  public void setEnableSSLForSmtp(boolean enableSSLForSmtp) {
    this.enableSSLForSmtp = enableSSLForSmtp;
  }
  
	public void setEnableTLSForSmtp(boolean enableTLSForSmtp) {
	  this.enableTLSForSmtp = enableTLSForSmtp;
	}
  
  /**
   * Read only by the HTML path of createMimeMessage; null leaves the charset parameter off.
   */
  public void setOutboundMessageCharset(String outboundMessageCharset) {
   this.outboundMessageCharset = outboundMessageCharset;
  }

	public void setSaveRFCStringAfterMessageIsSent(
			boolean saveRFCStringAfterMessageIsSent) {
		this.saveRFCStringAfterMessageIsSent = saveRFCStringAfterMessageIsSent;
	}

	/**
	 * Sets the xeamsHeader flag read by prepareSendMsg, prepareForward and sendMessage(String,
	 * String).
	 */
	public void setByPassHeader(boolean xeamsHeader) {
		this.xeamsHeader = xeamsHeader;
	}

	/**
	 * Each value may hold one address or a comma-separated list, so {"a@x, b@y", "c@z"} gives
	 * three addresses. A value that fails to parse adds nothing from that point on. A null array,
	 * or one that yields no valid address, gives null.
	 */
	public static Address[] strToAddress(String str[]) {
	  if (str == null) {
	    return null;
	  }
    List addresses = new ArrayList(str.length);
    for (int i = 0; i < str.length; i++) {
    try {
      String value;
      if ((value=str[i]) != null) {
        if (value.indexOf(",") > 0) {
          // Several comma separated addresses in one value
          StringTokenizer st = new StringTokenizer(value, ",");
          String tmp = null;
          while (st.hasMoreTokens()) {
            if ( (tmp = st.nextToken()) != null) {
              addresses.add(new InternetAddress(tmp.trim()));
            }
          }
        } else {
          addresses.add(new InternetAddress(str[i]));
        }
      }
     } catch (AddressException e) {

     }
    }
    if (addresses.size() == 0) {
      return null;
    }
    // toArray with a one-element array still returns an array sized to the list.
    return (Address[]) addresses.toArray(new Address[1]); 
	}

}
