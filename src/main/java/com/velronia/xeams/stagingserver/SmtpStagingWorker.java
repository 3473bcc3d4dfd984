/*
 * Serves one SMTP client on the staging server: it runs the command conversation and turns each
 * accepted DATA into a message for the delivery queue. serveClient opens the socket streams,
 * counts the worker and calls runSession, which reads one line per command and dispatches
 * greeting, AUTH, STARTTLS, MAIL, RCPT, DATA, RSET and QUIT. Per-session state (sender,
 * recipients, authenticated user, lastStage) lives in instance fields, and checkSequence reads
 * lastStage to enforce command order. handleData reads the body and rewrites its headers. It then
 * either applies rules inline through applyRules and sendToFinalDestination, or hands the holder
 * to a MailDeliveryTask thread.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.InvalidPasswordMonitor;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.smtp.SmtpReadOptions;
import com.velronia.commons.util.pool.CustomThread;
import com.velronia.commons.util.pool.ThreadPool;
import com.velronia.xeams.connector.ProxyConnector;
import com.velronia.xeams.gateway.GatewayAddressList;
import com.velronia.xeams.gateway.TrustedGateways;
import com.velronia.xeams.net.IntrusionDetector;
import com.velronia.xeams.net.ProxyCmdProcessor;
import com.velronia.xeams.net.SmtpProxyWorker;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.MessageSource;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.users.UserManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.CustomRecipientRejector;
import com.velronia.xeams.util.DictionaryAttackAlerter;
import com.velronia.xeams.util.GreyListManager;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.VelroniaMail;
import com.velronia.xeams.util.VersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SmtpStagingWorker {
    /**
     * Set to null by closeClient, which is why serveClient checks for null before closing it a
     * second time.
     */
    protected Socket client;

    // SMTP variables for each session
    private String senderEmail=null;
    /**
     * Addresses accepted by RCPT for the current message, as Strings; resetState clears it, and a
     * dictionary-attack block also clears it.
     */
    private ArrayList recipients;
    /**
     * Non-null only after a successful AUTH; the RCPT handler takes any non-null value as a
     * signed-in sender and skips its recipient checks.
     */
    private String authUserName=null;
    /**
     * Holds the whole HELO or EHLO line, which handleData copies into the message holder for the
     * rules.
     */
    private String helloCommand="NOT_ASSIGNED";

   	/**
   	 * It is -1 before any greeting. HELO, EHLO and RSET set 0, an accepted MAIL sets 10, an
   	 * accepted RCPT sets 20 and a finished DATA sets 30.
   	 */
   	private int lastStage; // This keeps track of the last stage i.e. HELO or MAIL or RCPT process this session went through

    /**
     * Raised and lowered by serveClient under workerCountLock; getWorkerCount and resetWorkerCount
     * touch it without the lock.
     */
    static int workerCount = 0 ;
    /**
     * A string literal is interned, so every worker synchronizes on the same object even though
     * this is an instance field.
     */
    String workerCountLock="";
	/**
	 * True when the socket is already SSL; getSecurityMode then returns 2, so STARTTLS is neither
	 * advertised nor accepted.
	 */
	private boolean secureSocket;
    /**
     * Both streams are created in serveClient and replaced by the SSL streams after STARTTLS, so
     * reads and writes always go through these fields and never through the socket directly.
     */
    InputStream         inputStream;
    BufferedOutputStream outputStream;
	/**
	 * Set once the STARTTLS upgrade succeeds, so a second EHLO stops advertising STARTTLS.
	 */
	private boolean tlsActive=false;


	/**
	 * The streams are not opened here; serveClient must open them before runSession, because
	 * sendResponse writes to outputStream.
	 */
	public SmtpStagingWorker(final Socket newSocket, boolean secureSocket) {
		this.client=newSocket;
		recipients = new ArrayList(10);
		lastStage = -1;
		this.secureSocket = secureSocket;
    }

	/**
	 *  Closes the client socket and releases the reference to it.
	 */
	final void closeClient (){
		try {
			client.close();
		} catch (IOException e){
		} finally {
			// The reference is dropped even when close fails, so later null checks treat the
			// client as gone.
			client=null;
		}
	}


	/**
	 * Validate the sequence received from user
	 * @param expected var specifying if HELO or MAIL or RCPT command has been received
	 * @param lcid
	 * @throws IOException
	 * @return true if correct sequence
	 */
	private boolean checkSequence (final int expected, int lcid) throws IOException{
		// Example: RCPT calls this with 10. If only HELO was seen (lastStage 0), the client gets
		// "503 Need MAIL FROM first" and false.
		if (lastStage >= expected) return true;

		switch (expected){
			case 0: sendResponse("503 5.5.2 Send HELO first ", lcid); return false;
			case 10: sendResponse("503 5.5.2 Need MAIL FROM first ", lcid); return false;
			case 20: sendResponse("503 5.5.2 Need RCPT TO first ", lcid); return false;
		}

		// Values other than 0, 10 and 20 pass without any reply.
		return true;
	}


	private static String extractAddress (final String request) {
	 	String email;
	 	int n = request.indexOf (":");
	 	// A line with no colon, such as a bare "MAIL", yields an empty address.
	 	if (n < 0) return "";

	 	email = request.substring (n + 1);
	 	// The null sender "<>" used by bounces also yields an empty address.
	 	if (email == null || email.startsWith ("<>")) return "";

	 	email = PatternUtil.extractMatch (email.trim (), "[^<][^>]*");
	 	return email;
	}


	/**
	 * Read without taking workerCountLock, so the value may lag a concurrent change.
	 */
	public static int getWorkerCount (){
		return workerCount;
	}


	/**
	 * while sending to the next server, add this LCID in the header.
	 */
	private  int handleData (int lcid) throws IOException {
		String senderIp = client.getInetAddress ().getHostAddress ();
		boolean reject = false;

		// Ensure "MAIL" followed by "RCPT" before issuing a "DATA"
		int finalScore = 999999;
	 	// An empty recipient list is refused here, before checkSequence, so DATA after a MAIL
	 	// whose recipients were all rejected still gets 503.
	 	if (recipients == null || recipients.size() == 0){
	 		sendResponse("503 5.5.2 Need RCPT TO first ", lcid);
	 		return finalScore;
	 	}
		if (!checkSequence (20, lcid)) return finalScore;

		// Otherwise, it means we can start taking data

		// Send first response
		sendResponse ("354 Start mail input; end with <CRLF>.<CRLF>", lcid);

		// Prepare message for delivery
		ArrayList recipientList = new ArrayList (recipients.size ());
		// A separate list is used so that a later MAIL or RSET, which clears the session's
		// recipients, does not empty the list attached to this message.
		recipientList.addAll (recipients);

		// Reads from the current inputStream, which is the SSL stream after STARTTLS.
		byte[] rawEmail = SmtpProxyWorker.readData(inputStream);

	 	// Get the header
	 	EmailMsgHolder emh = new EmailMsgHolder(rawEmail);
	 	String oldHeader=emh.getMessageHeader();

		// get the real IP if this connection came from a secure gateway
		String realIP = null;
		try {
			// Only for a connection from a listed gateway, the header can give the original sender
			// IP. That IP then replaces the socket address for the rules. If the lookup throws, it
			// is logged and the socket address is kept.
			if (GatewayAddressList.getInstance ().containsIp (senderIp)){
				realIP = TrustedGateways.getInstance ().findOriginalSenderIp (oldHeader);
				if (realIP != null) {
					senderIp = realIP;
				}
			}
		} catch (InvalidInputException ife){
			LoggingFW.log (Level.DEBUG_INT, this, "Client IP is not valid. " + ife.getMessage (), ife);
		}

		oldHeader = VelroniaMail.removeSMRecipientHeader(oldHeader);
 		boolean noSenderAddr = senderEmail==null || senderEmail.trim().length()==0;

		// The Received header is built from the socket address, not from the gateway-resolved
		// senderIp.
		String newHeader = SmtpProxyWorker.generateReceivedHeader(recipientList, this.client.getInetAddress ().getHostAddress (), this.senderEmail, null, false, noSenderAddr) + oldHeader;

		// Each prepend goes to the front. A gateway-forwarded message therefore starts with
		// X-SM_GatewayIP, then X-LCID, then the new Received header, then the old header.
		newHeader = "X-LCID: " + lcid + "\r\n" + newHeader;
		if (!senderIp.equals (this.client.getInetAddress ().getHostAddress ())){
			newHeader = "X-SM_GatewayIP: " + this.client.getInetAddress ().getHostAddress () + "\r\n" + newHeader;
		}
		emh.alterMessageHeader(newHeader);

	 	emh.setMessageSource(MessageSource.MS_STAGING_SERVER);
	 	emh.setRecipients(recipientList);
	 	emh.setSaveMetrics(true);
	 	emh.setSenderIP(senderIp);
	 	emh.setUserAuthenticated(this.authUserName != null && this.authUserName.trim ().length () > 0);
	 	emh.setAuthenticatedUserName(this.authUserName);
	 	emh.setSenderEmail(this.senderEmail);
	 	// The relay flag comes from whether DomainRoutingManager knows the connecting socket
	 	// address.
	 	emh.setRelay(DomainRoutingManager.getInstance().isValidIP(client.getInetAddress ().getHostAddress ()));
	 	emh.setLcid (lcid);
	 	emh.setHelloCommand (this.helloCommand);

	 	String response = "250 2.6.0 Queued mail for delivery";
        // Reject messages that exceed the configured maximum size before the rules engine processes them
        StringBuffer smtpResponse = new StringBuffer (64); // To hold any message for sender
        // The check uses the raw byte length, or a marker header already present in the incoming
        // header.
        if (rawEmail.length > AppConfig.getInstance ().getMaxEmailSize () || newHeader.indexOf ("X-TOOBIGTOHANDLE: true") >= 0){
            long emailSize = rawEmail.length;
            // The reported size is used only in the log line; if X-ORG_MESSAGE_SIZE does not
            // parse, the raw length is logged instead.
            if (newHeader.indexOf ("X-ORG_MESSAGE_SIZE: ") >= 0){
                String sizeValue = PatternUtil.extractGroup (newHeader, "X-ORG_MESSAGE_SIZE: (([\\d]*))", 1, 2);
                try { emailSize = Long.parseLong (sizeValue); } catch (NumberFormatException nfe) {}
            }
    		LoggingFW.log (Level.ERROR_INT, "LargeEmail", "Someone tried sending a large email and was denied. Message size: " + TGlob.formatFileSize (emailSize)
            		+ ". Details: Sender: " + this.senderEmail + ", Recipient: " + TGlob.listToCSV (recipientList, ","));
            smtpResponse.append ("552 Requested mail action aborted: exceeded storage allocation. ")
            	.append (AppConfig.getInstance ().getSynaManPlug ());
            reject = true;
        } else {
        	// The asynchronous path locks the holder and returns 250 at once; the rules and
        	// delivery run in MailDeliveryTask, and finalScore stays 999999.
        	if (AppConfig.getInstance().isAsychProcessingForStaging()){
				// Asynchronous approach
				emh.setLocked(true);
				MailDeliveryTask mdt = new MailDeliveryTask(this, emh);
				new Thread(mdt).start();
        	} else {
		        // Apply rules...if rules clear, push in to queue
	 	        reject = applyRules(emh, smtpResponse);
	 	        finalScore = emh.getFinalScore();

        	}
        }

        // A rejection with an empty smtpResponse keeps the 250 reply. For example, a DISCARD
        // verdict is rejected silently: the client sees success and the message is never queued.
        if (reject){
            if (smtpResponse.length () > 0){
                response = smtpResponse.toString ();
            }
 	    } else {
 	    	if (AppConfig.getInstance().isAsychProcessingForStaging()){
	 	       response = "250 2.6.0 Queued mail for delivery";
 	    	} else {
	 	    	// Delivery happens here only on the inline path and only when the rules did not
	 	    	// reject.
	 	    	sendToFinalDestination(recipientList, emh.getRawEmail(), emh);
	 	       response = "250 2.6.0 Queued mail for delivery";
 	    	}
 	    }

 	    // Marking the message as done makes the next MAIL reset the sender and recipients and take
 	    // a new LCID.
 	    lastStage = 30;
		sendResponse (response, lcid);
	 	return finalScore;
	}



	/**
	 * Prepends X-SMScore with the holder's final score. It prefers the body the rules modified
	 * over rawEmail and queues one copy per recipient.
	 */
	static public void sendToFinalDestination(List recipientList, byte[] rawEmail, EmailMsgHolder emh) {
		String scoreHeader ="X-SMScore: " + emh.getFinalScore () + "\r\n";


		byte[] rawCopy;
		if (emh.getModifiedMessageHolder ()!=null){
         	rawCopy = emh.getModifiedMessageHolder();
    	} else {
         	rawCopy = rawEmail;
    	}

		// The same EmailBodyBytes instance is pushed for every recipient in the loop.
		EmailBodyBytes ebb = new EmailBodyBytes(rawCopy);
		String oldHeader = ebb.getMessageHeader();
		ebb.alterMessageHeader(scoreHeader + oldHeader);


		String recipient;
		String domain;
		for (int q=0; q<recipientList.size(); q++) {
			recipient = (String) recipientList.get(q);

			domain = TGlob.extractDomainFromEmail(recipient);
			// Only a stand-alone server skips recipients whose domain the staging configuration
			// lists as local; other server types queue every recipient.
			if (AppConfig.getInstance().getServerType() == AppConfig.ST_STAND_ALONE){
				if (StagingServerConfig.getInstance().isLocalDomain(domain)){
	        		LoggingFW.log(Level.DEBUG_INT, "SmtpStagingWorker", "Skipping " + recipient + ", it is a local domain.");
		    		continue;
				}
			}

			SmtpQueue.getInstance().pushInQueue(ebb, recipient);
	    }
	}


	/**
	 *  Reset the session state such as email address of Sender, list of recipients and last stage processed
	 */
	private void resetState (int lcid, boolean sendResponse) throws IOException{
		 // authUserName and helloCommand survive a reset, so an authenticated client stays
		 // authenticated for the next message.
		 senderEmail = null;
		 recipients.clear();
		 // Setting 0 rather than -1 lets MAIL follow RSET without a new HELO.
		 lastStage = 0;

		if (sendResponse) {
	 		sendResponse ("250 reset state.", lcid);
		}
	}

	/** ***************************************************************
	 *   Apply the rules
	 *   @param emh : Message that needs to be processed
	 *   @param smtpResponse : receives the SMTP error message if the email was denied
	 *
	 *   @return TRUE if the messaged was denied by rules otherwise FALSE if rules were okay
	 ***************************************************************** */
	static boolean applyRules(EmailMsgHolder emh, StringBuffer smtpResponse) {

		// Returns true when the message must not be delivered: spam, a DISCARD or a
		// challenge-response verdict. On false it stores any subject or body change in emh.
		boolean isSpam;
		final byte[] rawEmail = emh.getRawEmail();
		long startTime = System.currentTimeMillis();
		EmailCheckResult result = new EmailCheckResult();

		// Rules may modify the body and subject, so they work on a copy of the EmailMsgHolder
 		EmailMsgHolder emh2 = new EmailMsgHolder (); // New instance
        emh2.setRawEmail(rawEmail);

        emh2.setMessageSource(emh.getMessageSource());
        emh2.setRecipients(emh.getRecipients());
        emh2.setSaveMetrics(emh.isSaveMetrics());
        emh2.setSenderIP(emh.getSenderIP());
        emh2.setSenderEmail(emh.getSenderEmail ());
        emh2.setRelay(emh.isRelay());
        emh2.setLcid (emh.getLcid ());
        emh2.setHelloCommand (emh.getHelloCommand ());

		// logged in user info
        emh2.setUserAuthenticated(emh.isUserAuthenticated());
        emh2.setAuthenticatedUserName(emh.getAuthenticatedUserName());

        // The profile is chosen from the original holder, not from the copy.
        RulesProfile rp = REProfileManager.getInstance ().getProfile(DomainRoutingManager.getInstance().getProfileId(emh));

        isSpam = rp.isSpam (emh2, result);
        // A DISCARD verdict counts as spam even if isSpam returned false, so the message is
        // dropped.
        if (result.getMsgType () == RulesProfile.DISCARD) {
        	isSpam = true;
        }
        long endTime = System.currentTimeMillis ();
		// A timing line is logged only when PERF_LOGGING debug is on and the rules took more than
		// 30 seconds.
		if (LoggingFW.isDebugEnabled ("PERF_LOGGING") && (endTime - startTime) > 30000 ) {
			LoggingFW.log (Level.DEBUG_INT, "PERF_LOGGING", "File name = " + result.getLocalFileName () + ". Total time = " + (endTime-startTime) +" ms. " + result.getPerfString ());
		}

		// Set the final score from rule processing
		emh.setFinalScore(emh2.getFinalScore());

		// Send response if email was denied
		if (result.getMsgType () == RulesProfile.SPAM) {
    		smtpResponse.append ( result.getSmtpErrorMsg ().toString ());
		}

		if (isSpam) return true;

		// A challenge-response verdict also holds the message back, with no error text, so the
		// client still sees 250.
		if (result.getMsgType () == RulesProfile.CHALLENGE_RESPONSE) {
			return true;
		}

        // Process things changed by the SMTP proxy
        byte[] content = null;
        if (result.getModifiedBody () != null){
            content = result.getModifiedBody ();
        }
        // If both the body and the subject changed, the subject change is applied to the modified
        // body. If only the subject changed, it is applied to the original rawEmail.
        if (result.getModifiedSubject().length() > 0){
            if (content == null) content = rawEmail;
            emh.setModifiedMessageHolder(ProxyConnector.changeSubject (content, result.getModifiedSubject ().toString ()));
        } else {
            if (content != null){
                emh.setModifiedMessageHolder(content);
            }
        }

        return false;
	}

	/**
	 * Returns 2 when the socket is already SSL, 1 when STARTTLS can be offered, and 0 when no TLS
	 * is available.
	 */
	private int getSecurityMode (){
		if (secureSocket){
			return 2;
		} else if (AppConfig.getInstance().isStartTLSEnabled () && AppConfig.getInstance().isTomcatStartedOnSecurePort()){
			return 1;
		} else
	   		return 0;
	}


	/* *************************************************************
     *  The SMTP conversation with the connected client
     * ************************************************************* */
	final void runSession (){
		// Each entering call is matched by exactly one leaving call; terminationLogged tracks
		// whether the leaving call has happened yet.
		IntrusionDetector.getInstance().entering();

	 	// Keep track of the stage we are in
	 	int stage = 0;
	 	boolean terminationLogged = false;
        long startTime = System.currentTimeMillis ();
        int result = 999999;
        String line;
        StringBuffer responseBuffer;
 		try {
        	// Supports hiding the version info at SMTP sign on
	 		String xeamsSign = "Xeams SMTP server; ";
	 		// With no configured signature, the default product signature is used.
	 		String signature = AppConfig.getInstance().getSmtpSignature ();
	        if (signature == null || signature.trim().length() == 0){
	         	signature = xeamsSign;
	        }

			String versionInfo = " - " + xeamsSign + "Version: 4.7 - build: " + VersionManager.CURRENT_BUILD_NUMBER + "; " + TGlob.formatDate(System.currentTimeMillis ());
			// Example: the signature "HIDDEN:mail.example" gives "220 mail.example - Version info
			// hidden due to policy". The banner uses lcid -1, which sendResponse does not log.
			if (signature.startsWith ("HIDDEN:")) {
				String hiddenSign = signature.substring(7).trim() + " - Version info hidden due to policy";
				sendResponse ("220 " + hiddenSign, -1);
			} else {
        		sendResponse ("220 " + signature + versionInfo, -1);
        	}
		} catch (IOException e) {
			LoggingFW.log (Level.DEBUG_INT, this, e.getMessage());
		}

	    String  operation;
	    StringTokenizer st;
        int maxCount;

		int count = 0; // Number of times we have been through the while loop

        String sessionIP = client.getInetAddress ().getHostAddress ();

        // Create a unique LCID for this connection
        int lcid = SequenceGenerator.getInstance().nextNumber ("XeamsLCID") ;
        if (LoggingFW.isDebugEnabled ("SMTP_STAGING_CONVERSATION")){
            LoggingFW.log (Level.DEBUG_INT, "SMTP_STAGING_CONVERSATION", "[" + TGlob.padStringR (String.valueOf(lcid), 10, ' ') + "] ************ New connection from: " + sessionIP );
        }

		// Calculate the number of commands I am going to process
        maxCount = AppConfig.getInstance ().getMaxRecipientsPerConnection ();
        // Every line read counts as a command. Example: 50 recipients per connection allows 60
        // commands, while 5 gives 15 and is raised to the minimum of 30. When the limit is
        // reached, the session closes without a 221.
        maxCount += 10;
        if (maxCount < 30){ // Minimum of 30
        	maxCount = 30;
		}
		int dataCount=0;
		while (count < maxCount) {
			count++;
		  	try {
				line = SmtpProxyWorker.readOneLine(inputStream, SmtpReadOptions.DEFAULT);
				// A null line means the client closed the connection; the session ends through the
				// normal cleanup below.
				if (line==null) break;

				if (LoggingFW.isDebugEnabled ("SMTP_STAGING_CONVERSATION")){
		            LoggingFW.log (Level.DEBUG_INT, "SMTP_STAGING_CONVERSATION", "[" + TGlob.padStringR (String.valueOf(lcid), 10, ' ') + "] C --> " + line);
				}
				st = new StringTokenizer(line);

				// An empty line still uses up one of the maxCount commands.
				if (!st.hasMoreTokens()) {
					sendResponse("500 Syntax error - No command entered.", lcid);
					continue;
				}

				operation = st.nextToken().toUpperCase();
				responseBuffer = new StringBuffer (256);
				if (operation.equals("HELO")){
					stage=1;
					this.helloCommand = line;
					// HELO answers with the peer's IP address, while EHLO answers with its host
					// name.
					sendResponse("250 " + client.getInetAddress ().getHostAddress () + ". Please to meet you", lcid);
					lastStage = 0;
					continue;
				} else if (operation.equals("EHLO")) {
					stage=1;
					// 8BITMIME is advertised only when the file supports8bitmime.txt exists in the
					// working directory, checked on every EHLO.
					boolean supports8BitMIME = new File("supports8bitmime.txt").exists ();
					this.helloCommand = line;
					sendResponse("250-" + client.getInetAddress ().getHostName() + ". Please to meet you", lcid);
					sendResponse("250-SIZE " + AppConfig.getInstance ().getMaxEmailSize (), lcid);
					sendResponse("250-AUTH LOGIN", lcid);
					sendResponse("250-AUTH=LOGIN", lcid);
					if (supports8BitMIME){
						sendResponse("250-8BITMIME", lcid);
					}
					if (!tlsActive && getSecurityMode () == 1){
						sendResponse("250-STARTTLS", lcid);
					}
					sendResponse("250 OK", lcid);
					lastStage = 0;
					continue;
				} else if (operation.equals("AUTH")){
					// Only the LOGIN exchange is supported and any mechanism argument is ignored.
					// The server sends two fixed 334 challenges and reads one base64 line after
					// each. A missing line throws IOException, which ends the session.
					stage=7;
					authUserName = null;
					sendResponse ("334 VXNlcm5hbWU6", lcid);
					line = SmtpProxyWorker.readOneLine(inputStream, SmtpReadOptions.DEFAULT);
					if (line==null){
						throw new IOException ("User ID expected");
					}

					sendResponse ("334 UGFzc3dvcmQ6", lcid);
					String password = SmtpProxyWorker.readOneLine(inputStream, SmtpReadOptions.DEFAULT);
					if (password==null){
						throw new IOException ("User password expected");
					}

					boolean authStatus = false ;
					authUserName = new String (Base64.decode((line).toCharArray ()));
	 				String plainPassword = new String (Base64.decode( password.toCharArray()));

					// After base64 decoding, the user name is also URL-decoded as UTF-8 before it
					// is validated.
					try {
	 					authUserName = URLDecoder.decode (authUserName, "UTF-8");
	 				} catch (UnsupportedEncodingException ue){
	 					// This case would never arrive
	 				}

					// Check if this IP is not blocked for repeated invalid passwords
					if (InvalidPasswordMonitor.getInstance ().isBlocked (client.getInetAddress ().getHostAddress (), authUserName, (byte) 3)){
						authStatus = false ;
					} else {
		                authStatus = UserManager.getInstance ().validateUser (authUserName, plainPassword) ;
		                InvalidPasswordMonitor.getInstance ().addEntry (client.getInetAddress ().getHostAddress (), authUserName, (byte) 3, authStatus);
					}

					if (authStatus){
						sendResponse("235 2.7.0 Authentication successful.", lcid);
					} else {
						// set authUserName to null
						authUserName = null;
						sendResponse("535 5.7.3 Authentication unsuccessful.", lcid);
					}
					continue;
				} else if (operation.equals("STARTTLS")){
					// This code only supports SSL on the same port
					int securityMode = getSecurityMode ();
	    			if (securityMode == 0){
	    				sendResponse ("500 Syntax error, command unrecognized", lcid);
	    			} else if (securityMode > 1){
	    				sendResponse ("454 TLS not available due to temporary reason", lcid);
	    			} else {
	    				LoggingFW.log (Level.DEBUG_INT, this, "Starting STARTTLS");
	        			SSLSocketFactory sslFact =
	                		(SSLSocketFactory)SSLSocketFactory.getDefault();

	            		// The existing socket is wrapped in server mode, and closing the SSL
	            		// socket also closes the plain one.
	            		SSLSocket sslSocket = (SSLSocket)sslFact.createSocket(client,
	                                              null, client.getPort(), true);
						sslSocket.setUseClientMode (false);
	                	// The following methods must be called before any data input/output streams
	                	// are created
	                	try {
			    			// The 220 reply still goes out on the plain stream, because the client
			    			// waits for it before starting the handshake.
			    			sendResponse ("220 Go ahead ", lcid);

			    			inputStream		= sslSocket.getInputStream();
			    			// ~ Pipe deliberately set with size 255
			    			outputStream 	= new BufferedOutputStream(sslSocket.getOutputStream(), 255);
			    			// Ensure the user doesn't come for STARTTLS twice or more
			    			tlsActive = true;
			    		} catch (IOException e) {
			    			LoggingFW.log(Level.ERROR_INT,this, "Unable to create reader/writer for incoming email. " + e.getMessage() );
			    			// If the SSL streams cannot be obtained, the client socket is closed
			    			// and the next read ends the loop.
			    			closeClient();
	                	}
	    			}
					continue;
				}

				// They will send the MAIL FROM first
				if (operation.equals("MAIL")) {
					stage = 2;
					// Reset the state for this session in case the previous session data was not cleared
					if (lastStage == 30) {
						resetState(lcid, false);
						lcid = SequenceGenerator.getInstance().nextNumber ("XeamsLCID") ;
					}

					// A second MAIL without RSET or a finished DATA is refused, because
					// senderEmail is still set.
					if (this.senderEmail != null && this.senderEmail.length() > 0) {
						sendResponse("503 Sender already specified", lcid);
						continue;
					}

					// Check here for an extended SMTP protocol, so that if there is any error here
					// then it is not processed further after sending the error
					StringBuffer errorResponse = new StringBuffer (255);
					// When ProxyCmdProcessor reports that it answered, its text is sent and the
					// command goes no further.
					boolean answered = ProxyCmdProcessor.processMail (line, errorResponse);
					if (answered) {
						sendResponse(errorResponse.toString(), lcid);
						continue;
					}
					// MAIL needs lastStage of at least 0, meaning after HELO, EHLO or RSET.
					if (!checkSequence (0, lcid)) continue;

					// Check the size here
					String sizeValue = PatternUtil.extractGroup (line, "size[\\s]*=[\\s]*(([\\d]*))", 1, 2) ;
					long messageSize = -1;
	    			try { messageSize = Long.parseLong (sizeValue); } catch (NumberFormatException nfe) {}
	    			int maxEmailSize = AppConfig.getInstance ().getMaxEmailSize ();
			 	    if (messageSize > 0 && messageSize > maxEmailSize){
						String synaplug = AppConfig.getInstance ().getSynaManPlug ();
			    		LoggingFW.log (Level.ERROR_INT, "LargeEmail", "Someone tried sending a large email and was denied. Message size: " + TGlob.formatFileSize (messageSize) + ". " + this.senderEmail);
						sendResponse ("552 Requested mail action aborted: exceeded storage allocation. " + synaplug, lcid);
			            continue;
			 	    }
					// An empty sender, as for bounces, is accepted without parsing.
					this.senderEmail = extractAddress (line); // can be ""
					try {
						if (this.senderEmail != null && this.senderEmail.length()>0){
							InternetAddress.parse (this.senderEmail);
						}
						lastStage = 10;
						sendResponse("250 OK", lcid);
					} catch (AddressException ae) {
						LoggingFW.log (Level.DEBUG_INT, this, "Email " + this.senderEmail + " is not a valid email. Request = " + line);
						this.senderEmail = ""; // Prevent null from setting in
						sendResponse ("501 Syntax error in sender address", lcid);
						// An unparsable sender gets 501, then this exception makes the catch below
						// end the whole connection.
						throw new VelroniaException ("Invalid email address specified in MAIL FROM command. Forcefully terminating TCP/IP connection. Value = " + line);
					}
					continue;
				}

				// They send RCPT and not RCPT TO
				if (operation.equals("RCPT")) {
					stage = 3;
					// RCPT needs lastStage of at least 10, meaning an accepted MAIL.
					if (!checkSequence (10, lcid)) continue;

					String recipient = extractAddress (line);

					String ip = this.client.getInetAddress ().getHostAddress ();

					// If the gateway lookup throws, the IP is treated as a gateway, so the
					// dictionary-attack checks below are skipped.
					boolean isGw = true;
					try {
						isGw = GatewayAddressList.getInstance().containsIp (ip);
					} catch (InvalidInputException ife){
					}

					// Recipients are lower-cased unless case sensitivity is requested
					if (System.getProperty("incoming.msg.case-sensitive", "false").equals("false") && recipient != null){
						recipient = recipient.toLowerCase();
					}

					try {
						InternetAddress.parse (recipient);
                    } catch (AddressException ae){
						LoggingFW.log (Level.WARN_INT, this, "Email " + recipient + " is not a valid email. Request = " + line);
							sendResponse("550 No such user found on the system. (CRF)", lcid);
						continue;
                    }

                    // Authenticated users skip greylisting and the remaining recipient checks
                    if (this.authUserName != null){
                		recipients.add(recipient);
                		lastStage = 20;
 						sendResponse("250 OK", lcid);
                		continue;
                	}


					boolean authenticated = this.authUserName != null && this.authUserName.trim ().length () > 0;
					if (!authenticated){
						int gl = GreyListManager.getInstance ().check(ip, this.senderEmail, recipient, false);
						// A greylist hold answers with a temporary 450, so a retrying client can
						// succeed later.
						if (gl == GreyListManager.PUT_ON_HOLD){ // This is a graylist action, temp. block this user
							sendResponse("450 4.2.0 <" + recipient + ">. Recipient address rejected: Greylisted. see http://greylisting-info.example/greylisting.htm for details.", lcid);
							continue;
						}
					}
					if (authenticated && AppConfig.getInstance().isGreyListingEnabledForStaging()) {
						GreyListManager.getInstance().addExcludedDomain(this.senderEmail);
					}

            		// CustomRecipientRejector can refuse the sender and recipient pair before
            		// routing is consulted.
            		if(!CustomRecipientRejector.getInstance().isAcceptable(this.senderEmail, recipient)) {
    					sendResponse ("550 No such user found on the system. (CRF)", lcid);
   	                    continue;
            		}

					// A blocked IP loses every recipient collected so far, not just this one.
					if (!isGw){
						if (DictionaryAttackAlerter.getInstance().isBlocked(ip, recipient)){
							this.recipients.clear();
							sendResponse("550 5.1.1 No such user here - code 420.", lcid);
							continue;
						}
					}

					responseBuffer = new StringBuffer (512);
					// On refusal, responseBuffer receives the text that is sent after "550"
					// further down.
					boolean accepted = DomainRoutingManager.getInstance ().isAcceptableEmail (recipient, this.client.getInetAddress ().getHostAddress (), responseBuffer, true);
					if (accepted) {
						this.recipients.add(recipient);
                   		lastStage = 20;
   						sendResponse("250 OK", lcid);
   	                    continue;
   	                }

   	                // It is not acceptable, check the catch-all recipient option
					String catchAllRecipient = AppConfig.getInstance ().getCatchAllRecipient ();
					StringBuffer catchAllBuffer = new StringBuffer ();
					// This second check runs without the IP and with false, and its reason text
					// goes to a separate buffer. If it passes and a catch-all is configured, the
					// catch-all address replaces the recipient.
					accepted = DomainRoutingManager.getInstance ().isAcceptableEmail (recipient, null, catchAllBuffer, false);
					if (accepted && catchAllRecipient != null && catchAllRecipient.trim ().length () > 0){
						catchAllRecipient = catchAllRecipient.trim().toLowerCase();
						// Example: two unknown recipients in one message add the catch-all address
						// only once.
						if (!this.recipients.contains(catchAllRecipient)) {
							this.recipients.add(catchAllRecipient); // Change this to catch-all
						}
   	                	lastStage = 20;
	 					sendResponse("250 OK", lcid);
	   	                continue;
					}
					// Not acceptable, refuse but also mark it in the dictionary attack list
					sendResponse("550 " + responseBuffer.toString(), lcid);
					// Each refused recipient from a non-gateway IP adds 1 to the dictionary-attack
					// count for that IP.
					if (!isGw) DictionaryAttackAlerter.getInstance().addIP(ip, 1);
	                continue;
				}

				if (operation.equals("DATA")) {
					stage = 4;
					// The first message uses the connection's LCID, later ones get a new LCID
					int dataLcid;
					// The first DATA on the connection reuses the connection LCID, and each later
					// DATA draws a new one.
					if (++dataCount == 1){
						dataLcid = lcid;
					} else {
						dataLcid = SequenceGenerator.getInstance ().nextNumber ("XeamsLCID") ;
					}

					// The last score is kept only for the termination log line.
					result = handleData (dataLcid);
					continue;
				}

				if (operation.equals("QUIT")){
					IntrusionDetector.getInstance().leaving(stage, client.getInetAddress().getHostAddress());
					terminationLogged = true;
					sendResponse("221 Good bye. Hope to see you again", lcid);
					break;
				}

				if (operation.equals("NOOP")){
					sendResponse("250 Ok" , lcid);
					continue;
				}

				if (operation.equals("RSET")){
					resetState(lcid, true);
					continue;
				}

				// From a loopback address this stops the whole JVM. From any other address the
				// command falls through to ProxyCmdProcessor and then the 500 reply.
				if (operation.equals("TERMINATESERVER") && client.getInetAddress ().isLoopbackAddress ()){
		 			System.exit (0);
		 			continue;
				}

                // ProxyCmdProcessor gets any other command and, when it handles it, fills
                // responseBuffer with the reply.
                if (ProxyCmdProcessor.process (operation, responseBuffer)){
                	stage = 4;
                    sendResponse(responseBuffer.toString (), lcid);
                	continue;
                }

				sendResponse("500 Syntax error, command unrecognized", lcid);
			} catch (IOException e){
				// Some client may terminate the connection without sending QUIT - this is also normal process

				// Something went wrong with the read/write, lets terminate the SMTP session gracefully
                if (!terminationLogged){
                	terminationLogged = true;
				    // A read or write failure is reported to IntrusionDetector with stage 5,
				    // whatever stage the session had reached.
				    IntrusionDetector.getInstance().leaving(5, client.getInetAddress().getHostAddress());
				}
                if (LoggingFW.isDebugEnabled ("SMTP_STAGING_CONVERSATION")){
                    LoggingFW.log (Level.DEBUG_INT, "SMTP_STAGING_CONVERSATION", "[" + TGlob.padStringR (String.valueOf(lcid), 10, ' ') + "] ~~~~~~~~~~~~ Connection Terminated (" + (System.currentTimeMillis () - startTime) + ":" + result + ") " + e.getMessage ());
                }
				break;
			}	catch (VelroniaException e){
				LoggingFW.log (Level.INFO_INT, this, "Client IP = " + sessionIP + ". " + e.getMessage ());

				terminationLogged = true;
			    // Raised after a bad MAIL FROM address, which ends the connection.
			    IntrusionDetector.getInstance().leaving(stage, client.getInetAddress().getHostAddress());
                if (LoggingFW.isDebugEnabled ("SMTP_STAGING_CONVERSATION")){
                    LoggingFW.log (Level.DEBUG_INT, "SMTP_STAGING_CONVERSATION", "[" + TGlob.padStringR (String.valueOf(lcid), 10, ' ') + "] ~~~~~~~~~~~~ Connection Terminated (" + (System.currentTimeMillis () - startTime) + ":" + result + ") " + e.getMessage ());
				}
				break;
			}
		}

		// Covers a loop ended by a null line or the command limit, where leaving has not yet been
		// called.
		if (!terminationLogged) {
		    IntrusionDetector.getInstance().leaving(stage, client.getInetAddress().getHostAddress());
		}
		if (LoggingFW.isDebugEnabled ("SMTP_STAGING_CONVERSATION")){
            LoggingFW.log (Level.DEBUG_INT, "SMTP_STAGING_CONVERSATION", "[" + TGlob.padStringR (String.valueOf(lcid), 10, ' ') + "] ~~~~~~~~~~~~ Connection Terminated (" + (System.currentTimeMillis () - startTime) + ":" + result + ")");
        }

		try {
			// The streams are closed before the socket. Closing outputStream also flushes any
			// buffered reply.
			outputStream.close();
			inputStream.close ();
		} catch (IOException e){
		}
		closeClient();
	}


	/**
	 * Removes a trailing CR LF "." CR LF. Example: "Hi\r\n.\r\n" (7 bytes) becomes "Hi". Null or
	 * fewer than 3 bytes gives an empty array. Data of 3 or 4 bytes, or data without that exact
	 * ending, is returned unchanged.
	 */
	public static byte[] removeTerminatingDot(byte[] data) {
		if (data == null) return "".getBytes();
		if (data.length < 3) { // There should be atleast 3 characters
			return "".getBytes();
		}

		byte[] subSet = {(byte)0x0d, (byte)0x0a, (byte)0x2e, (byte)0x0d, (byte)0x0a};
		if (data.length < subSet.length) return data; // too short to hold the terminator
		boolean match;
		// Check each character
		int j = 0;
		int i = data.length - subSet.length;
		for (j=0, match = true; i < data.length; i++){
			if (data[i] != subSet[j++]){
				match = false;
				break;
			}
		}
		if (!match) return data; // no match

		byte [] finalData = new byte[data.length - subSet.length];
		System.arraycopy(data, 0, finalData, 0, data.length - subSet.length);

		return finalData;
	}

	/**
	 * this method is called from outside to clear the current count of workers
	 */
	public static void resetWorkerCount (){
		// Writes without workerCountLock, so a session that ends afterwards still decrements and
		// can push the count below zero.
		workerCount = 0;
	}

	private void sendResponse (String response, int lcid) throws IOException {
		// Only lines with a positive LCID are logged, so the banner, which uses -1, is never
		// logged.
		if (lcid > 0 && LoggingFW.isDebugEnabled ("SMTP_STAGING_CONVERSATION")){
			LoggingFW.log (Level.DEBUG_INT, "SMTP_STAGING_CONVERSATION", "[" + TGlob.padStringR (String.valueOf(lcid), 10, ' ') + "] S <-- " + response);
		}

		// Each reply gets CRLF and is flushed at once, so the client sees it before the next read
		// blocks; the bytes use the platform's default charset.
		outputStream.write((response+"\r\n").getBytes());
		outputStream.flush();
	}


	/**
	 * This method starts the worker thread to do the actual work
	 */
	public void startWorking (){
		// Each connection is handed to a WorkerFlushTask on its own new thread, with no pool.
		WorkerFlushTask wft = new WorkerFlushTask(this);
		new Thread(wft).start();
	}

	/**
	 * This method starts the worker thread to do the actual work
	 */
	public void startWorkingOld(){

		// The pooled variant wakes a CustomThread by interrupting it. When the pool or a free
		// thread is missing, it logs and returns without serving the client.
		WorkerFlushCallback wfc = new WorkerFlushCallback(this);

		ThreadPool tp = ThreadPool.getInstance();
		if (tp == null){
			LoggingFW.log(Level.ERROR_INT, this, "No more threads available in the Thread Pool");
			return;
		}
		CustomThread t;
		t = (CustomThread)tp.getObject();
		if (t == null){
			LoggingFW.log(Level.ERROR_INT, this, "No more threads available in the Thread Pool");
			return;
		}

		t.setParent(wfc);
		t.setMessage(null);
		t.interrupt(); // Wake up the thread for work
	}

	/**
	 * Opens the client streams, runs the SMTP session and keeps the worker count up to date
	 */
	void serveClient (){
		// The worker is counted before the streams open. Every exit path below decrements the
		// count once.
		synchronized (workerCountLock) {
			workerCount++;
		}
		try {
			inputStream = client.getInputStream();
			// The 255-byte buffer matches the one used after STARTTLS.
			outputStream = new BufferedOutputStream(client.getOutputStream(), 255);
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to create reader/writer for incoming email. " + e.getMessage());
			closeClient();
			synchronized (workerCountLock) {
				workerCount--;
			}
			return;
		}
		try {
			runSession();
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			// runSession normally closes and nulls the client itself, so the socket is closed here
			// only if an exception escaped before that.
			if (client != null) closeClient();
		}
		synchronized (workerCountLock) {
			workerCount--;
		}
	}
}
