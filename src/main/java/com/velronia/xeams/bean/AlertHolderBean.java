package com.velronia.xeams.bean;

/* Defines structures of a bean/object that can be used to define Alert */
public interface AlertHolderBean {

	public String getAlertBody();

	public String getAlertRecipients();

	public int getAlertScore();

	public String getAlertSender();

	public String getAlertSubject();

	// This is where to search for attachment names
	public String getAttachmentFilter();

	public String getBodyFilter();

	public String getFriendlyName();

	public String getIpFilter();

	/**
	 * Spelled getRecipientFiler; implementing classes must use exactly this name to satisfy the
	 * interface.
	 */
	public String getRecipientFiler();

	public String getSenderFilter();

	public String getSubjectFilter();

	// True, if the original e-mail needs to be attached to the alert e-mail.
	// False, otherwise
	public boolean isAttacheOriginal();

}
