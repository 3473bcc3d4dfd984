/*
 * Carries the data for one queued email: its date folder, file name, profile, message type, sender
 * IP and recipients. SearchQueue.addEmail creates it, and drainQueues reads the date, profile and
 * type to pick the index to write.
 */
package com.velronia.xeams.search;

public class SearchRecordHolder {

	/**
	 * dateString is compared with equals in drainQueues, so a record with a new date closes the
	 * open index and opens that date's index.
	 */
	private String fileName, dateString;
	private int msgType, profileId;

	private String recipients, senderIP;
	
	/**
	 * msgType comes before profileId here, the reverse of IndexBuilder's constructor.
	 */
	public SearchRecordHolder(String dateString, String fileName, int msgType, int profileId, String senderIP, String recipients) {
		super();
		this.fileName = fileName;
		this.msgType = msgType;
		this.profileId = profileId;
		this.dateString = dateString;
		this.senderIP = senderIP;
		this.recipients = recipients;
	}

	public String getDateString() {
		return dateString;
	}

	public String getFileName() {
		return fileName;
	}

	public int getMsgType() {
		return msgType;
	}

	public int getProfileId() {
		return profileId;
	}

	public String getRecipients() {
		return recipients;
	}

	public String getSenderIP() {
		return senderIP;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setSenderIP(String senderIP) {
		this.senderIP = senderIP;
	}

}
