/*
 * Carries mail statistics for one recipient: the address, the counts of spam, possible spam and
 * good messages, and a spam percentage. Each field is set and read on its own; nothing here
 * derives percentSpam from the counts, so callers must keep them consistent.
 */
package com.velronia.xeams.bean;

public class RecipientSummaryBean {
	private String email;
	private int spamCount;
	private int goodCount;
	private int percentSpam;
	private int possibleSpamCount;
	
	
	public String getEmail() {
		return email;
	}
	public int getGoodCount() {
		return goodCount;
	}
	public int getPercentSpam() {
		return percentSpam;
	}
	public int getPossibleSpamCount() {
		return possibleSpamCount;
	}
	public int getSpamCount() {
		return spamCount;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setGoodCount(int goodCount) {
		this.goodCount = goodCount;
	}
	public void setPercentSpam(int percentSpam) {
		this.percentSpam = percentSpam;
	}
	public void setPossibleSpamCount(int possibleSpamCount) {
		this.possibleSpamCount = possibleSpamCount;
	}
	public void setSpamCount(int spamCount) {
		this.spamCount = spamCount;
	}
}
