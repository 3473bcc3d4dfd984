/*
 * Holds the settings for fetching mail from one POP server: host, user, password, port, recipient
 * and a count. Each field has a plain getter and setter that store the value as given, with no
 * checks.
 */
package com.velronia.xeams.bean;

public class PopFetcherHolder {

    /**
     * String fields start empty rather than null, so their getters return "" until a setter is
     * called.
     */
    private String popFetchPopServer = "";
    private String popFetchUser = "";
    private String popFetchPwd = "";
    /**
     * Unlike the other fields it has no initializer, so it reads 0 until setPopFetchPop3Port is
     * called.
     */
    private int    popFetchPop3Port;
    private String popFetchRecipient = "";
	/**
	 * Starts at 0 and changes only through setPopFetchCount.
	 */
	private int popFetchCount = 0;

    
    /**
     * Will return invalid port if it has not been initialized
     */ 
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
    public void setPopFetchPop3Port(int port) {
        this.popFetchPop3Port = port;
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
