/*
 * Holds a DKIM signing domain, its selector and an active flag, and sorts by domain.
 */
package com.velronia.xeams.bean;

public class DKIMBean implements Comparable<DKIMBean>{
	
	private boolean active;
	private String domainName;
	private String selector;
	
	/**
	 * Case is ignored, so "Example.com" and "example.com" compare equal; a null domainName throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(DKIMBean b) {
		return domainName.compareToIgnoreCase(b.domainName);
	}
	
	public String getDomainName() {
		return domainName;
	}
	
	public String getSelector()
	{
		return selector;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
		
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	public void setSelector( String s )
	{
		this.selector = s;
	}

}
