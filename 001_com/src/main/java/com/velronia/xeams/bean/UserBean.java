package com.velronia.xeams.bean;

import java.util.List;

/**
 * A read-only view of a user's addresses, mail settings, buddy and enemy lists, and filters.
 */
public interface UserBean
{
	/**
	 * Returns HTML String fragment containing information about reporting times.
	 * Each time shown as an HTML select option
	 * @return String
	 */
	public String generateHTMLSelectOptionsForReportTimes( String optionToMarkAsSelected );

	/**
	 * Addresses associated with this user as well as the main email.
	 */
	public String[] getAssociatedEmails();

	/**
	 * Retrieves the user's buddy list
	 * @return String [] containing list of email address
	 */
	public String[] getBuddyList();

	public String getEmail();

	public List<String> getFolderMailboxNames();

	/**
	 * Retrieves the list of enemies given by the user
	 * @return String [] containing list of email address
	 */
	public String[] getEnemyList();

	/**
	 * Informs about the last time when the user was notified
	 * @return long
	 */
	public long getLastNotificationDate();

	public String getPassword();

	/**
	 * Returns the server host name for this user
	 * @return String
	 */
	public String getServerHostName();

	public List<UserFilter> getUserFilters();

	public boolean isActive();

	/**
	 * Flags read by the mail handling for this user's whitelist, association and delivery
	 * behaviour.
	 */
	public boolean isAddOutboundRecipientsToWhiteList();
	public boolean isAllowUserToAssociate();
	public boolean isFromAD();
	public boolean isNotify();
	public boolean isRestrictIncomingToFriendsOnly();
}
