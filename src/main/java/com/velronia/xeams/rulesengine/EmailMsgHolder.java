package com.velronia.xeams.rulesengine;

import com.velronia.commons.net.mail.EmailBodyBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: Main holder for the email including the message holder</p>
 */

public class EmailMsgHolder extends EmailBodyBytes {
	private String senderIP;
	private String senderEmail;
	
	/* The list of recipients as strings. */
	private List recipients;

	/**
	 * The name of the authenticated user, if any.
	 */
	private String authenticatedUserName;

	private boolean userAuthenticated;		// To indicate if the SMTP authentication has done
	private boolean saveMetrics;			// Whether statistics are saved
	
	/**
	 * Indicates that the message was received from an IP address authorized to relay mail. 
	 */
	private boolean relay;					// Indicates that the message was received from an IP address authorized to relay mail. 
	
	private int finalScore;					// Final score of the message
	private byte messageSource;				// Where did this message came from.
	private int lcid;						// LCID passed on by the mail agent.
	private boolean locked;					// Once locked, the raw email cannot be replaced.
	private String helloCommand;			// The hello command received on the SMTP port.
	private byte[] modifiedMessageHolder;
	
	/**
	 * Default constructor
	 */
	public EmailMsgHolder() {
		senderIP = "";
		finalScore = -100000;			// Initialize with a very small number.	
	}
	
	public EmailMsgHolder(byte[] data) {
		senderIP = "";
		relay = false;
		finalScore = -100000;			// Initialize with a very small number.	
		// Stored directly without copying and without the lock check in setRawEmail.
		this.rawEmail = data;
	}

	/**
	 * Create a copy of "this" MessageHolder. The rawEmail is either shared between
	 * both the instances or copied into a new array.
	 * @param clone true to share the raw email, false to copy it
	 * @return EmailMessageHolder in question
	 */
	public EmailMsgHolder createCopy(boolean clone) {
		// The default constructor's senderIP and finalScore are overwritten by the setters below.
		EmailMsgHolder copy = new EmailMsgHolder();
		
		if (clone) {
			// The array is shared, so byte changes through either holder show in both. With clone
			// false and rawEmail null, the copy's rawEmail stays null.
			copy.rawEmail = rawEmail;
		} else if (rawEmail != null) {
			copy.rawEmail = new byte[rawEmail.length];
			System.arraycopy(rawEmail, 0, copy.rawEmail, 0, rawEmail.length);
		}
		
		copy.setFinalScore(finalScore);
		copy.setHelloCommand(helloCommand);
		copy.setLcid(lcid);
		// rawEmail was assigned through the field before this, so a locked source still copies its
		// raw email.
		copy.setLocked(locked);
		copy.setMessageSource(messageSource);
		// This array is shared, not copied, even when clone is false.
		copy.setModifiedMessageHolder(modifiedMessageHolder);

		if (recipients != null) {
			// The copy gets its own list holding the same elements. A null list stays null.
			copy.setRecipients(new ArrayList());
			copy.getRecipients().addAll(recipients);
		}
		
		copy.setRelay(relay);
		copy.setSaveMetrics(saveMetrics);
		copy.setSenderEmail(senderEmail);
		copy.setSenderIP(senderIP);
		copy.setUserAuthenticated( userAuthenticated);
		copy.setAuthenticatedUserName(authenticatedUserName);
		
		return copy; 

	}
	
	/**
	 * @return the name of the authenticated user
	 */
	public String getAuthenticatedUserName() {
		return authenticatedUserName;
	}
	
	/**
	 * @return final score of the message
	 */
	public int getFinalScore(){
		return finalScore;
	}

	public String getHelloCommand() {
		return helloCommand;
	}

	public int getLcid() {
		return lcid;
	}
	
	/**
	 * @return the source of the message
	 */
	public byte getMessageSource() {
		return messageSource;
	}
	/**
	 * @return ModifiedMessageHolder
	 */
	public byte[] getModifiedMessageHolder() {
		return modifiedMessageHolder;
	}

	public List getRecipients() {
		return recipients;
	}


	public String getRecipientsAsStrings() {
		// Null or empty gives "". Elements are cast to String, and ["a@x", "b@y"] gives "a@x,
		// b@y".
		if (recipients == null || recipients.size() == 0) {
			return "";
		} else {
			StringBuffer b = new StringBuffer(512);	
			for (int i = 0; i < recipients.size(); i++) {
				if (i == 0) {
					b.append((String) recipients.get(i));
				} else {
					b.append(", ").append((String) recipients.get(i));
				}
			}
			return b.toString();
		}
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public String getSenderIP() {
		return senderIP;
	}

	public boolean isRelay() {
		return relay;
	}
	
	public boolean isSaveMetrics() {
		return saveMetrics;
	}

	public boolean isUserAuthenticated() {
		return userAuthenticated;
	}
	/**
     * @param authenticatedUserName
     *
     */
	public void setAuthenticatedUserName(String authenticatedUserName) {
		this.authenticatedUserName = authenticatedUserName;
	}

		public void setFinalScore(int finalScore) {
		this.finalScore = finalScore;
	}

	public void setHelloCommand(String str) {
		helloCommand = str;
	}

	public void setLcid(int lcid) {
		this.lcid = lcid;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setMessageSource(byte b) {
		this.messageSource = b;
	}

	public void setModifiedMessageHolder(byte[] modifiedMessageHolder) {
		this.modifiedMessageHolder = modifiedMessageHolder;
	}

	/**
	 * Throws a RuntimeException if this holder is locked.
	 */
	public void setRawEmail(byte[] rawEmail) {
		// Once locked, only direct field writes, as in createCopy and the byte[] constructor,
		// change rawEmail.
		if (locked) {
			throw new RuntimeException("Email Message Holder is locked. Cannot modify");
		} else {
			super.setRawEmail(rawEmail);
		}
	}

	public void setRecipients(List recipientsList) {
		this.recipients = recipientsList;
	}

	public void setRelay(boolean relay) {
		this.relay = relay;
	}

	public void setSaveMetrics(boolean saveMetrics) {
		this.saveMetrics = saveMetrics;
	}
	
	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public void setSenderIP(String senderIP) {
		this.senderIP = senderIP;
	}
	
	public void setUserAuthenticated(boolean userAuthenticated) {
		this.userAuthenticated = userAuthenticated;
	}
}
