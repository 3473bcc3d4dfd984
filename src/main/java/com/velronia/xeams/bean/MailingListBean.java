/*
 * Read-only view of a mailing list: its members, addresses, id, name, and flags for anonymous
 * posting, auto-subscription and Reply-To rewriting.
 */
package com.velronia.xeams.bean;

import java.util.List;

public interface MailingListBean {
	public List<String> getEmails();
	public String getListAddress();
	public int getListId();
	public String getName();	
	public String getReplyToAddress();
	public boolean isAcceptAnonymously();
	public boolean isAllowAutoSubscription();
	public boolean isModifyReplyToAddress();

}
