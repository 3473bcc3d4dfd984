package com.velronia.xeams.util;

/**
 * This clas holds a new Id and the news html body
 */
public class NewsHolder {
	
	/**
	 * Stays 0 until set; fetchNews keeps only ids above 0.
	 */
	private int newId;
	private String newsBody;
	
	public int getNewId() {
		return newId;
	}
	public String getNewsBody() {
		return newsBody;
	}
	public void setNewId(int newId) {
		this.newId = newId;
	}
	public void setNewsBody(String newsBody) {
		this.newsBody = newsBody;
	}
	
}
