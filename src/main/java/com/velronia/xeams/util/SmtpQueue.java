package com.velronia.xeams.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.commons.util.net.smtp.smip.SmipHost;
import com.velronia.commons.util.net.smtp.smip.SmipHostManager;
import com.velronia.xeams.rulesengine.EmlFileNameFilter;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.stagingserver.StagingServerConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * Controls Smtp Queue which holds the messages in /OutboundMailQueue directory
 * until they have been delivered or permanently failed.
 * 
 */
public class SmtpQueue implements CacheContract {

	/**
	 * Single instance of this class. This will be used until the program
	 * terminates
	 */
	private static SmtpQueue instance = null;

	/**
	 * Name of the directory in which all messages are spooled.
	 */
	public static final String queueDirName = "OutboundMailQueue";

	/** Path of the file where NDR template is present */
	private final static String ndrFilePath = AppConfig.getConfigPath() + "NDR.txt";

	/** URL from which the NDR template is downloaded when it is missing */
	private final static String ndrUrl = SMFrontResourceHandler.getUpdateURL() + "NDR.txt";

	/** Where the cached object was created */
	private String creationStack;

	/** Map of queued file names to their delivery attempt entries, shared by the savers and the processor */
	Map entries;

	/**
	 * Constructor
	 */
	private SmtpQueue() {

		LoggingFW.log(Level.DEBUG_INT, this, "SMTP retry Interval = " + AppConfig.getInstance().getSmtpRetryInterval() + ", retry count = " + AppConfig.getInstance().getSmtpRetryCount());

		// The queue directory is relative to the working directory. If it cannot be created,
		// construction still goes on and the processor thread still starts.
		File queueDir = new File(queueDirName);
		if (!queueDir.exists()) {
			boolean created = queueDir.mkdir();
			if (!created) {
				LoggingFW.log(Level.ERROR_INT,
						this,
						"Unable to create Outbound Queue Directory. Will not be able to send any out bound email messages.");
			}
		}
		// entries is created before the processor thread starts, so that thread never sees it
		// unset.
		entries = new ConcurrentHashMap();

		// This also records creationStack for getCreationStack.
		registerWithCacheManager();

		QueueProcessor queueProcessor = new QueueProcessor(this);
		new Thread(queueProcessor).start();
	}

	/**
	 * This cache cannot be cleared. Always returns false.
	 */

	public boolean clearCache() {

		// This matches isCacheClearable, which also returns false.
		return false;
	}

	/**
	 * Deletes a queued file whose timestamp is older than all of its retries
	 * together plus one extra hour.
	 * 
	 * @param currFile
	 *            the queued file, named as &lt;number&gt;-&lt;timestamp&gt;.eml
	 * @return true if the file was deleted
	 */
	private boolean removeIfExpired(File currFile) {

		if (currFile.getName() == null)
			return false;

		String toks = currFile.getName();

		// obtain the timestamp of the file, if it is too old, delete it
		int hyphenLoc = currFile.getName().indexOf('-');
		int dotLoc = currFile.getName().indexOf('.');

		if (hyphenLoc == -1 || dotLoc == -1)
			return false;

		// The timestamp is the text between the first hyphen and the first dot, so "42-1000.eml"
		// yields "1000". A non-numeric part is caught below and the file is kept.
		String timeStamp = currFile.getName().substring(hyphenLoc + 1, dotLoc);

		try {

			long milliseconds = Long.parseLong(timeStamp);
			long numRetry = AppConfig.getInstance().getSmtpRetryCount();
			long minutesPerRetry = AppConfig.getInstance().getSmtpRetryInterval();
			// The lifetime is every retry interval added up, plus one hour. With 5 retries every
			// 30 minutes that is 5 * 30 * 60 * 1000 = 9,000,000 ms, plus 3,600,000, giving
			// 12,600,000 ms. Files stamped more than 3.5 hours ago are then deleted. numRetry is a
			// long, so the product is computed in long arithmetic.
			long maxMillis = (numRetry * minutesPerRetry * 60 * 1000) + 3600000; // Allow
																					// an
																					// extra
																					// hour
																					// to
																					// be
																					// safe

			// If the file is too old, we can hazard a guess and delete it
			if (milliseconds < (System.currentTimeMillis() - maxMillis)) {
				LoggingFW.log(Level.WARN_INT, this, "Deleting the file " + currFile.getName() + " as it is too old");
				currFile.delete();
				return true;
			}

		} catch (NumberFormatException nbe) {
			return false;
		}

		return false;
	}

	/**
	 * Downloads the NDR.txt template from the remote location and saves it to
	 * the configuration path.
	 * 
	 * @param ndrFile
	 *            File Path where file save
	 * @return true if the file was downloaded and saved successfully.
	 */
	private boolean downloadNdrFile(File ndrFile) {
		LoggingFW.log(Level.DEBUG_INT, this, "Non Delivery Report is enabled for but NDR.txt file was not found. Therefore obtaining NDR.txt from remote location. ");
		try {
			URL url = new URL(SmtpQueue.ndrUrl);
			if (!TGlob.saveToFile(ndrFile, TGlob.inputStreamToStr(url.openStream())))
				throw new IOException(" Can not be Saved NDR.txt");

			LoggingFW.log(Level.DEBUG_INT, this, "Non Delivery Report is enabled for and NDR.txt file was downloaded and saved to /config successfully");
			return true;
		} catch (MalformedURLException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Non Delivery Report is enabled for but NDR.txt file was not found or unable to download from remote location. Cannot proceed with non-deliver-report. error message " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Non Delivery Report is enabled for but NDR.txt file was not found or unable to download from remote location. Cannot proceed with non-deliver-report. error message " + e.getMessage());
		}
		return false;

	}

	/**
	 * Get the instance of this class
	 * 
	 */
	public static SmtpQueue getInstance() {
		// The first call builds the queue, which also starts the processing thread.
		if (instance == null)
			instance = new SmtpQueue();
		return instance;
	}

	/**
	 * Return queue length
	 * 
	 * @return queue length as an integer
	 */
	public int getQueueLength() {
		// This counts .eml files on disk. It can differ from getCacheSize, which counts in-memory
		// entries only, for example files from an earlier run that have no entry yet.
		File queueDir = new File(queueDirName);
		File[] fileList = queueDir.listFiles(new EmlFileNameFilter());
		if (fileList != null) {
			return fileList.length;
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * @param emailHeader
	 * @return list of recipient domains
	 */
	private List extractRecipientDomains(String emailHeader) {
		List list = new ArrayList();
		try {

			InternetHeaders mimeHeaders = new InternetHeaders(TGlob.strToInputStream(emailHeader));
			// Passing "," joins all X-SMRecipient headers into one comma-separated value before it
			// is split.
			String preRecipients = mimeHeaders.getHeader("X-SMRecipient", ",");

			// The header may have recipients with comma in them
			TokenHolder th = new TokenHolder(preRecipients, ",");
			for (int i = 0; i < th.getTokenCount(); i++) {
				list.add(JavaMailWrapper.extractDomain(th.getTokenAt(i)));
			}

		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}

		return list;
	}

	/**
	 * Push one email into the queue after associating one recipient. If no
	 * recipient is given, the email is pushed once for every X-SMRecipient
	 * address, or else for every To and Cc address. If the recipient is not
	 * resolvable and a primary SMIP host is configured, the host's header is
	 * added to the saved copy.
	 * 
	 * @param emailBodyBytes
	 *            the email
	 * @param recipient
	 *            the recipient
	 */
	public void pushInQueue(EmailBodyBytes emailBodyBytes, String recipient) {

		if (recipient == null || recipient.length() <= 0) {
			// No recipient given. Push one copy for each recipient in the header
			Address[] toEmails = null;
			Address[] ccEmails = null;
			try {

				InternetHeaders mimeHeaders = new InternetHeaders(TGlob.strToInputStream(emailBodyBytes.getMessageHeader()));

				// X-SMRecipient wins over To and Cc; To and Cc are read only when X-SMRecipient
				// yields no addresses. Bcc is never used. Each address is queued by a recursive
				// call with a non-empty recipient, so the recursion goes only one level deep.
				toEmails = JavaMailWrapper.strToAddress(mimeHeaders.getHeader("X-SMRecipient"));
				if (toEmails == null) {
					toEmails = JavaMailWrapper.strToAddress(mimeHeaders.getHeader("To"));
					ccEmails = JavaMailWrapper.strToAddress(mimeHeaders.getHeader("Cc"));
				}

				if (toEmails != null) {
					for (int i = 0; i < toEmails.length; i++) {
						pushInQueue(emailBodyBytes, ((InternetAddress) toEmails[i]).getAddress());
					}
				}

				if (ccEmails != null) {
					for (int i = 0; i < ccEmails.length; i++) {
						pushInQueue(emailBodyBytes, ((InternetAddress) ccEmails[i]).getAddress());
					}
				}
				return;

			} catch (Exception e) {
				LoggingFW.log(Level.WARN_INT, this, "Unable to parse message headers. " + e.getMessage());
				return;
			}
		}

		String messageHeader = emailBodyBytes.getMessageHeader();
		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(Level.DEBUG_INT, this, "PushInQueue before header removal = [" + messageHeader + "]");

		// Remove X-SMRecipient if it exists
		messageHeader = JavaMailWrapper.removeSMRecipientHeader(messageHeader);

		// Add one X-SMRecipient header
		messageHeader = "X-SMRecipient: " + recipient.trim() + "\r\n" + messageHeader.trim();
		// Any earlier X-SMRecipient was removed above, so the header names exactly this one
		// recipient. emailBodyBytes itself is changed, and with several recipients each recursive
		// call overwrites the value set by the one before.
		emailBodyBytes.alterMessageHeader(messageHeader);
		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(Level.DEBUG_INT, this, "PushInQueue header = [" + messageHeader + "]");

		EmailBodyBytes entry = emailBodyBytes;
		SmtpQueue smq = this;

		// Recreate the email message header
		String messageHeader2 = entry.getMessageHeader();

		// Determine if we know the destination host. If we do not, then
		// send the data via SMIP
		if (messageHeader2.indexOf("X-SMRecipient") != -1) {

			// Make a copy...do not modify entry message header.
			// We want to use the original when scheduled to be sent.
			EmailBodyBytes ebbCopy = new EmailBodyBytes(entry.getRawEmail());

			// Add the SMTP host IF:
			// - if our recipient is not resolvable
			SmipHost smipHost = SmipHostManager.getInstance().getPrimaryHost();
			// isRecipientResolvable is true if any recipient domain resolves. The SMIP host header
			// is prepended only when a primary host exists and no domain resolves.
			if (smipHost != null && !smq.isRecipientResolvable(messageHeader2)) {
				ebbCopy.alterMessageHeader(smipHost.toMailConfig().toHeader() + "\r\n" + messageHeader2);
			}

			// Save from the other thread
			QueueSaver saver = new QueueSaver(smq, ebbCopy);
			// The file is written on a separate thread, so the message may not be on disk yet when
			// this method returns.
			new Thread(saver).start();

		} else {
			LoggingFW.log(Level.ERROR_INT, smq, "Pushing email to queue but no X_SMRecipient is found. ", new Throwable());
		}

	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#getCacheName()
	 */
	public String getCacheName() {
		return "SMTP Queue";
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#getCacheSize()
	 */
	public int getCacheSize() {
		return entries.size();
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#getCreationStack()
	 */
	public String getCreationStack() {
		return creationStack == null ? "" : creationStack;
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#isCacheClearable()
	 */
	public boolean isCacheClearable() {

		return false;
	}

	/**
	 * Checks whether any recipient domain in the email header can be resolved
	 * by the local DNS.
	 * 
	 * @param emailHeader
	 *            the email header to extract from
	 * @return true if at least one recipient domain resolves
	 */
	private boolean isRecipientResolvable(String emailHeader) {
		List list = extractRecipientDomains(emailHeader);

		// pushInQueue queues one copy per recipient, so more than one domain here is only logged.
		if (list.size() > 1) {
			LoggingFW.log(Level.WARN_INT, this, "Email is being sent to multiple recipient when only one recipient should be there. Header: " + emailHeader);

		}
		for (int i = 0; i < list.size(); i++) {
			String recipientIP = LocalDNS.getInstance().getIP((String) list.get(i));
			// An empty string from LocalDNS means the domain did not resolve. An empty domain list
			// gives false.
			if (recipientIP.length() > 0)
				return true;
		}

		return false;
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#printCachedData()
	 */
	public String printCachedData() {

		StringBuffer buff = new StringBuffer(4096);
		QueueEntry entry;
		for (Iterator iter = entries.values().iterator(); iter.hasNext();) {
			entry = (QueueEntry) iter.next();
			buff.append("Attempt #: ").append(entry.attempts).append(", file name = ").append(entry.fileName).append(", last checked at ").append(TGlob.formatDate(entry.lastChecked)).append("\r\n");
		}
		return buff.toString();
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#printCachedSize()
	 */
	public String printCachedSize() {
		return "There are " + entries.size() + " messages in the queue";
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#registerWithCacheManager()
	 */
	public void registerWithCacheManager() {
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheManager.getInstance().add(this);
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#removeFromCacheManager()
	 */
	public void removeFromCacheManager() {
		CacheManager.getInstance().remove(this);
	}

	/**
	 * @see com.velronia.commons.contract.CacheContract#trimCache()
	 */
	public void trimCache() {
	}

	/**
	 * Sends a non-delivery-report to the sender of the email. This method makes
	 * sure that:
	 * 
	 * <ol>
	 * <li>There is a NDR.txt in the config directory. If not, this file is
	 * downloaded from the update location.</li>
	 * </ol>
	 * 
	 * @param emailBytes
	 *            the raw email, including the email body
	 * @param smtpResponseCode
	 *            response code sent by the remote smtp server. -1 if a valid
	 *            smtp response code was not received
	 * @param failureReason
	 *            reason as to why the current operation failed
	 * @param fileName
	 *            the filename for this message in the queue. This is used only
	 *            for debugging purpose
	 */
	final void sendNdr(byte[] emailBytes, int smtpResponseCode, String failureReason, String fileName) {

		// Include following in the file NDR.txt file
		Hashtable ht = new Hashtable(5);

		// Make sure NDR.txt file exists
		File ndrFile = new File(SmtpQueue.ndrFilePath);

		// The template is downloaded only when missing. If the download fails, no NDR is sent.
		if (!ndrFile.exists()) {
			// Download the template; give up if that fails

			if (!downloadNdrFile(ndrFile))
				return;

		}

		FormattedEmail formattedEmail = new FormattedEmail(emailBytes);

		// Make sure we are not over the NDR boundary
		String originalXSMNDR = formattedEmail.getHeader("X-SMNDR", ",");
		// A message marked X-SMNDR: true never gets a report.
		if (originalXSMNDR != null && originalXSMNDR.equalsIgnoreCase("true")) {

			return;
		}

		// Where are we sending the NDR
		String returnPathEmail = formattedEmail.getFromEmail();

		// If so configured, send NDRs only for messages from a local domain
		if (AppConfig.getInstance().isNdrOnlyForOutboundEmails()) {
			String domain = formattedEmail.extractDomain();
			if (!(StagingServerConfig.getInstance().isLocalDomain(domain))) {
				return;
			}
		}

		if (returnPathEmail == null || returnPathEmail.trim().length() == 0) {
			LoggingFW.log(Level.DEBUG_INT, this, "Wanted to send non-delivery-report but no FROM found of the undelivered message");
			return;
		}

		JavaMailWrapper jmw = new JavaMailWrapper();

		MimeMessage mailMessage = jmw.createMimeMessage(emailBytes);

		try {
			String[] notifyHeaders = mailMessage.getHeader("X-SMNotify");
			// If the header is found, then we already have X-SMNotify. This
			// means that we do not want to report on this message
			if (notifyHeaders != null) {
				return;
			}
		} catch (MessagingException e) {
			LoggingFW.log(Level.DEBUG_INT, this, " Cannot get X-SMNotify header " + e.getMessage());
		}

		// Who is the recipient
		Address[] recipients;
		try {
			recipients = JavaMailWrapper.strToAddress(mailMessage.getHeader("X-SMRecipient"));
			if (recipients == null)
				recipients = mailMessage.getAllRecipients();
			if (recipients == null) {

				return;
			}
		} catch (MessagingException e) {
			LoggingFW.log(Level.DEBUG_INT, this, "Recipient list is null in file " + fileName);
			return;
		}
		StringBuffer recipientBuf = new StringBuffer();
		for (int i = 0; i < recipients.length; i++) {
			if (i != 0)
				recipientBuf.append(", ");
			recipientBuf.append(recipients[i].toString());
		}
		recipientBuf.append(" .");
		ht.put("Recipient", recipientBuf.toString());

		// Reason
		String ndrReason = failureReason;
		// A code of -1, passed when the retries ran out, adds no remote reply. Only positive codes
		// append the "Remote host said" line, and only the codes listed get extra text.
		if (smtpResponseCode > 0) {
			ndrReason += ("\nRemote host said: " + smtpResponseCode + " ");
			if (smtpResponseCode == 421) {
				ndrReason += formattedEmail.extractDomain() + " Service not availab";
			} else if (smtpResponseCode == 450) {
				ndrReason += " Requested mail action not taken: mailbox unavailable";
			} else if (smtpResponseCode == 550) {
				ndrReason += " Requested mail action not taken: mailbox unavailable";
			} else if (smtpResponseCode == 451) {
				ndrReason += " Requested action aborted: error in processing";
			} else if (smtpResponseCode == 452) {
				ndrReason += " Requested action not taken: insufficient system storage";
			} else if (smtpResponseCode == 552) {
				ndrReason += " Requested mail action aborted: exceeded storage allocation";
			} else if (smtpResponseCode == 553) {
				ndrReason += " Requested action not taken: mailbox name not allowed";
			} else if (smtpResponseCode == 554) {
				ndrReason += " Transaction failed";
			} else if (smtpResponseCode == 221) {
				ndrReason += " " + formattedEmail.extractDomain() + " Service closing transmission channel";
			}
		}
		ht.put("Reason", ndrReason);

		// Header of the original message
		StringBuffer bfHeader = new StringBuffer("");
		String subject = "";
		try {

			Enumeration en = mailMessage.getAllHeaderLines();
			while (en.hasMoreElements()) {
				String hdr = (String) en.nextElement();
				String hdrOriginal = hdr;
				hdr = hdr.toUpperCase().trim();

				// Matching is by prefix on the upper-cased line, so any header whose name begins
				// with one of these words is copied too.
				if (hdr.startsWith("RETURN-PATH") || hdr.startsWith("FROM") || hdr.startsWith("RECEIVED") || hdr.startsWith("DATE") || hdr.startsWith("SUBJECT") || hdr.startsWith("TO") || hdr.startsWith("BCC") || hdr.startsWith("CC")) {
					bfHeader.append(" " + hdrOriginal + " \r\n");
				}
			}

			subject = mailMessage.getSubject();

		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Message Header cannot be extracted " + e.getMessage());
		}

		ht.put("Header", bfHeader.toString());

		if (AppConfig.getInstance().isNDRIncludeBodyEnabled()) {

			// Enter the message
			String message = formattedEmail.getTrimmedBody();
			// Bodies over 250 characters are cut to 250 and followed by 16 dots, so a
			// 1,000-character body becomes 266 characters.
			if (message != null && message.length() > 250) {
				message = message.substring(0, 250);
				message += "................";
			}

			List attachments = formattedEmail.getAttachments();

			if (attachments != null && attachments.size() > 0) {
				message += "\n The Message Contains " + attachments.size() + " number of attachments:";
				for (int i = 0; i < attachments.size(); i++) {
					EmailAttachment ea = (EmailAttachment) attachments.get(i);
					message += "\n FileName:" + ea.getFileName() + ", Size:" + ea.getBytes().length + " bytes";
				}
			}
			ht.put("Message", message);
		} else {
			ht.put("Message", "");
		}

		// The template is filled from ht, which holds the Recipient, Reason, Header and Message
		// values set above.
		String message = TGlob.includeFile(SmtpQueue.ndrFilePath, ht);

		// Construct and send the message
		String fromEmail = AppConfig.getInstance().getStagingNDREmail();
		StringBuffer buf = new StringBuffer(1024);
		buf.append("Subject:  Delivery Status Notification(FAILURE)").append("\r\n");
		buf.append("From: ").append(fromEmail).append("\r\n");
		// Every NDR carries X-SMNotify. A message with that header is never reported, so an NDR
		// that itself cannot be delivered produces no further NDR.
		buf.append("X-SMNotify: NDR\r\n");
		buf.append("To: ").append(returnPathEmail).append("\r\n");
		// The blank line separates the NDR's own headers from the filled template body.
		message = buf.toString() + "\r\n\r\n" + message;

		// Send the NDR directly to the sender
		try {
			JavaMailWrapper.sendMessageDirect(new EmailBodyBytes(message.trim().getBytes()), returnPathEmail, "");
			if (LoggingFW.isDebugEnabled("SMTP_NDR_LOG")) {
				LoggingFW.log(Level.DEBUG_INT, "SMTP_NDR_LOG", "GENERATED|" + returnPathEmail + "|" + fromEmail + "|" + subject);
			}
			LoggingFW.log(Level.DEBUG_INT, this, " NDR sent successfully to " + returnPathEmail + ". The message for which the NDR was generate was from " + returnPathEmail + " and was not delivered to " + recipientBuf + " with Subject " + formattedEmail.getSubject());
		} catch (Exception e) {
			// A failed NDR is only logged; it is not queued or retried.
			LoggingFW.log(Level.DEBUG_INT, this, "Unable to send NDR message live. " + "Message: " + e.getMessage() + " . This NDR was intended for " + returnPathEmail + " and was not delivered to " + recipientBuf + " with Subject " + formattedEmail.getSubject());
		}
	}

	/**
	 * Saves an email to the queue directory and records a queue entry for it.
	 * 
	 * @param emailBodyBytes
	 *            the email, which must have an X-SMRecipient header
	 * @return the name of the saved file, or an empty string if the email has
	 *         no X-SMRecipient header
	 */
	String saveToDisk(EmailBodyBytes emailBodyBytes) {
		String messageHeader = emailBodyBytes.getMessageHeader();
		if (messageHeader.indexOf("X-SMRecipient") == -1) {
			LoggingFW.log(Level.WARN_INT, this, "Trying to save email to disk but no X-SMRecipient header found.");
			return "";
		}

		// File names are <sequence number>-<timestamp>.eml
		int nextNumber = SequenceGenerator.getInstance().nextNumber("SmtpQueue");
		// The timestamp in the name is what removeIfExpired reads back. The sequence number keeps
		// names apart when two messages are saved in the same millisecond.
		String fileName = nextNumber + "-" + System.currentTimeMillis() + ".eml";
		File file = new File(queueDirName + "/" + fileName);
		// Written under another name first, so the processor never lists a file still being
		// written.
		File partFile = new File(file.getPath() + ".part");
		TGlob.saveBytesToFile(partFile, emailBodyBytes.getRawEmail());
		partFile.renameTo(file);
		SequenceGenerator.getInstance().save();

		QueueEntry entry = new QueueEntry();
		// lastChecked stays 0 until the first attempt, so the next pass of the processor sends
		// the message; the retry interval counts from each failed attempt.
		entry.attempts = 1;
		entry.fileName = file.getName();
		entries.put(entry.fileName, entry);
		return fileName;
	}

	/**
	 * Goes once through the queue directory and attempts to send every message
	 * that is due for a retry. Messages that are sent, fail fatally or exceed
	 * the retry count are removed from the queue.
	 */
	void processQueue() {
		File queueDir = new File(queueDirName);
		File[] files = queueDir.listFiles(new EmlFileNameFilter());
		LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Total file count in queue is " + files.length);
		long startTime = System.currentTimeMillis();

		for (int i = 0; i < files.length; i++) {
			// The loop stops between files on shutdown. Unsent files stay on disk for the next
			// run.
			if (EngineStarter.shutdownInProgress) {
				return;
			}

			QueueEntry entry = (QueueEntry) entries.get(files[i].getName());
			if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
				LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Processing " + files[i].getName());
			}

			// A message is skipped until the retry interval, given in minutes, has passed since
			// its last attempt. An interval of 30 is 30 * 60000 = 1,800,000 ms. A new message has
			// not been tried yet and is due at once, and so is a file with no entry, such as one
			// left on disk from an earlier run.
			if (entry != null && entry.lastChecked > System.currentTimeMillis() - AppConfig.getInstance().getSmtpRetryInterval() * 60000) {
				// Not yet due for another attempt
				if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
					LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "File " + files[i].getName() + " was processed last processed less than " + AppConfig.getInstance().getSmtpRetryInterval() + " minutes.");
				}
			} else if (removeIfExpired(files[i])) {
				if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
					LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Deleting file " + files[i].getName() + ". It is too old");
				}
			} else {
				if (entry == null) {
					entry = new QueueEntry();
				}

				// attempts starts at 1 in saveToDisk and each failure adds 1. With a retry count
				// of 3, the message is dropped once the counter reaches 4.
				if (entry.attempts > AppConfig.getInstance().getSmtpRetryCount()) {
					// Too many failed attempts. Give up on this message
					LoggingFW.log(Level.DEBUG_INT, this, "Could not send email embedded in file: " + files[i] + ". This is a fatal error and the file will be removed from queue. Message: ");
					if (AppConfig.getInstance().isStagingServerEnabled() && AppConfig.getInstance().getStagingNDREnabled()) {
						try {
							// The report is built from the file's bytes, so it must be sent before
							// the file is deleted below.
							sendNdr(TGlob.readFileToBytes(files[i]), -1, "Could not send email after several retries.", files[i].getName());
						} catch (FileNotFoundException e) {
							LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
						} catch (IOException e) {
							LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
						}
					}
					if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
						LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Removing file " + files[i].getName() + ". It failed more than " + AppConfig.getInstance().getSmtpRetryCount() + " times");
					}
					entries.remove(files[i].getName());
					if (!files[i].delete()) {
						LoggingFW.log(Level.WARN_INT, this, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
					}
				} else {
					String failureReason = "";
					try {
						byte[] emailBytes = TGlob.readFileToBytes(files[i]);
						LoggingFW.log(Level.DEBUG_INT, this, "About to send email in file: " + files[i].getName());
						if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
							LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Attempting to send " + files[i].getName());
						}
						JavaMailWrapper.sendMessage("", new EmailBodyBytes(emailBytes), true);
						LoggingFW.log(Level.DEBUG_INT, this, "Mail was sent successfully for file: " + files[i].getName());
						if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
							LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Message embedded in " + files[i].getName() + " was successfully sent. It will be removed from the queue.");
						}
						if (!files[i].delete()) {
							LoggingFW.log(Level.WARN_INT, this, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
						}
						entries.remove(files[i].getName());
						// continue skips the failure bookkeeping below, so a sent message leaves
						// no entry behind.
						continue;
					} catch (IOException e) {
						LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
					} catch (JavaMailWrapperSendException e) {
						// Only error type 1 is treated as permanent. Any other send failure, an
						// IOException while reading the file, or any other exception falls through
						// and counts as one more attempt.
						if (e.getSeverityLevel() == 1) {
							// Fatal error. Remove the message from the queue
							entries.remove(files[i].getName());
							LoggingFW.log(Level.DEBUG_INT, this, "Could not send email embedded in file: " + files[i] + ". This is a fatal error and the file will be removed from queue. Message: " + e.getMessage());
							if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
								LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Fatal email encounted in " + files[i].getName() + ". Message = " + e.getMessage());
							}
							if (AppConfig.getInstance().isStagingServerEnabled() && AppConfig.getInstance().getStagingNDREnabled()) {
								try {
									// The file is read for the report here, before the delete that
									// follows; reversing the two would leave nothing to read.
									sendNdr(TGlob.readFileToBytes(files[i]), e.getSmtpReturnCode(), e.getMessage(), files[i].getName());
								} catch (FileNotFoundException e2) {
									LoggingFW.log(Level.ERROR_INT, this, e2.getMessage());
								} catch (IOException e2) {
									LoggingFW.log(Level.ERROR_INT, this, e2.getMessage());
								}
							}
							if (!files[i].delete()) {
								LoggingFW.log(Level.WARN_INT, this, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
							}
							continue;
						}
						LoggingFW.log(Level.DEBUG_INT, this, "Could not send email embedded in file: " + files[i] + ". This is attempt number " + entry.attempts + ". Message: " + e.getMessage());
						failureReason = e.getMessage();
					} catch (Exception e) {
						LoggingFW.log(Level.DEBUG_INT, this, "Could not send email embedded in file: " + files[i] + ". This is attempt number " + entry.attempts + ". Message: " + e.getMessage());
						failureReason = e.getMessage();
					}

					// Record the failed attempt
					entry.attempts++;
					entry.fileName = files[i].getName();
					entry.lastChecked = System.currentTimeMillis();
					if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
						LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Failure count for " + files[i].getName() + " incremented to " + entry.attempts + ". Reason: " + failureReason);
					}
					entries.put(entry.fileName, entry);
				}
			}
		}

		if (LoggingFW.isDebugEnabled("SMTP_OUTBOUNDQUEUE_LOG")) {
			LoggingFW.log(Level.DEBUG_INT, "SMTP_OUTBOUNDQUEUE_LOG", "Outbound queue iteration completed in " + (System.currentTimeMillis() - startTime) + " ms.");
		}
	}

}
