/*
 * Carries one IP address record with its score, a second integer field and a last-updated value
 * kept as unparsed text. The constructor sets all four fields, and each has a plain getter and
 * setter.
 */
package com.velronia.xeams.bean;

public class HoneyPotBean {
	private int hip;
	private String ipAddress;
	private String lastUpdated;
	private int score;
	
	public HoneyPotBean (String ip, String lastUpdated, int score, int hip) {
		ipAddress = ip;
		this.lastUpdated = lastUpdated;
		this.score = score;
		this.hip = hip;	
	}
	
	public int getHip() {
		return hip;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getLastUpdated() {
		return lastUpdated;
	}
	
	public int getScore() {
		return score;
	}

	public void setHip(int hip) {
		this.hip = hip;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setScore(int score) {
		this.score = score;
	}
	
}
