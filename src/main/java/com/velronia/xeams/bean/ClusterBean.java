/*
 * Plain holder for an index, a status code and a URL.
 */
package com.velronia.xeams.bean;

public class ClusterBean {
	
	private int index;
	private int status;
	private String url;
	
	public int getIndex() {
		return index;
	}
	/**
	 * getStaus and setStaus are the accessors for the status field.
	 */
	public int getStaus() {
		return status;
	}
	public String getUrl() {
		return url;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	public void setStaus(int status) {
		this.status = status;
	}
	public void setUrl(String url) {
		this.url = url;
	}

}
