/*
 * Holds one user id with its message count and a details string, and orders such summaries by
 * message count, largest first.
 */
package com.velronia.xeams.bean;

public class AuthUserSummaryBean implements Comparable<AuthUserSummaryBean> {
	private String uid;
	private int messageCount;
	private String details;

	/**
	 * Returns -1 when this count is larger, so a sort puts higher counts first: counts 3 and 7
	 * sort as 7, 3. Equal counts give 0 whatever the uid.
	 */
	public int compareTo(AuthUserSummaryBean other) {
		if (other.messageCount < messageCount) {
			return -1;
		} else if (other.messageCount > messageCount) {
			return 1;
		}
		return 0;

	}

	public String getDetails() {
		return details;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public String getUid() {
		return uid;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
