/*
 * Holds one alert rule: the filters that decide whether an email matches, the score a match adds,
 * and the notification to send. Every string starts empty, which leaves its filter inactive. The
 * exceptions are the body and subject, which the constructor fills with a default template and
 * title. Attaching the original starts on.
 */
package com.velronia.xeams.alerts;

public class AlertHolder {

	private String alertSender = "";
	private String alertRecipients = "";
	/**
	 * A score of 0 still sends the alert on a match, but it adds nothing to the total and writes
	 * no header into the check result.
	 */
	private int alertScore = 0;
	private String alertBody;
	private String alertSubject;
	
	private boolean attacheOriginal = true;
	
	
	/**
	 * friendlyName labels the rule in the result header and fills the FRIENDLY_NAME token.
	 */
	private String friendlyName = "";
	/**
	 * An empty filter never matches, so a rule whose filters are all empty never fires.
	 */
	private String senderFilter = "";
	private String recipientFilter = "";
	private String ipFilter = "";
	private String attachmentFilter = "";
	private String subjectFilter = "";
	private String bodyFilter = "";
	
	public AlertHolder() {
		
		// ProfileAlert.sendAlert fills the ##NAME## tokens from a table keyed by these same six
		// names. Lines are joined with \r\n for mail text.
		alertBody = 
			"An email sent from ##SENDER## to ##RECIPIENT## violated company policies. " +
			"The original message is attached. Further details about this message is shown below\r\n\r\n" +
			"Sender's IP Address: ##IP_ADDRESS##\r\n" +
			"Subject: ##SUBJECT##\r\n" +
			"Violation rule name: ##FRIENDLY_NAME##\r\n" +
			"Violation reason: ##VIOLATION_REASON##" ;
		
		alertSubject = "Policy alert notification";
	}
	
	
	public String getAlertSubject() {
		return alertSubject;
	}
	
	public boolean isAttacheOriginal() {
		return attacheOriginal;
	}
	
	public String getRecipientFiler() {
		return recipientFilter;
	}
	public String getBodyFilter() {
		return bodyFilter;
	}
	public String getAttachmentFilter() {
		return attachmentFilter;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public String getAlertSender() {
		return alertSender;
	}
	public String getSenderFilter() {
		return senderFilter;
	}
	public String getAlertRecipients() {
		return alertRecipients;
	}
	public int getAlertScore() {
		return alertScore;
	}
	public String getSubjectFilter() {
		return subjectFilter;
	}
	public String getIpFilter() {
		return ipFilter;
	}
	public void setAlertBody(String alertBody) {
		this.alertBody = alertBody;
	}
	public void setAlertSubject(String alertSubject) {
		this.alertSubject = alertSubject;
	}
	public void setAttacheOriginal(boolean attacheOriginal) {
		this.attacheOriginal = attacheOriginal;
	}
	public void setRecipientFiler(String recipientFiler) {
		this.recipientFilter = recipientFiler;
	}
	public void setBodyFilter(String bodyFilter) {
		this.bodyFilter = bodyFilter;
	}
	public void setAttachmentFilter(String attachmentFilter) {
		this.attachmentFilter = attachmentFilter;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public void setAlertSender(String alertSender) {
		this.alertSender = alertSender;
	}
	public void setSenderFilter(String senderFilter) {
		this.senderFilter = senderFilter;
	}
	public void setAlertRecipients(String alertRecipients) {
		this.alertRecipients = alertRecipients;
	}
	public void setAlertScore(int alertScore) {
		this.alertScore = alertScore;
	}
	public void setSubjectFilter(String subjectFilter) {
		this.subjectFilter = subjectFilter;
	}
	public void setIpFilter(String ipFilter) {
		this.ipFilter = ipFilter;
	}
	public String getAlertBody() {
		return alertBody;
	}

}
