/*
 * Holds a per-user message count with a details string, ordered so that sorting lists the users
 * with the most messages first.
 */
package com.velronia.xeams.bean;

public class AuthUserSummaryBean implements Comparable<AuthUserSummaryBean>{
	
	private String uid;
	private int messageCount;
	private String details;
		
	/**
	 * Compares in descending order of messageCount: a bean with 7 messages sorts before one with
	 * 3, and equal counts return 0.
	 */
	@Override
	public int compareTo(AuthUserSummaryBean o) {

		if ( o.messageCount < messageCount )
		{
			return -1;
		}
		else if ( o.messageCount > messageCount )
		{
			return 1;
		}
		return 0;
	}

	public String getDetails()
	{
		return details;
	}
	
	public int getMessageCount() {
		return messageCount;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setDetails( String details )
	{
		this.details = details;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}

}
