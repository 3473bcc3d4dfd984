/*
 * Runs the local SMTP proxy and serves as its message validator. startServer reads the
 * configuration, builds an SmtpProxy with this object as the validator, checks that the target
 * hosts resolve, and starts one or two starter threads that open the listening ports. For each
 * message the proxy calls isSpam, which copies the caller's holder into a fresh one and asks a
 * rules profile for a verdict. It then writes back the final score, the SMTP error text and any
 * rewritten subject or body. stopServer does nothing until startServer has built smtpProxy.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.net.EmailMessageValidator;
import com.velronia.xeams.net.SmtpProxy;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.MessageFileCacheManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class ProxyConnector implements EmailMessageValidator {

	/**
	 * Values for status: it starts as UNKNOWN, stopServer sets STOPPED, and in this class RUNNING
	 * arrives only through setStatus.
	 */
	public static final int UNKNOWN = 0;
	public static final int RUNNING = 1;
	public static final int STOPPED = 2;
	
	private static ProxyConnector instance = null;
	/**
	 * Package-visible so ProxyStarter and SecondaryProxyStarter can call startProxy and
	 * startProxy2 on it from their own threads; null until startServer builds it.
	 */
	SmtpProxy smtpProxy = null;
	private Thread serverThread = null;
	private Thread secondaryThread = null;
	private int status = UNKNOWN;

	/**
	 * Epoch milliseconds, set at construction and again at the start of every isSpam call, so it
	 * tells when a message was last checked.
	 */
	private long lastConnectionAt;
	/**
	 * Used only as the monitor for writes to lastConnectionAt.
	 */
	private String lock = "";
	
	private ProxyConnector() {
		lastConnectionAt = System.currentTimeMillis();
	}

	/**
	 * Lazily creates the shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static ProxyConnector getInstance() {

		if (instance == null) {
			instance = new ProxyConnector();
		}
		return instance;
	}

	@Override
	public boolean isSpam(EmailMsgHolder emailMsgHolder, StringBuffer errMsg) {

		// Also serves as the start point for the elapsed time checked by the performance log
		// below.
		long start = System.currentTimeMillis();
		
		//-----------------------------------------------------
		// Record the time this was called last time
		//-----------------------------------------------------
		synchronized (lock){
			lastConnectionAt = start;
		}

		//---------------------------------------------------------------
		// Call the rules engine. It will return 'true' if the email is
		// spam and 'false' if the email is good.
		//---------------------------------------------------------------
		EmailCheckResult emailCheckResult = new EmailCheckResult();
		// The profile works on this copy; only the final score and any rewritten message are
		// carried back to the caller's holder.
		EmailMsgHolder tmpEmailMsgHolder = new EmailMsgHolder();
		tmpEmailMsgHolder.setRawEmail(emailMsgHolder.getRawEmail());
		tmpEmailMsgHolder.setMessageSource(emailMsgHolder.getMessageSource());
		tmpEmailMsgHolder.setRecipients(emailMsgHolder.getRecipients());
		tmpEmailMsgHolder.setSaveMetrics(emailMsgHolder.isSaveMetrics());
		tmpEmailMsgHolder.setSenderIP(emailMsgHolder.getSenderIP());
		tmpEmailMsgHolder.setSenderEmail(emailMsgHolder.getSenderEmail());
		tmpEmailMsgHolder.setLcid(emailMsgHolder.getLcid());
		tmpEmailMsgHolder.setHelloCommand(emailMsgHolder.getHelloCommand());
		tmpEmailMsgHolder.setUserAuthenticated(emailMsgHolder.isUserAuthenticated());
		tmpEmailMsgHolder.setAuthenticatedUserName(emailMsgHolder.getAuthenticatedUserName());		
		
		RulesProfile profile;
		// In multi-domain mode ProfileSelector picks a profile id per message; otherwise every
		// message uses profile 1.
		if(AppConfig.getInstance().isMultiDomain()){
			profile = REProfileManager.getInstance().getProfile(ProfileSelector.getInstance().getProfile(tmpEmailMsgHolder));
		}else{
			profile = REProfileManager.getInstance().getProfile(1);
		}
		boolean isSpam = profile.isSpam(tmpEmailMsgHolder, emailCheckResult);

		long end = System.currentTimeMillis();

		// Logs only when PERF_LOGGING debug is on and the check took over 30000 ms, e.g. 31000 ms
		// is logged and 29000 ms is not.
		if(LoggingFW.isDebugEnabled("PERF_LOGGING") && ((end-start) > 30000)){
			LoggingFW.log(Level.DEBUG_INT, 
					"PERF_LOGGING", 
					new StringBuilder()
						.append("File name = ").append((Object) emailCheckResult.getLocalFileName())
						.append(". Total time = ").append(end-start)
						.append(" ms. ")
						.append(emailCheckResult.getPerfString())
						.toString());
		}

		//-----------------------------------------------------
		// Spam or not - set the score. The error message is set
		// by the Rules Engine
		//-----------------------------------------------------
		if(isSpam){
			// A spam verdict returns at once with the score and SMTP error text, leaving the
			// message holder unmodified.
			emailMsgHolder.setFinalScore(tmpEmailMsgHolder.getFinalScore());
			errMsg.append(emailCheckResult.getSmtpErrorMsg().toString());

			return true;
			// No need to change the subject or body. Email marked as spam.
		}else{
			emailMsgHolder.setFinalScore(tmpEmailMsgHolder.getFinalScore());
			errMsg.append(emailCheckResult.getSmtpErrorMsg().toString());
			
			// Message type 4: the email is to be disposed of completely
			if(emailCheckResult.getMsgType() == 4){
				return true;
			}

			//--------------------------------------------------------
			// Set the modified message holder so that further
			// processing is done with the changed subject or body.
			//--------------------------------------------------------
			byte[] modifiedMsg = null;
			// A rewritten body, if any, becomes the base; a subject change below is applied on top
			// of it, or on the original raw email when the body was not changed.
			if(emailCheckResult.getModifiedBody() != null){
				modifiedMsg = emailCheckResult.getModifiedBody();
			}

			// If both are present, the new subject goes onto the rewritten body; with only a body
			// change it is stored as is; with neither, no modified message is set.
			if(emailCheckResult.getModifiedSubject().length() > 0){
				
				if(modifiedMsg == null){
					modifiedMsg = tmpEmailMsgHolder.getRawEmail();
				}
				
				modifiedMsg = changeSubject(modifiedMsg, emailCheckResult.getModifiedSubject().toString());
				emailMsgHolder.setModifiedMessageHolder(modifiedMsg);
			}
			else if(modifiedMsg != null){
				emailMsgHolder.setModifiedMessageHolder(modifiedMsg);
			}
		}
		return false;
	}
	
	/**
	 * Check if the email being passed in has no Subject header
	 */
	public static boolean blankSubject(String modifiableEmail) {

		// Null or blank input counts as having a subject, so changeSubjectOld takes its replace
		// path; the search is case-sensitive and covers the whole text, body included.
		if(modifiableEmail == null || modifiableEmail.trim().length() == 0){
			return false;
		}
		return (modifiableEmail.indexOf("Subject:")==-1);
	}

	/**
     * Change the subject of the raw email message passed in.
     * Will not modify the content and other attributes of the email.
     */
	public static byte[] changeSubject(byte[] rawEmail, String modifiedSubject){

		// Works on raw bytes, so the rest of the message keeps its bytes unchanged.
		EmailBodyBytes emailBody = new EmailBodyBytes(rawEmail);
		emailBody.replaceHeader("Subject", modifiedSubject, true);
		return emailBody.getRawEmail();
	}

	/**
	 * Converts with the platform default charset both ways; on a MessagingException from the
	 * header parse it logs and returns the input email unchanged.
	 */
	public static String changeSubjectAsString(String email, String modifiedSubject){

		EmailBodyBytes emailBody = new EmailBodyBytes(email.getBytes());
		
		// Captured before replaceHeader, so the InternetHeaders rebuild below starts from the
		// original header text.
		String header = emailBody.getMessageHeader();
		emailBody.replaceHeader("Subject", modifiedSubject, true);
		String emailWithUpdatedHeader = null;
		
		try {
			
			InternetHeaders iHeader = new InternetHeaders(TGlob.strToInputStream(header));
			// removeHeader drops every Subject line, so exactly one Subject line remains after
			// addHeader.
			iHeader.removeHeader("Subject");
			iHeader.addHeader("Subject", modifiedSubject);

		    Enumeration<?> ni = iHeader.getAllHeaderLines();
		    // The extra 20 characters of capacity leave room for a longer subject; each header
		    // line is ended with CRLF.
		    StringBuffer sb = new StringBuffer(header.length()+20);
		    while (ni.hasMoreElements()){
		      sb.append((String) ni.nextElement()).append("\r\n");
		    }
		    
		    emailBody.alterMessageHeader(sb.toString());
			emailWithUpdatedHeader = new String(emailBody.getRawEmail());
			
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT,"com.velronia.xeams.connector.ProxyConnector",e.getMessage(),e);
			emailWithUpdatedHeader = email;
		}

		return emailWithUpdatedHeader;
	}

	/**
	 * With no "Subject:" the new line is prepended with CRLF; otherwise the first "Subject:"
	 * through the end of its line is replaced. A subject such as "Cost $5" makes replaceFirst
	 * throw, because "$5" is read as a group reference; the catch then renames the old header to
	 * X-OrgSubject and prepends the new one.
	 */
	public static String changeSubjectOld(String modifiedEmail, String modifiedSubject){
		if(modifiedSubject == null){
			modifiedSubject = "";
		}
		try {
			// If the subject is blank, we will simply add it in
			if(blankSubject(modifiedEmail)){
				modifiedEmail = new StringBuilder().append( "Subject: ").append(modifiedSubject).append("\r\n").append(modifiedEmail).toString();
			}else{
				modifiedEmail = modifiedEmail.replaceFirst("Subject:[^\\n]*", new StringBuilder().append("Subject: ").append(modifiedSubject).toString());
			}
		} catch (Exception e) {
			// Unable to replace the header, so rename the original subject instead.
			try {
				modifiedEmail = modifiedEmail.replaceFirst("Subject:", "X-OrgSubject:");
			} catch (Exception e1) {
				LoggingFW.log(Level.WARN_INT,"LOG_STR","Unable to change the subject line. "+e1.getMessage());
			}
			
			// Put the new Subject: at the start of the email.
			modifiedEmail = new StringBuilder().append( "Subject: ").append(modifiedSubject).append("\r\n").append(modifiedEmail).toString();
		}
		return modifiedEmail;
	}

	/**
	 * Read without taking lock.
	 */
	public long getLastConnectionAt() {
		return lastConnectionAt;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Meant to suspend the thread until Cache Manager shows up as ready;
	 * the early return currently skips the wait.
	 */
	public static void sleepIfNecessary(){

		if(System.currentTimeMillis()>0){
			return;
		}

		try{
			Thread.sleep(3000L);
		}catch(java.lang.InterruptedException e){
			// No need to worry about it. Just proceed with the rest of it.
		}

		// Polls up to 200 times at 10 s intervals, about 2000 s in all after the 3 s pause,
		// stopping once the cache manager accepts; interrupts are ignored.
		for(int i=0; i<200; i++){
			if(MessageFileCacheManager.getInstance().isReadyToAccept()){
				break;
			}
			try{
				LoggingFW.log(Level.INFO_INT,
						"com.velronia.xeams.connector.ProxyConnector",
						"SMTP Proxy is waiting for existing messages to be read. Will retry after 10 seconds. This is retry number "+(i+1));
				Thread.sleep(10000L);
			}catch(java.lang.InterruptedException e){
				// No need to worry about it. Just proceed with the rest of it.
			}
		}
	}
	
	/**
	 * Returns true when the proxy is disabled, as there is nothing to start. Returns false when
	 * the target host is missing or unresolvable, or when SmtpProxy construction throws a
	 * VelroniaException.
	 */
	public boolean startServer(){
		if(!AppConfig.getInstance().isSmtpProxyServerEnabled()){
			LoggingFW.log(Level.INFO_INT,this,"Smtp proxy server is NOT enabled.");
			return true;
		}

		String strRemoteSMTPHost = AppConfig.getInstance().getTargetSmtpHost();
		if(strRemoteSMTPHost == null || strRemoteSMTPHost.trim().length()==0){
			LoggingFW.log(Level.ERROR_INT, this,"Host name for target SMTP is not defined. Do not know where to forward emails.");
			return false;
		}

		try{
			InetAddress bindAddress = null;
			try{
				String smtpProxyBindIP = AppConfig.getInstance().getSmtpProxyBindIP();
				// With no bind IP configured, or one that fails to resolve, bindAddress stays
				// null, which the warning below describes as binding to all interfaces.
				if(smtpProxyBindIP != null && smtpProxyBindIP.length() > 0){
					bindAddress = InetAddress.getByName(smtpProxyBindIP);
				}
			}catch(UnknownHostException e){
				LoggingFW.log(Level.WARN_INT, this,"Invalid IP address found for SMTP binding. Will bind to all TCP/IP interfaces");
				bindAddress = null;
			}

			LoggingFW.log(Level.DEBUG_INT, this,"Starting proxy server on port "+AppConfig.getInstance().getProxySmtpPort());
			smtpProxy = new SmtpProxy(AppConfig.getInstance().getProxySmtpPort(), AppConfig.getInstance().getProxySmtpPort2(), bindAddress, this);


			try {
				// Runs before any starter thread, so an unresolvable target returns false without
				// opening a port.
				validateServerIP(AppConfig.getInstance().getTargetSmtpHost());
				
				// Start the threads
				ProxyStarter proxyStarter = new ProxyStarter(this);
				serverThread = new Thread(proxyStarter);
				serverThread.start();
				// A second port greater than zero gets its own starter thread calling startProxy2.
				if(AppConfig.getInstance().getProxySmtpPort2() > 0){
					SecondaryProxyStarter proxyStarter2 = new SecondaryProxyStarter(this);
					secondaryThread = new Thread(proxyStarter2);
					secondaryThread.start();
				}
			} catch (UnknownHostException e) {
				LoggingFW.log(Level.ERROR_INT, this,"Error occurred while starting the SMTP server. The most common reason for this error is an"+
						" invalid host address for the target smtp server. The exact message is: "+e.getMessage());
				return false;
			}
			// The ports are opened asynchronously by the starter threads, so failures there are
			// not seen by this method.
			LoggingFW.log(Level.INFO_INT, this,"Local SMTP Server successfully started on port "+AppConfig.getInstance().getProxySmtpPort());

		}catch(VelroniaException e){
			LoggingFW.log(Level.ERROR_INT, this,"Unable to start SMTP server. "+e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Stops the proxy, marks the status STOPPED and interrupts the primary starter thread.
	 */
	public void stopServer(){
		if(smtpProxy == null){
			return;
		}

		smtpProxy.stopProxy();

		status = STOPPED;
		if(serverThread != null){
			serverThread.interrupt();
		}
	}
	
	/**
	 * Takes a comma-separated list, e.g. "mx1, mx2", and resolves each trimmed name; the first
	 * failure throws UnknownHostException.
	 */
	public void validateServerIP(String targetHosts) throws UnknownHostException{
		String [] hosts = targetHosts.split(",");
		for(int i=0; i<hosts.length; i++){
			InetAddress.getByName(hosts[i].trim());	
		}
	}
}
