package com.velronia.xeams.connector;

import java.io.Serializable;

public class ProfileSelectorHolder implements Serializable {

	String friendlyName;
	String ipAddress; // Sender's IP. Applicable to Received Emails
	String sender; // E.g. ^Example Company|^Business Support
	String recipient; // E.g. @example|^Jane Doe
	int profileId;
	String loginName; // Alphanum login name. If the user needs to login to Xeams to see only their exexptive emails
	String password;
	boolean deleted = false;
	boolean allowViewingEmails; // Whether emails of this profile may be viewed
	
	
	// One of ProfileSelector.OPP_CONTAINS_WORDS, OPP_CONTAINS or OPP_REGEX
	int senderOperator;
	int recipientOperator;
	int ipOperator;
	
	ProfileSelectorHolder(){
	}
	
	
	public boolean getAllowViewingEmails() {
		return allowViewingEmails;
	}

	@Override
	public String toString(){
		
		return friendlyName + ": Sender = " + sender + ", Recipient = " + recipient + ", IP = " + ipAddress;
		
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}
	
	public int getSenderOperator() {
		return senderOperator;
	}
	
	public int getRecipientOperator() {
		return recipientOperator;
	}
	
	public int getIpOperator() {
		return ipOperator;
	}
	
	public int getProfileId() {
		return profileId;
	}
	
	public String getLoginName() {
		return loginName;
	}
	
	public String getPassword() {
		return password;
	}
	
}
