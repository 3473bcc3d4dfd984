/*
 * Holds the settings for fetching mail from one POP3 server: server, user, password, port,
 * recipient and a count, each with a getter and setter that store values without checks.
 */
package com.velronia.xeams.util;

/**
 * Holds information necessary for fetching the mail from a specified POP3 server
 */
public class PopFetcherHolder {

	private String popFetchPopServer = "";
	private String popFetchUser = "";
	private String popFetchPwd = "";
	/**
	 * The string fields start as empty strings rather than null, but the port has no explicit
	 * start value, so it is 0 until set.
	 */
	private int popFetchPop3Port; 
	private String popFetchRecipient = "";
	/**
	 * Starts at 0; the setter accepts any int, including negatives.
	 */
	private int popFetchCount = 0;
	
	public PopFetcherHolder(){
		
	}
	
	public int getPopFetchPop3Port() {
		return popFetchPop3Port;
	}
	public String getPopFetchPopServer() {
		return popFetchPopServer;
	}
	public String getPopFetchPwd() {
		return popFetchPwd;
	}
	public String getPopFetchUser() {
		return popFetchUser;
	}
	
	
	
	public void setPopFetchPop3Port(int popFetchPop3Port) {
		this.popFetchPop3Port = popFetchPop3Port;
	}
	public void setPopFetchPopServer(String popFetchPopServer) {
		this.popFetchPopServer = popFetchPopServer;
	}
	public void setPopFetchPwd(String popFetchPwd) {
		this.popFetchPwd = popFetchPwd;
	}
	public void setPopFetchUser(String popFetchUser) {
		this.popFetchUser = popFetchUser;
	}
	public String getPopFetchRecipient() {
		return popFetchRecipient;
	}
	public void setPopFetchRecipient(String popFetchRecipient) {
		this.popFetchRecipient = popFetchRecipient;
	}
	public int getPopFetchCount() {
		return popFetchCount;
	}
	public void setPopFetchCount(int popFetchCount) {
		this.popFetchCount = popFetchCount;
	}
	
	
	
	
}
