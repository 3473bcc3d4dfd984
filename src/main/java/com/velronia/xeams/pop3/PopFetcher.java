package com.velronia.xeams.pop3;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.PopFetcherHolder;
import com.velronia.xeams.util.VelroniaMail;

import java.util.List;

/**
 Fetches messages from the configured POP3 accounts and forwards them
 to the local SMTP server. Fetching runs periodically in a background thread.
*/
public final class PopFetcher {

	private static PopFetcher instance = null;
	private int retryCount = 2;
	boolean stopRequested;

	private Thread fetchThread;

	/**
	 Singleton implementation.
	*/
	public static PopFetcher getInstance() {
		if (instance == null) {
			instance = new PopFetcher();
		}
		return instance;
	}
	
	/**
	 Handles POP fetching to its logical conclusion. i.e. from the
	 time it is invoked to the time it is all done.
	*/
	final synchronized boolean fetchAllPop() {
		
		// Accounts are fetched one after another. A failing account is logged inside
		// fetchFromHolder, and the loop moves on to the next account.
		List list = AppConfig.getInstance().getPopFetchList();
		for (int i=0; i<list.size(); i++) {
			PopFetcherHolder holder = (PopFetcherHolder) list.get(i);
			LoggingFW.log (	Level.INFO_INT
						,	this
						,	"Fetching POP messages from " 
							+ holder.getPopFetchPopServer()
							+ ":"
							+ holder.getPopFetchUser()
			);
			fetchFromHolder(holder);
		}
		return true;
	}

	private boolean fetchFromHolder(PopFetcherHolder holder) {

		VelroniaMail popMail = null;
		popMail = new VelroniaMail(	  "pop3"
										, holder.getPopFetchPopServer()
										, holder.getPopFetchUser()
										, holder.getPopFetchPwd()
										, "localhost"
										, "PopFetcher"
										, "popfetcher@mail.example"
										, ""
										, ""
										, false
		);
		
		try {
			popMail.connect();
		} catch (VelroniaException e) {
			LoggingFW.log (	  Level.ERROR_INT
							, this
							, "Unable to connect to the POP server. Make sure that "
							  + "Pop3 server hostname, user id and password are correct. "
							  + "Exact message: " + e.getMessage()
			);
			return false;						
		}
		
		int maxMsgNumber = popMail.fetchAll();	// Returns max message number
		
		SmtpClient smtpClient = new SmtpClient();
		
		String toAddress = holder.getPopFetchRecipient();
		int tot = 0;
		// A configured count of 0 means "all". Any count above the server's maximum is capped to
		// it. For example, count 50 with 20 on the server gives 20.
		if ((tot = holder.getPopFetchCount()) == 0 || tot > maxMsgNumber) {
			tot = maxMsgNumber;
		}
		
		for (int i=0; i<tot; i++) {
			String msg = null;
			// Empty or unreadable messages are deleted so they are not retried on every run.
			if ((msg = popMail.getRawEmail(i)) == null || msg.length() <= 0) {
				// Delete corrupt or unavailable message from server
				try {
					popMail.deleteMsg(i,false);
				} catch (VelroniaException e2) {
					LoggingFW.log (	  Level.ERROR_INT
									, this	
									, "Could not delete message. " + e2.getMessage()
					);
				}	
				continue;
			}
			
			try {
				// Gets sender email address from a standard format
				String fromAddress = VelroniaMail.getSendersEmail(popMail.getMessageFrom(i));
								
				// Determine the "To" address
				String recipients = toAddress;
				// With no configured recipient, the message's own recipients are used instead.
				if (toAddress == null || toAddress.length() == 0) {
					recipients = popMail.getMessageAllRecipients(i);
				}
				// Each email may have multiple To addresses (user configurable)
				String[] addresses = recipients.split(",");
				
				// When no sender address is found, nothing is forwarded, but the message is still
				// deleted below.
				if (addresses != null && fromAddress != null && fromAddress.length() > 0) {
					for (int j=0; j<addresses.length; j++) {

						// Get email address of the recipient
						String recipient = VelroniaMail.getSendersEmail(addresses[j]);
						
						// Entries of three characters or fewer are skipped as not being usable
						// addresses.
						if (recipient != null && recipient.length() > 3) {
							// Send it using built-in SMTP client
							smtpClient.sendEmail (	new EmailBodyBytes(msg.getBytes())
										, 	recipient
										, 	fromAddress // Sender address
							);
						}
					}
				}						
				
				// Deletion comes only after forwarding. If sendEmail throws, this line is skipped
				// and the message stays on the server for the next run.
				popMail.deleteMsg(i,false);
			} catch (VelroniaException e2) {
				LoggingFW.log (	  Level.ERROR_INT
								, this
								, "Could not forward email to local SMTP server. "
								  + "This is message number " + i + " of " + maxMsgNumber
								  + ". Exact error message is " + e2.getMessage()
				);
			}
		}
		popMail.close();
		return true;
	}

	public final int getRetryCount() {
		return this.retryCount;
	}

	/**
	 Initi processing of email
	*/
	public final void startThread() {
		
		// Cleared before starting so that an earlier stopThread does not end the new thread at
		// once.
		stopRequested = false;
		
		Runnable runnable = new PopFetchTask(this);
		fetchThread = new Thread(runnable);
		fetchThread.start();
	}
	
	/**
	 Stop multi POP fetching
	*/
	public final void stopThread () {
		stopRequested = true;		
		if (fetchThread != null) {
			// The interrupt wakes the task from its sleep so it sees stopRequested without waiting
			// a full interval.
			fetchThread.interrupt();
		}
	}	
}
