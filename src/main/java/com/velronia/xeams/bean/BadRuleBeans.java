/*
 * Plain data holder that carries a rule's text and type code together with a reason string, a
 * sender index and a User object. It does no validation, and each field keeps its Java default
 * until its setter is called.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.users.User;

public class BadRuleBeans {
	
	private int ruleType;
	private String reason;
	private String ruleText;
	private int senderIndex;
	private User theUser;

	public int getRuleType() {
		return ruleType;
	}
	
	public String getReason() {
		return reason;
	}
	public String getRuleText() {
		return ruleText;
	}

	public void setRuleType( int ruleType )
	{
		this.ruleType = ruleType;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public void setRuleText(String ruleText) {
		this.ruleText = ruleText;
	}

	public int getSenderIndex() {
		return senderIndex;
	}

	public void setSenderIndex(int senderIndex) {
		this.senderIndex = senderIndex;
	}

	public User getTheUser() {
		return theUser;
	}

	public void setTheUser(User theUser) {
		this.theUser = theUser;
	}
	
}
