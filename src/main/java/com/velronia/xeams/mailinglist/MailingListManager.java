package com.velronia.xeams.mailinglist;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MailingListManager {
	/**
	 * Holds MailingList entries. Lookups scan it in order.
	 */
	private List lists = new ArrayList();
	private static MailingListManager instance = null;
	
	public static final String MAILING_LIST_SEQUENCE_NAME = "XeamsMailingList";
	public static final String SUBSCRIBE = "subscribe-";
	public static final String UNSUBSCRIBE = "unsubscribe-";
	protected static final String SUBS_VERIFICATION_ACTION = "subs_verify-";
	protected static final String UNSUBS_VERIFICATION_ACTION = "unsubs-verify-";
	
	protected static final String SUB_VERIFICATION_FILE = AppConfig.getConfigPath() + "MailingListSubscriptionVerification.txt";
	protected static final String SUB_VERIFICATION_FILE_URL = SMFrontResourceHandler.getUpdateURL() + "MailingListSubscriptionVerification.txt";

	protected static final String SUB_THANKS_FILE = AppConfig.getConfigPath() + "MailingListSubscriptionThanks.txt";
	protected static final String SUB_THANKS_FILE_URL = SMFrontResourceHandler.getUpdateURL() + "MailingListSubscriptionThanks.txt";
	
	protected static final String UNSUB_VERIFICATION_FILE = AppConfig.getConfigPath() + "MailingListUnsubscriptionVerification.txt";
	protected static final String UNSUB_VERIFICATION_FILE_URL = SMFrontResourceHandler.getUpdateURL() + "MailingListUnsubscriptionVerification.txt";
	
	protected static final String UNSUB_THANKS_FILE = AppConfig.getConfigPath() + "MailingListUnsubscriptionThanks.txt";
	protected static final String UNSUB_THANKS_FILE_URL = SMFrontResourceHandler.getUpdateURL() + "MailingListUnsubscriptionThanks.txt";

	/**
	 * The request files are named after verification tokens and live here until they are
	 * confirmed.
	 */
	protected static final String AUTO_SUBS_FOLDER = AppConfig.getDataDirectoryPath() + "MailingListSubs/";
	
	public static final String LOG_SUBS_REQUEST = "[SubscriptionRequest        ] ";
	public static final String LOG_SUBS_VERIFY = "[SubscriptionVerification   ] ";
	public static final String LOG_UNSUBS_REQUEST = "[UnsubscriptionRequest      ] ";
	public static final String LOG_UNSUBS_VERIFY = "[UnsubscriptionVerification ] ";
	public static final String LOG_SEND_MESSAGE = "[MessageSent                ] ";
	
	public static final String LOG_STR = "MailingListManager";
	
	/**
	 * Random hex makes a token impossible to guess from the timestamp and the address alone.
	 */
	private static final SecureRandom TOKEN_RANDOM = new SecureRandom();
	
	/**
	 * Kind of email created by the mailing list manager.
	 */
	enum EmailType { 	
		SUBS_VERIFICATION, 	
		SUBS_THANKS, 	
		UNSUB_VERIFICATION, 	
		UNSUB_THANKS }
	
	public static synchronized MailingListManager getInstance() {
		if (instance == null) {
			instance = new MailingListManager();
		}
		return instance;
	}
	
	private MailingListManager() {
		MailingListAdapter adapter = new MailingListAdapter();
		// The adapter loads the stored mailing lists into this instance, so lookups work as soon
		// as getInstance returns.
		adapter.readUserManagerConfig(this);
	}
	
	/**
	 * Called by the Rules Engine. 
	 * 1. Need to send an email requesting verification
	 * 2. Or, if already verified, add the email to the subscriber group
	 * 
	 * @param features list of triggered features
	 * @param email the email object that was received from the client an is going through the engine. 
	 * @param sendersEmailAddress the address the request was sent to
	 * @return true if everything goes right. 
	 */
	public boolean handleSubscriptionRequest(List features, FormattedEmail email, String sendersEmailAddress ) {
		boolean verificationRequired = true;
		// If a feature starts with the verification action, the request was already
		// verified. If not, let us go ahead and send a verification request.
		
		for (int i = 0; i<features.size(); i++) {
			// Features are lowercased before comparison because the action prefixes are lowercase.
			if (((String)features.get(i)).toLowerCase().startsWith(SUBS_VERIFICATION_ACTION)) {
				verificationRequired = false;
				break;
			}
		}
		
		if (verificationRequired) {
			LoggingFW.log(Level.DEBUG_INT, LOG_STR, "About send verification email: " + TGlob.listToCSV(features));
			return sendVerificationEmail(email, sendersEmailAddress, true);
		} else {
			LoggingFW.log(Level.DEBUG_INT, LOG_STR, "About to auto subscribe: " + TGlob.listToCSV(features));
			return confirmSubscription(email, sendersEmailAddress);
		}
	}
	
	/**
	 * Called by the Rules Engine. 
	 * 1. Need to send an email requesting verification
	 * 2. Or, if already verified, remove the email from the subscriber group
	 * 
	 * @param features list of triggered features
	 * @param email the email object that was received from the client an is going through the engine. 
	 * @param sendersEmailAddress the address the request was sent to
	 * @return true if everything goes right. 
	 */
	public boolean handleUnsubscriptionRequest(List features, FormattedEmail email, String sendersEmailAddress ) {
		boolean verificationRequired = true;
		// If a feature starts with the verification action, the request was already
		// verified. If not, let us go ahead and send a verification request.
		for (int i = 0; i<features.size(); i++) {
			// Features are lowercased before comparison because the action prefixes are lowercase.
			if (((String)features.get(i)).toLowerCase().startsWith(UNSUBS_VERIFICATION_ACTION)) {
				verificationRequired = false;
				break;
			}
		}
		
		if (verificationRequired) {
			return sendVerificationEmail(email, sendersEmailAddress, false);
		} else {
			return confirmUnsubscription(email, sendersEmailAddress);
		}
	}
	
	/**
	 * The address here is the token address that the verification email offered as Reply-To. Only
	 * a token with a stored request file can subscribe anyone, and each file works once.
	 */
	private boolean confirmSubscription(FormattedEmail email, String subVerificationTokenEmailAddress) {
		// the token becomes a file name; reject path separators
		if (subVerificationTokenEmailAddress != null
				&& (subVerificationTokenEmailAddress.contains("/") || subVerificationTokenEmailAddress.contains("\\"))) {
			return false;
		}
		String handle = AUTO_SUBS_FOLDER + subVerificationTokenEmailAddress + ".txt";
		File f = new File(handle);
		if (f.exists() == false) {
			return false;
		}
		
		try {
			FileReader reader = new FileReader(f);
			Properties p = new Properties();
			try {
				p.load(reader);
			} finally {
				reader.close();
			}
			String originalSubscriber = p.getProperty("ReceivedFrom");
			MailingList theList = getMailingList(p.getProperty("MailList"));
			if (theList == null) {
				return false;
			}
			theList.addSubscriber(originalSubscriber);
			save();
			// The reader is closed before the delete because some platforms refuse to delete a
			// file that is still open.
			reader.close();
			
			// just a cleanup task.
			f.delete();
			
			if (LoggingFW.isDebugEnabled("MAILING_LIST")) {
				LoggingFW.log (Level.DEBUG_INT, "MAILING_LIST", LOG_SUBS_VERIFY + email.getFromEmail()) ;
			}			
			
			sendThanksEmail(email, theList, true);

		} catch (IOException exp) {
			LoggingFW.log(Level.ERROR_INT, this, exp.getMessage(), exp);
			return false;
		}
		return true;
	}
	
	/**
	 * The address is the token address from the unsubscription verification email. Only a token
	 * with a stored request file removes an address, and each file works once.
	 */
	private boolean confirmUnsubscription(FormattedEmail email, String subVerificationTokenEmailAddress) {
		// the token becomes a file name; reject path separators
		if (subVerificationTokenEmailAddress != null
				&& (subVerificationTokenEmailAddress.contains("/") || subVerificationTokenEmailAddress.contains("\\"))) {
			return false;
		}
		String handle = AUTO_SUBS_FOLDER + subVerificationTokenEmailAddress + ".txt";
		File f = new File(handle);
		if (f.exists() == false) {
			return false;
		}
		
		try {
			FileReader reader = new FileReader(f);
			Properties p = new Properties();
			try {
				p.load(reader);
			} finally {
				reader.close();
			}
			String originalSubscriber = p.getProperty("ReceivedFrom");
			MailingList theList = getMailingList(p.getProperty("MailList"));
			if (theList == null) {
				return false;
			}
			theList.getEmails().remove(originalSubscriber);
			save();
			// The reader is closed before the delete because some platforms refuse to delete a
			// file that is still open.
			reader.close();
			
			// just a cleanup task.
			f.delete();
			
			if (LoggingFW.isDebugEnabled("MAILING_LIST")) {
				LoggingFW.log (Level.DEBUG_INT, "MAILING_LIST", LOG_UNSUBS_VERIFY + email.getFromEmail()) ;
			}

			sendThanksEmail(email, theList, false);
			
		} catch (IOException exp) {
			LoggingFW.log(Level.ERROR_INT, this, exp.getMessage(), exp);
			return false;
		}
		return true;
	}
	
	/**
	 * Determines whether the current email might be simply for subscribing 
	 * a customer to a mailing list (and not to be sent to Inbox)
	 * @param recipient the recipient address of the email
	 * @return true if email is addressed to a mailing list for subscription. 
	 */
	public boolean isEmailForSubscription(String recipient) {
		

		if (recipient == null) {
			return false ;
		}
		
		String tmpStr = recipient.toLowerCase();
		// This check must come before the SUBSCRIBE test. "subs_verify-" does not start with
		// "subscribe-", so a verification reply would otherwise be rejected.
		if (tmpStr.startsWith(SUBS_VERIFICATION_ACTION)) {
			LoggingFW.log (Level.DEBUG_INT, LOG_STR, "Subscription verification received for: " + recipient) ;
			return true;
		}
		
		if (tmpStr.startsWith(SUBSCRIBE) == false) {
			return false ;
		}
		
		// "subscribe-" is 10 characters, so more than 12 means at least three characters must
		// follow the prefix.
		if (tmpStr.length() <= SUBSCRIBE.length()+2) {
			return false ;
		}

		// The substring comes from the original recipient, not the lowercased copy. getMailingList
		// compares without case, so either copy finds the same list.
		tmpStr = recipient.substring (SUBSCRIBE.length()) ;
		LoggingFW.log (Level.DEBUG_INT, LOG_STR, "Subscription request received for: " + recipient) ;
		if (getMailingList(tmpStr) == null) {
			return false ;
		}	
		LoggingFW.log (Level.DEBUG_INT, LOG_STR, "Found a matching mailing list for: " + recipient) ;
		return true ;
	}
	
	/**
	 * Determines whether the current email might be simply for subscribing 
	 * a customer to, or unsubscribing from, a mailing list (and not to be sent to Inbox)
	 * @param recipient the recipient address of the email
	 * @return true if email is addressed to a mailing list for subscription or unsubscription. 
	 */
	public boolean isEmailForSubsOrUnSub(String recipient) {
		if (isEmailForSubscription(recipient) || isEmailForUnsubscription(recipient)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Determines whether the current email might be simply for unsubscribing a
	 * customer from a mailing list (and not to be sent to Inbox)
	 * @param recipient the recipient address of the email
	 * @return true if email is addressed to a mailing list for unsubscription. 
	 */
	public boolean isEmailForUnsubscription(String recipient) {
		int unsubLength = 12;
		
		if (recipient == null) {
			return false ;
		}
		
		String tmpStr = recipient.toLowerCase() ;
		
		// This check must come before the UNSUBSCRIBE test, because "unsubs-verify-" does not
		// start with "unsubscribe-".
		if (tmpStr.startsWith(UNSUBS_VERIFICATION_ACTION)) {
			return true;
		}
		
		if (tmpStr.startsWith(UNSUBSCRIBE) == false) {
			return false ;
		}
				
		if (tmpStr.length() <= (unsubLength+2)) {
			return false ;
		}

		tmpStr = recipient.substring (unsubLength) ;
		MailingList list = getMailingList(tmpStr);
		if ( list == null) {
			return false ;
		}	
		return true ;
	}
	
	
	public MailingList getMailingList (String mailingListAddress) {
		if (mailingListAddress == null) {
			return null ;
		}
		MailingList tmpList ;
		for (int i=0; i<lists.size(); i++) {
			tmpList = (MailingList) lists.get(i) ;
			// The comparison ignores case, and the first matching list is returned.
			if (tmpList.getListAddress().equalsIgnoreCase (mailingListAddress)) {
				return (MailingList) lists.get(i);
			}
		}
		return null ;// mailingListAddress was not found...
	}

	public List getMailingLists() {
		// This returns the live list, so changes made through it affect every lookup.
		return lists;
	}
	
	public void addList(MailingList list) {
		lists.add(list);
	}
	
	/**
	 * Checks whether the given address is a subscription, unsubscription,
	 * subscription verification or mailing list address.
	 */
	public boolean isOkayToAcceptEmailFrom(String address) {
		// The address is lowercased before each prefix test because the prefixes are lowercase.
		if (address.toLowerCase().startsWith(SUBSCRIBE)) {
			return true;
		} else if (address.toLowerCase().startsWith(UNSUBSCRIBE)) {
			return true;
		} else if (address.toLowerCase().startsWith(SUBS_VERIFICATION_ACTION)) {
			return true;
		} else {
			if (getMailingList(address) != null) {
				return true;
			}
		}
		return false;
	}
		
	private static String buildVerificationToken (String type, String emailOfSubscriber, String emailOfMailingList) {
		String sanitizedEmailAddress = TGlob.replaceStr(emailOfSubscriber, "@", "=");
		return type  + System.currentTimeMillis() 
								+ "-" + randomHex(16)
								+ "-" + sanitizedEmailAddress 
								+ "@" + TGlob.extractDomainFromEmail(emailOfMailingList);
	}

	private static String randomHex(int numBytes) {
		byte[] bytes = new byte[numBytes];
		TOKEN_RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(numBytes * 2);
		for (byte b : bytes) {
			// Masking with 0xff gives a value from 0 to 255, so every byte becomes exactly two
			// lowercase hex digits. Sixteen bytes give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Sends a verification email to the address the subscription request was 
	 * originated from. After queuing it, stores some details about the request
	 * in a file so they can be accessed easily when the verification is received.
	 * @return true if the verification email was queued
	 */
	private boolean sendVerificationEmail(FormattedEmail email, String sendersEmailAddress, boolean subscribe ) {
		
		String prefix = SUBSCRIBE;
		if (subscribe == false) {
			prefix = UNSUBSCRIBE;
		}
		String verificationAction = SUBS_VERIFICATION_ACTION;
		if (subscribe == false) {
			verificationAction = UNSUBS_VERIFICATION_ACTION;
		}
		
		if (sendersEmailAddress.startsWith(prefix) == false ) {
			LoggingFW.log (Level.WARN_INT, this, "Unable to get mailing list address for: " + sendersEmailAddress);
			return false;
		}
		
		String listAddress = sendersEmailAddress.substring(prefix.length()) ;
		MailingList theMailingList = getMailingList(listAddress) ;
		if (theMailingList == null || theMailingList.isAllowAutoSubscription() == false) {
			LoggingFW.log (Level.WARN_INT, this, "Wanted to subscribe for mailing list but either list name is invalid or auto subscription is not enabled.") ;
			return false ;
		} 
		
		String sendTo =  email.getFromEmail();
		if (JavaMailWrapper.isValidEmail(sendTo) == false) {
			return false;
		}
		
		String emailAddress = email.getFromEmail() ;
		String verificationToken = buildVerificationToken(verificationAction, emailAddress, listAddress) ;	

		// The initial value is always replaced by one of the two branches.
		EmailType theType = EmailType.SUBS_THANKS ;
		if (subscribe) {
			theType = EmailType.SUBS_VERIFICATION ;
		} else {
			theType = EmailType.UNSUB_VERIFICATION ;
		}
		String body = prepareSubscriptionEmailBody(theMailingList.getName(), listAddress, email, verificationToken, theType) ;
		String subject = "";
		if (subscribe) {
			subject = "Confirm subscription to " + listAddress;
		} else {
			subject = "Confirm removal from " + listAddress;
		}
		
		JavaMailWrapper jmw = new JavaMailWrapper();
		try {
			MimeMessage mm = jmw.createMimeMessage(sendTo, "", "", subject, body, false, null);
			// The reply goes to the token address, which starts with the verification action.
			// isEmailForSubscription or isEmailForUnsubscription then accepts it, and the handle
			// methods route it to confirmation.
			mm.setHeader("Reply-to", verificationToken);
			jmw.setEmail(listAddress);
			byte[] ba = JavaMailWrapper.getRawEmailBytes(mm);
			EmailBodyBytes embb = new EmailBodyBytes(ba);
			// Rewriting From makes the message appear to come from the list address rather than
			// from the default sender.
			embb.replaceHeader("From", listAddress, true);
			SmtpQueue.getInstance().pushInQueue(embb, sendTo);

			// ---- Store information about this request in a file ----
			Properties p = new Properties();
			p.put("AddedOn", "" + System.currentTimeMillis());
			p.put("ReceivedFrom", email.getFromEmail());
			p.put("MailList", theMailingList.getListAddress());
			p.put("ClientIP", email.getSendersIP());

			// Save request file
			try {
				File directory = new File(AUTO_SUBS_FOLDER);
				if (directory.exists() == false) {
					directory.mkdirs();
				}
				// This name must match the one rebuilt in confirmSubscription and
				// confirmUnsubscription from the token: AUTO_SUBS_FOLDER + token + ".txt". The
				// keys ReceivedFrom and MailList written above are the ones those methods read.
				FileWriter fw = new FileWriter(AUTO_SUBS_FOLDER + verificationToken + ".txt");
				p.store(fw, "");
				fw.close();
			} catch (IOException exp) {
				LoggingFW.log (Level.ERROR_INT, this, exp.getMessage(), exp);
			}

			if (LoggingFW.isDebugEnabled("MAILING_LIST")) {
				String logStr = "";
				if (subscribe) {
					logStr = LOG_SUBS_REQUEST;
				} else {
					logStr = LOG_UNSUBS_REQUEST;
				}
				LoggingFW.log(Level.DEBUG_INT, "MAILING_LIST", logStr + email.getFromEmail());
			}

			LoggingFW.log (Level.DEBUG_INT, "MailingListManager", "Subscription verification email sent to: " + sendTo) ;
			
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the body of a verification or thanks email, sent as a response to both 
	 * subscription and UN-subscriptions for a mailing list.
	 */
	public String prepareSubscriptionEmailBody(String mailingListName, String mailingListAddress, FormattedEmail email, String originatorEmailAddr, EmailType type) {
		
		String body = "";
		String filePath  = null;
		String fileURL = null;
		if (type == EmailType.SUBS_THANKS) {
			filePath  = SUB_THANKS_FILE;
			fileURL = SUB_THANKS_FILE_URL;
		} else if (type == EmailType.SUBS_VERIFICATION) {
			filePath  = SUB_VERIFICATION_FILE;
			fileURL = SUB_VERIFICATION_FILE_URL;
		} else if (type == EmailType.UNSUB_THANKS) {
			filePath  = UNSUB_THANKS_FILE;
			fileURL = UNSUB_THANKS_FILE_URL;
		} else {
			filePath  = UNSUB_VERIFICATION_FILE;
			fileURL = UNSUB_VERIFICATION_FILE_URL;
		}
		
		// If file does not exist, download it from the update URL:
		File file = new File(filePath);
		// The template is downloaded only when no local copy exists, and it is kept only when the
		// download is non-empty. Later calls then read the local file.
		if (file.exists() == false){
			String content = XeamsHttpAgent.fetchUrlThroughProxy(fileURL);
			if ( content !=null && content.length() > 0 ){
				TGlob.saveToFile(new File(filePath), content);
			}
		} 
		file = new File(filePath);
		// When the template is still missing, the method logs and returns an empty body, and the
		// caller sends that empty body anyway.
		if (file.exists() == false) {
			LoggingFW.log(Level.ERROR_INT, this, filePath + " file was not found. Could not send a subscription verification email.");
		} else {
			Hashtable ht = new Hashtable();
			ht.put("SubscriberAddress", email.getFromEmail());
			// originatorEmailAddr is the verification token, so templates can show the address to
			// reply to.
			ht.put("ReplyAddress", originatorEmailAddr);
			ht.put("MailingListName", mailingListName);
			ht.put("MailingListAddress", mailingListAddress);
			// The original subject and Date header are quoted so the recipient can recognise the
			// request that triggered this email.
			String messageHeader = "Subject: " + email.getSubject() + "\r\nDate: " + email.getHeader("Date", ",") ;
			ht.put("MessageHeader", messageHeader);
			body = TGlob.includeFile(filePath, ht);
		}
		return body ;
	}
	
	/**
	 * Save the settings to the disk. 
	 */
	synchronized public void save() {
		MailingListAdapter adapter = new MailingListAdapter();
		if (adapter.saveMailManagerConfig(this) == false) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to save mailing lists to file.");
		}
	}

	/**
	 * Sends a 'thanks for subscribing' or 'thanks for unsubscribing' email.
	 */
	private boolean sendThanksEmail(FormattedEmail email, MailingList theMailingList, boolean subscribe) {
		
		String verificationAction = SUBS_VERIFICATION_ACTION;
		if (subscribe == false) {
			verificationAction = UNSUBS_VERIFICATION_ACTION;
		}
		
		String sendTo =  email.getFromEmail();
		if (JavaMailWrapper.isValidEmail(sendTo) == false) {
			return false;
		}
		
		if (theMailingList == null || theMailingList.isAllowAutoSubscription() == false) {
			return false;
		} 
		
		String emailAddress = email.getFromEmail() ;
		// The token here only fills ReplyAddress in the thanks body. No request file is written
		// for it.
		String verificationToken = buildVerificationToken(verificationAction, emailAddress, theMailingList.getListAddress()) ;	

		// The initial value is always replaced by one of the two branches.
		EmailType theType = EmailType.SUBS_THANKS ;
		if (subscribe) {
			theType = EmailType.SUBS_THANKS ;
		} else {
			theType = EmailType.UNSUB_THANKS ;
		}
		String body = prepareSubscriptionEmailBody(theMailingList.getName(), theMailingList.getListAddress(), email, verificationToken, theType) ;
		String subject = "";
		if (subscribe) {
			subject = "Welcome to " + theMailingList.getListAddress();
		} else {
			subject = "Goodbye from " + theMailingList.getListAddress();
		}
		
		JavaMailWrapper jmw = new JavaMailWrapper();
		try {
			MimeMessage mm = jmw.createMimeMessage(sendTo, "", "", subject, body, false, null);
			byte[] ba = JavaMailWrapper.getRawEmailBytes(mm);
			EmailBodyBytes embb = new EmailBodyBytes(ba);
			embb.replaceHeader("From", theMailingList.getListAddress(), true);
			SmtpQueue.getInstance().pushInQueue(embb, sendTo);

		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}

		return true;
	}  

}
