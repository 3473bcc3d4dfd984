/*
 * Carries a snapshot of one message's rule-engine result: its subject, spam reason, status, score
 * and profile id. It also holds the running good, spam and possible-spam totals and the server
 * start value. The JVM's free and total memory are read once, when the object is built. The class
 * is Serializable, and it is the type that IncomingStatusListener.updateStatus receives.
 */
package com.velronia.xeams.rulesengine;

import java.io.Serializable;

public class EngineMonitor implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized instances still deserialize after recompiling, as
	 * long as the fields stay compatible. Changing the value makes previously serialized objects
	 * unreadable.
	 */
	static final long serialVersionUID = -7898900426163343494L;
	
	String subject;
	String spamReason;
	int score;
	int status;
	int profileId;
	
	long freeMemory;
	long totalMemory;
	
	int totalGood;
	int totalSpam;
	int totalPossibleSpam;
	
	long serverRunningSince;

	/**
	 * Status comes before score here, which is the reverse of the field order. Swapping the two
	 * int arguments still compiles, so check the order at each call site.
	 */
	public EngineMonitor (String subject, String spamReason, int status, int score, int totalGood, int totalSpam, int totalPossibleSpam, int profileId, long serverRunningSince) {
		this.subject = subject;
		this.spamReason = spamReason;
		this.status = status;
		this.score = score;
		this.totalGood = totalGood;
		this.totalSpam = totalSpam;
		this.totalPossibleSpam = totalPossibleSpam;
		this.profileId = profileId;
		this.serverRunningSince = serverRunningSince;
		
		// Both values are in bytes and are taken from the Runtime at construction. They have no
		// setters, so they stay a snapshot of that moment.
		this.freeMemory = Runtime.getRuntime().freeMemory();
		this.totalMemory = Runtime.getRuntime().totalMemory();
	
	}
	
	public long getFreeMemory() {
		return freeMemory;
	}
	
	public int getScore() {
		return score;
	}
	public String getSpamReason() {
		return spamReason;
	}
	public int getStatus() {
		return status;
	}
	public String getSubject() {
		return subject;
	}
	public int getTotalGood() {
		return totalGood;
	}
	public long getTotalMemory() {
		return totalMemory;
	}
	public int getTotalPossibleSpam() {
		return totalPossibleSpam;
	}
	public int getTotalSpam() {
		return totalSpam;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setSpamReason(String spamReason) {
		this.spamReason = spamReason;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setTotalGood(int totalGoodMessages) {
		this.totalGood = totalGoodMessages;
	}
	public void setTotalPossibleSpam(int totalPossibleSpam) {
		this.totalPossibleSpam = totalPossibleSpam;
	}
	public void setTotalSpam(int totalSpam) {
		this.totalSpam = totalSpam;
	}
	/**
	 * @return the profileId
	 */
	public int getProfileId() {
		return profileId;
	}
	/**
	 * @param profileId the profileId to set
	 */
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
	/**
	 * @return the serverRunningSince
	 */
	public long getServerRunningSince() {
		return serverRunningSince;
	}
	/**
	 * @param serverRunningSince the serverRunningSince to set
	 */
	public void setServerRunningSince(long serverRunningSince) {
		this.serverRunningSince = serverRunningSince;
	}




}
