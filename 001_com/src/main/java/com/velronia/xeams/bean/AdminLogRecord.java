/*
 * Records what one administrative session did: its session id, IP address, when it was first and
 * last seen, and flags for the actions it took. Each flag setter takes no argument and only turns
 * its flag on, so a flag stays true for the life of the record. Every setter except
 * setPasswordChanged also moves lastAccessTime to the current clock, so the last-access time
 * follows the latest recorded activity.
 */
package com.velronia.xeams.bean;

import app.common.CommonUtils;

public class AdminLogRecord {

	private String sessionId;
	private long firstAccessTime;
	private long lastAccessTime;
	private String ipAddress;
	private boolean addRules;
	private boolean modifiedRules;
	private boolean restoredEmails;
	private boolean viewedEmails;
	private boolean downloadedEmails;
	private boolean passwordChanged;

	/**
	 * Both timestamps start at creation; the clock is read separately for each, so they may differ
	 * by a millisecond.
	 */
	public AdminLogRecord( String sessionId )
	{
		this.sessionId = sessionId;
		firstAccessTime = System.currentTimeMillis();
		lastAccessTime = System.currentTimeMillis();
	}

	public boolean isAddRules() {
		return addRules;
	}

	public boolean isDownloadedEmails() {
		return downloadedEmails;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public long getFirstAccessTime()
	{
		return firstAccessTime;
	}
	
	public long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	public String getFirstAccessTimeStr()
	{
		return CommonUtils.formatDate( firstAccessTime );
	}
	
	public String getLastAccessTimeStr()
	{
		return CommonUtils.formatDate( lastAccessTime );
	}

	public boolean isModifiedRules() {
		return modifiedRules;
	}

	public boolean isRestoredEmails() {
		return restoredEmails;
	}

	public boolean isViewedEmails() {
		return viewedEmails;
	}

	public void setAddRules() {
		lastAccessTime = System.currentTimeMillis();
		this.addRules = true;
	}

	public void setDownloadedEmails() {
		lastAccessTime = System.currentTimeMillis();
		this.downloadedEmails = true;
	}

	public void setIpAddress( String ipAddress ) {
		lastAccessTime = System.currentTimeMillis();
		this.ipAddress = ipAddress;
	}

	public void setModifiedRules() {
		lastAccessTime = System.currentTimeMillis();
		this.modifiedRules = true;
	}

	public void setRestoredEmails() {
		lastAccessTime = System.currentTimeMillis();
		this.restoredEmails = true;
	}
	
	public void setSessionId( String sessionId )
	{
		lastAccessTime = System.currentTimeMillis();
		this.sessionId = sessionId;
	}

	public void setViewedEmails() {
		lastAccessTime = System.currentTimeMillis();
		this.viewedEmails = true;
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	/**
	 * Unlike the other setters, this one leaves lastAccessTime unchanged.
	 */
	public void setPasswordChanged() {
		this.passwordChanged = true;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

}
