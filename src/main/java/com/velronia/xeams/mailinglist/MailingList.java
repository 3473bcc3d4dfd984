package com.velronia.xeams.mailinglist;

import com.velronia.commons.net.mail.JavaMailWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MailingList {
	/* Display name of the list, also used in the reply-to address */
	private String name;

	/* identification number for the mailing list */
	private int listId;

	private String listAddress;

	/*
	 * List<String> of the subscribers' email addresses, stored in lower case
	 */
	private List emails = new ArrayList();

	/* Must be set to true if anonymous users can send messages to this list */
	private boolean acceptAnonymously;

	/* IP addresses that are allowed to send messages to this subscription list */
	private String acceptableIPList = "";

	private boolean allowAutoSubscription;

	/* Must be set to true if the list wants to modify the reply to address */
	private boolean modifyReplyToAddress;

	/**
	 * Name and list address start empty rather than null, so getReplyToAddress on a fresh list
	 * prints no "null".
	 */
	public MailingList() {
		name = "";
		listAddress = "";
		acceptAnonymously = false;
	}

	/**
	 * Adds the supplied <code>emailAddress</code> to the subscription list
	 * 
	 * @param emailAddress The email address to be added to the list.
	 * @return true if the email address was successfully added otherwise false.
	 */
	public boolean addSubscriber(String emailAddress) {

		if (emailAddress == null)
			return false;

		if (!JavaMailWrapper.isValidEmail(emailAddress))
			return false;

		// The list's own address can never be a subscriber of the list
		if (emailAddress.equalsIgnoreCase(listAddress))
			return false;

		if (emails.contains(emailAddress.toLowerCase()))
			return false;

		emails.add(emailAddress.toLowerCase());
		return true;
	}

	public String getAcceptableIPList() {
		return acceptableIPList;
	}

	/**
	 * Returns the live list; changes made through it are not validated, lowercased or checked for
	 * duplicates.
	 */
	public List getEmails() {
		return emails;
	}

	public String getListAddress() {
		return listAddress;
	}

	public int getListId() {
		return listId;
	}

	public String getName() {
		return name;
	}

	public String getReplyToAddress() {
		return new StringBuilder().append('"').append(getName()).append("\" <").append(getListAddress()).append('>')
				.toString();
	}

	public boolean isAcceptAnonymously() {
		return acceptAnonymously;
	}

	public boolean isAllowAutoSubscription() {
		return allowAutoSubscription;
	}

	public boolean isModifyReplyToAddress() {
		return modifyReplyToAddress;
	}

	public void setAcceptableIPList(String acceptableIPList) {
		this.acceptableIPList = acceptableIPList;
	}

	public void setAcceptAnonymously(boolean acceptAnonymously) {
		this.acceptAnonymously = acceptAnonymously;
	}

	public void setAllowAutoSubscription(boolean allowAutoSubscription) {
		this.allowAutoSubscription = allowAutoSubscription;
	}

	/**
	 * Takes the list as given; only addSubscriber enforces lower case, validity and uniqueness.
	 */
	public void setEmails(List emails) {
		this.emails = emails;
	}

	public void setListAddress(String listAddress) {
		this.listAddress = listAddress;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public void setModifyReplyToAddress(boolean modifyReplyToAddress) {
		this.modifyReplyToAddress = modifyReplyToAddress;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Natural String order; since addSubscriber stores lower case, this ordering ignores case for
	 * those entries.
	 */
	public void sortSubscribers() {
		Collections.sort(emails);
	}
}
