package com.velronia.xeams.users;

import app.profile.ProductInfo;
import app.profile.MailQueue;
import app.profile.MailSender;
import app.profile.ContentFetcher;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.ldap.LdapAuthResult;
import com.velronia.commons.ldap.LdapAuthenticator;
import com.velronia.commons.net.mail.MailAddressVerifier;
import com.velronia.commons.net.mail.MailAttachment;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.bean.UserBean;
import com.velronia.xeams.bean.UserFilter;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ConnectorRegistry;
import com.velronia.xeams.defaults.DefaultColors;
import com.velronia.xeams.rulesengine.ReportHolderComparator;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorRegistry;
import com.velronia.xeams.webfront.servlet.ImageController;

import app.common.Tokenizer;
import app.common.Base64Encoder;
import app.common.CommonUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

public class User implements UserBean, Serializable, Comparable {

	static final long serialVersionUID = -8726698360779069027L;

	/**
	 * User's password.
	 */
	protected String password;

	/**
	 * User's email address.
	 */
	protected String email;

	/**
	 * Flag that marks this user as active.
	 */
	protected boolean isActive;

	/**
	 * The host (and optionally port) of the server that the user is associated
	 * with. Used to build the links sent out to the user.
	 */
	protected String serverHostName;

	/**
	 * Time the last report was sent to this user. Used to determine whether or
	 * not the report should be sent to the user.
	 */
	protected long lastNotificationDate;

	/**
	 * Report times, which are stored as minutes since midnight.
	 */
	protected int[] reportTimes = new int[5];

	/**
	 * Other email addresses associated with this user.
	 */
	protected HashSet<String> associatedEmails;

	/**
	 * path of the template file used to form daily notifications
	 */
	private static String dailyReportTemplatePath = AppConfig.getConfigPath() + "EmailNotifications.htm";

	/**
	 * Complete URL of the template file used to form the daily email
	 * notification
	 */
	private static String dailyReportTemplateUrl = ProductInfo.getResourceBaseUrl() + "EmailNotifications.html";

	/**
	 * flag to indicate whether or not the report should be sent out for this
	 * user.
	 */
	protected boolean notificationEnabled;

	/**
	 * List of email addresses that this user considers friendly. Entries are
	 * either complete email addresses or domain names beginning with an '@'.
	 */
	protected HashSet<String> buddyList;

	/**
	 * List of email addresses that will be considered enemies by the user.
	 * Entries are either complete email addresses or domain names beginning
	 * with an '@'.
	 */
	protected HashSet<String> enemyList;

	/**
	 * The profile associated with this user record.
	 */
	protected int profileId;

	/**
	 * Flag indicating whether or not filtering is skipped for this user.
	 */
	protected boolean skipFiltering;

	/**
	 * An object that holds the list of folders that this user can access.
	 */
	protected UserFolders userFolders;

	/**
	 * Determines if user is allowed to associate secondary email addresses
	 * with his account.
	 */
	protected boolean allowUserToAssociate;

	/**
	 * Whether incoming messages for this user are restricted to friends only.
	 */
	protected boolean restrictIncomingToFriendsOnly;

	/**
	 * Whether recipients of outbound messages are added to this user's
	 * whitelist.
	 */
	protected boolean addOutboundRecipientsToWhiteList;

	/**
	 * This field holds a list of filters defined for this user.
	 */
	protected List<UserFilter> userFilters;

	/**
	 * Constructor
	 */
	public User() {
		super();
		isActive = false;
		notificationEnabled = true;
		initLists();
		userFilters = new ArrayList<UserFilter>();
		setReportTimes(null);
	}

	/**
	 * Marks this user as active.
	 */
	public final void activate() {
		isActive = true;
	}

	/**
	 * Adds an email address to the set of associated email addresses. It
	 * downcases and trims the string before storing it.
	 * 
	 * @param email
	 *            Email address to add.
	 */
	public final void addAssociatedEmail(String email) {
		if (email != null) {
			initAssociatedEmails();
			associatedEmails.add(email.toLowerCase().trim());
		}
	}

	/**
	 * Adds a domain name to the buddy list. An '@' is prepended if the entry
	 * does not already start with one.
	 * 
	 * @param entry
	 *            Domain name.
	 * @see #addToBuddyList(String, HttpServletRequest)
	 */
	public final void addDomainToBuddyList(String entry, HttpServletRequest request) {
		if (entry.trim().startsWith("@")) {
			addToBuddyList(entry, request);
		} else {
			addToBuddyList("@" + entry, request);
		}
	}

	/**
	 * Adds a domain name to the enemy list. An '@' is prepended if the entry
	 * does not already start with one.
	 * 
	 * @param entry
	 *            Domain name.
	 */
	public final void addDomainToEnemyList(String entry, HttpServletRequest request) {
		if (entry.trim().startsWith("@")) {
			addToEnemyList(entry, request);
		} else {
			addToEnemyList("@" + entry, request);
		}
	}

	/**
	 * Adds an entry to the buddy list for this user.
	 * 
	 * @param buddy
	 *            Email address or domain name to be added
	 */
	public final void addToBuddyList(String buddy, HttpServletRequest request) {
		initLists();
		if (buddy != null && buddy.length() > 0) {
			buddyList.add(buddy.toLowerCase());
		}
		if (LoggingFW.isDebugEnabled("UserClass")) {
			String operation = "NULL";
			String remoteAddr = "NA";
			if (request == null) {
				operation = "Not Http";
			} else {
				operation = request.getParameter("operation");
				operation = operation != null ? operation : "NULL";
				remoteAddr = request.getRemoteAddr();
			}
			LoggingFW.log(10000, "UserClass", "Adding [" + buddy + "] to buddy list for " + email + ", IP: " + remoteAddr + ", operation = " + operation);
		}
	}

	/**
	 * Adds an entry to the enemy list for this user.
	 * 
	 * @param enemy
	 *            Email address or domain name that is an enemy of this account
	 */
	public final void addToEnemyList(String enemy, HttpServletRequest request) {
		initLists();
		if (enemy != null && enemy.length() > 0) {
			enemyList.add(enemy.toLowerCase());
		}
		if (LoggingFW.isDebugEnabled("UserClass")) {
			String operation = "NULL";
			String remoteAddr = "NA";
			if (request == null) {
				operation = "Not Http";
			} else {
				operation = request.getParameter("operation");
				operation = operation != null ? operation : "NULL";
				remoteAddr = request.getRemoteAddr();
			}
			LoggingFW.log(10000, "UserClass", "Adding [" + enemy + "] to enemy list for " + email + ", IP: " + remoteAddr + ", operation = " + operation);
		}
	}

	/**
	 * method to add a filter for this user.
	 */
	public final void addUserFilter(UserFilter filter) {
		if (filter != null) {
			userFilters.add(filter);
		}
	}

	/**
	 * Helper method to instantiate buddy list and enemy list if they do not
	 * exist yet.
	 */
	private void initLists() {
		if (buddyList == null) {
			buddyList = new HashSet<String>(51);
		}
		if (enemyList == null) {
			enemyList = new HashSet<String>(51);
		}
	}

	/**
	 * Compares the string passed in the parameter with the password field. If
	 * the password comes from the directory and LDAP lookup is enabled, the
	 * credentials are checked against the LDAP server first.
	 * 
	 * @param incomingPwd
	 *            password to be tested.
	 * @return true if the password is valid.
	 */
	public final boolean isPasswordValid(String incomingPwd) {
		if (password.equals("__PWD_FROM_ACTIVE_DIRECTORY__") && AppConfig.getInstance().isLdapLookupRequired() && AppConfig.getInstance().isLdapIntegratedUser()) {
			String ldapHost = AppConfig.getInstance().getLdapServerHost();
			String ldapDomain = AppConfig.getInstance().getLdapRootName();
			String ldapBaseDN = AppConfig.getInstance().getLdapBaseDN();
			LdapAuthenticator auth = new LdapAuthenticator();
			LdapAuthResult authResult = auth.authenticate(email, incomingPwd, ldapDomain, ldapHost, ldapBaseDN);
			if (authResult != null) {
				return true;
			}
		}
		return !password.equals("__PWD_FROM_ACTIVE_DIRECTORY__") && password.equals(incomingPwd.trim());
	}

	/**
	 * Marks this user as inactive.
	 */
	public final void deactivate() {
		isActive = false;
	}

	/**
	 * Two users are equal if their email addresses are equal, ignoring case.
	 * 
	 * @param obj
	 *            User's object
	 * @return true if the user object passed in the parameter is equal to this
	 *         one based on the logic below
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof User) {
			User yAccount = (User) obj;
			if (this.email == null && yAccount.email == null) {
				return true;
			} else if (this.email == null && yAccount.email != null) {
				return false;
			} else if (this.email != null && yAccount.email == null) {
				return false;
			}
			return this.email.equalsIgnoreCase(yAccount.email);
		} else {
			return false;
		}
	}

	/**
	 * Formats a sender address for display in the report. Long addresses are
	 * reduced to the bare address.
	 */
	private static String formatSender(String sender) {
		if (sender != null && sender.trim().length() != 0) {
			try {
				InternetAddress address = new InternetAddress(sender);
				if (sender.length() > 40) {
					String bareAddress = address.getAddress();
					return bareAddress == null ? "" : CommonUtils.fixHtmlString(bareAddress);
				}
				return CommonUtils.fixHtmlString(sender);
			} catch (AddressException e) {
				return CommonUtils.fixHtmlString(sender);
			}
		}
		return "";
	}

	/**
	 * Generates the HTML option elements for the report time at the given
	 * index, selecting the stored value.
	 * 
	 * @param index
	 *            index between 0 and 4 to be used for report times.
	 */
	private String generateReportTimeOptions(int index) {

		StringBuffer sbFactors = new StringBuffer();

		if (index >= 5) {
			return "";
		}

		int repTime = reportTimes[index];

		sbFactors.append("<option value=\"" + (-1) + "\"" + (repTime == -1 ? " selected " : "") + ">-----------" + "</option>");

		sbFactors.append("<option value=\"" + 0 + "\"" + (repTime == 0 ? " selected " : "") + ">Midnight" + "</option>");
		sbFactors.append("<option value=\"" + 30 + "\"" + (repTime == 30 ? " selected " : "") + ">12:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 60 + "\"" + (repTime == 60 ? " selected " : "") + ">" + "01:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 90 + "\"" + (repTime == 90 ? " selected " : "") + ">" + "01:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 120 + "\"" + (repTime == 120 ? " selected " : "") + ">" + "02:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 150 + "\"" + (repTime == 150 ? " selected " : "") + ">" + "02:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 180 + "\"" + (repTime == 180 ? " selected " : "") + ">" + "03:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 210 + "\"" + (repTime == 210 ? " selected " : "") + ">" + "03:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 240 + "\"" + (repTime == 240 ? " selected " : "") + ">" + "04:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 270 + "\"" + (repTime == 270 ? " selected " : "") + ">" + "04:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 300 + "\"" + (repTime == 300 ? " selected " : "") + ">" + "05:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 330 + "\"" + (repTime == 330 ? " selected " : "") + ">" + "05:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 360 + "\"" + (repTime == 360 ? " selected " : "") + ">" + "06:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 390 + "\"" + (repTime == 390 ? " selected " : "") + ">" + "06:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 420 + "\"" + (repTime == 420 ? " selected " : "") + ">" + "07:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 450 + "\"" + (repTime == 450 ? " selected " : "") + ">" + "07:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 480 + "\"" + (repTime == 480 ? " selected " : "") + ">" + "08:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 510 + "\"" + (repTime == 510 ? " selected " : "") + ">" + "08:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 540 + "\"" + (repTime == 540 ? " selected " : "") + ">" + "09:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 570 + "\"" + (repTime == 570 ? " selected " : "") + ">" + "09:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 600 + "\"" + (repTime == 600 ? " selected " : "") + ">" + "10:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 630 + "\"" + (repTime == 630 ? " selected " : "") + ">" + "10:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 660 + "\"" + (repTime == 660 ? " selected " : "") + ">" + "11:00 AM" + "</option>");
		sbFactors.append("<option value=\"" + 690 + "\"" + (repTime == 690 ? " selected " : "") + ">" + "11:30 AM" + "</option>");
		sbFactors.append("<option value=\"" + 720 + "\"" + (repTime == 720 ? " selected " : "") + ">" + "12:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 750 + "\"" + (repTime == 750 ? " selected " : "") + ">" + "12:30 PM" + "</option>");

		sbFactors.append("<option value=\"" + 780 + "\"" + (repTime == 780 ? " selected " : "") + ">" + "01:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 810 + "\"" + (repTime == 810 ? " selected " : "") + ">" + "01:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 840 + "\"" + (repTime == 840 ? " selected " : "") + ">" + "02:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 870 + "\"" + (repTime == 870 ? " selected " : "") + ">" + "02:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 900 + "\"" + (repTime == 900 ? " selected " : "") + ">" + "03:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 930 + "\"" + (repTime == 930 ? " selected " : "") + ">" + "03:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 960 + "\"" + (repTime == 960 ? " selected " : "") + ">" + "04:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 990 + "\"" + (repTime == 990 ? " selected " : "") + ">" + "04:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1020 + "\"" + (repTime == 1020 ? " selected " : "") + ">" + "05:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1050 + "\"" + (repTime == 1050 ? " selected " : "") + ">" + "05:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1080 + "\"" + (repTime == 1080 ? " selected " : "") + ">" + "06:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1110 + "\"" + (repTime == 1110 ? " selected " : "") + ">" + "06:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1140 + "\"" + (repTime == 1140 ? " selected " : "") + ">" + "07:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1170 + "\"" + (repTime == 1170 ? " selected " : "") + ">" + "07:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1200 + "\"" + (repTime == 1200 ? " selected " : "") + ">" + "08:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1230 + "\"" + (repTime == 1230 ? " selected " : "") + ">" + "08:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1260 + "\"" + (repTime == 1260 ? " selected " : "") + ">" + "09:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1290 + "\"" + (repTime == 1290 ? " selected " : "") + ">" + "09:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1320 + "\"" + (repTime == 1320 ? " selected " : "") + ">" + "10:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1350 + "\"" + (repTime == 1350 ? " selected " : "") + ">" + "10:30 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1380 + "\"" + (repTime == 1380 ? " selected " : "") + ">" + "11:00 PM" + "</option>");
		sbFactors.append("<option value=\"" + 1410 + "\"" + (repTime == 1410 ? " selected " : "") + ">" + "11:30 PM" + "</option>");

		return sbFactors.toString();
	}

	/**
	 * Returns HTML select elements, one for each report time, allowing any
	 * half hour between midnight and 11:30 PM to be selected.
	 * 
	 * @param prefixForName
	 *            prefix that will be used for the name attribute on the HTML
	 *            select.
	 * @return HTML select dropdowns to select the times that the user wants to
	 *         be notified.
	 */
	@Override
	public String generateHTMLSelectOptionsForReportTimes(String prefixForName) {
		StringBuffer selectNodes = new StringBuffer();

		selectNodes.append("<select name=\"" + prefixForName + "0\" >");
		selectNodes.append(generateReportTimeOptions(0));
		selectNodes.append("</select> \r\n");

		selectNodes.append("<select name=\"" + prefixForName + "1\" >");
		selectNodes.append(generateReportTimeOptions(1));
		selectNodes.append("</select> \r\n");

		selectNodes.append("<select name=\"" + prefixForName + "2\" >");
		selectNodes.append(generateReportTimeOptions(2));
		selectNodes.append("</select> \r\n");

		selectNodes.append("<select name=\"" + prefixForName + "3\" >");
		selectNodes.append(generateReportTimeOptions(3));
		selectNodes.append("</select> \r\n");

		selectNodes.append("<select name=\"" + prefixForName + "4\" >");
		selectNodes.append(generateReportTimeOptions(4));
		selectNodes.append("</select> \r\n");

		return selectNodes.toString();
	}

	/**
	 * Method that returns list of email addresses associated with this user.
	 * If none are set, the user's own email address is added first.
	 * 
	 * @return associated email addresses
	 */
	@Override
	public String[] getAssociatedEmails() {
		initAssociatedEmails();
		if (associatedEmails.size() == 0) {
			associatedEmails.add(email);
		}
		return associatedEmails.toArray(new String[1]);
	}

	/**
	 * Returns the buddy list for this account. The items are sorted for ease.
	 * 
	 * @return List of buddies, as in domain name or email address, for this
	 *         account.
	 */
	@Override
	public String[] getBuddyList() {
		initLists();
		return toSortedArray(buddyList);
	}

	/**
	 * @return the email
	 */
	@Override
	public String getEmail() {
		return email;
	}

	/**
	 * Returns the enemy list for this account. The items are sorted for ease.
	 * 
	 * @return List of enemies, as in domain name or email address, for this
	 *         account.
	 */
	@Override
	public String[] getEnemyList() {
		initLists();
		return toSortedArray(enemyList);
	}

	/**
	 * Method to return the object that holds the folders that can be accessed
	 * by this user.
	 * 
	 */
	public final UserFolders getUserFolders() {
		return userFolders;
	}

	/**
	 * Returns the list of folders that this user can access.
	 * 
	 * @return List of strings containing names of the folders that this user
	 *         can access.
	 */
	@Override
	public List<String> getFolderMailboxNames() {
		return userFolders.getFolderMailboxNames();
	}

	/**
	 * accessor method
	 * 
	 * @return lastNotificationDate
	 */
	@Override
	public long getLastNotificationDate() {
		return lastNotificationDate;
	}

	/**
	 * Returns a sorted String array from the hashset passed in the parameter.
	 * 
	 * @param aSet
	 *            HashSet to be sorted.
	 * @return The sorted array from the HashSet.
	 */
	private static String[] toSortedArray(HashSet<String> aSet) {
		Object[] b = aSet.toArray(new String[1]);
		Arrays.sort(b);
		return (String[]) b;
	}

	/**
	 * Getter method
	 * 
	 * @return password
	 */
	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the profile ID that this user is associated with.
	 * 
	 * @return The profile ID of this user.
	 */
	public final int getProfileId() {
		return profileId;
	}

	/**
	 * Returns the report times separated by '|'.
	 */
	public final String getReportTimesAsString() {
		StringBuffer returnValue = new StringBuffer();
		for (int i = 0; i < 5; i++) {

			if (i == 0) {
				returnValue.append(reportTimes[i]);
			} else {
				returnValue.append("|").append(reportTimes[i]);
			}
		}
		return returnValue.toString();
	}

	/**
	 * Accessor method
	 * 
	 * @return serverHostName, or the local host name if none is set
	 */
	@Override
	public String getServerHostName() {
		if (serverHostName == null) {
			return HostNameResolver.getLocalHostName();
		} else {
			return serverHostName;
		}
	}

	/**
	 * method to return the filter based on name provided.
	 * 
	 * @param filterName
	 *            name of the filter to be returned
	 * @return the filter, or null if not found
	 */
	public final UserFilter getUserFilter(String filterName) {
		for (int i = 0; i < userFilters.size(); i++) {
			UserFilter uFilter = userFilters.get(i);
			if (uFilter.getFilterName().equalsIgnoreCase(filterName)) {
				return uFilter;
			}
		}
		return null;
	}

	/**
	 * Method to return the List of filters assigned to this user.
	 * 
	 * @return the list of filters
	 */
	@Override
	public List<UserFilter> getUserFilters() {
		return userFilters;
	}

	/**
	 * Returns the hash code that's based on the email address value. If the
	 * email address value is null, this will return 0.
	 * 
	 * @return hash code for the email address on this object.
	 */
	@Override
	public int hashCode() {
		if (email == null) {
			return 0;
		}
		return email.toLowerCase().hashCode();
	}

	/**
	 * Getter method.
	 * 
	 * @return isActive
	 */
	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Getter method.
	 * 
	 * @return the addOutboundRecipientsToWhiteList
	 */
	@Override
	public boolean isAddOutboundRecipientsToWhiteList() {
		return addOutboundRecipientsToWhiteList;
	}

	/**
	 * Getter method.
	 * 
	 * @return the allowUserToAssociate
	 */
	@Override
	public boolean isAllowUserToAssociate() {
		return allowUserToAssociate;
	}

	/**
	 * Checks if the email address passed as a parameter, or its domain, is in
	 * the buddy list.
	 * 
	 * @param fromAddr
	 *            Email address of the incoming message.
	 * @return true if found
	 */
	public final boolean isInBuddyList(String fromAddr) {
		initLists();
		return matchesList(fromAddr, buddyList);
	}

	/**
	 * Returns the buddy list entry that matches this user's email address or
	 * one of the associated addresses, or null if there is none.
	 */
	public final String findOwnAddressInBuddyList() {

		String foundAddr = null;

		String[] buddyList = getBuddyList();

		if (buddyList == null || buddyList.length == 0) {
			return null;
		}

		// First check if the user's own email address is in the list of
		// possibilities

		for (String buddyAddr : buddyList) {
			if (buddyAddr != null && buddyAddr.equalsIgnoreCase(this.email)) {
				return buddyAddr;
			}
		}

		// If not found then loop through the aliases.
		String[] foundAddresses = getAssociatedEmails();

		if (foundAddresses == null || foundAddresses.length == 0) {
			return null;
		}

		for (String foundAddress : foundAddresses) {
			for (String buddyAddr : buddyList) {
				if (buddyAddr != null && buddyAddr.equalsIgnoreCase(foundAddress)) {
					return buddyAddr;
				}
			}
		}

		return foundAddr;
	}

	/**
	 * Returns the skipFiltering field's boolean value.
	 * 
	 * @return skipFiltering
	 */
	public final boolean isSkipFiltering() {
		return skipFiltering;
	}

	/**
	 * Checks the email address passed in the parameter to see if it, or its
	 * domain, is in the enemy list.
	 * 
	 * @param fromAddr
	 *            Address to be checked against the list of enemies.
	 * @return true if found in the list of enemies. false if not
	 */
	public final boolean isInEnemyList(String fromAddr) {
		initLists();
		return matchesList(fromAddr, enemyList);
	}

	/**
	 * Returns true if the password of this user comes from the directory.
	 */
	@Override
	public boolean isFromAD() {
		return this.password.equalsIgnoreCase("__PWD_FROM_ACTIVE_DIRECTORY__");
	}

	/**
	 * Returns true if the address, or its domain prefixed with '@', is found
	 * in the given list. If enabled by the system property, list entries are
	 * also tried as regular expressions.
	 * 
	 * @param domain
	 *            address to be found
	 * @param localBuddy
	 *            the list in which the address is to be located.
	 * @return true if found or false if not
	 */
	private boolean matchesList(String domain, HashSet<String> localBuddy) {

		if (domain == null || domain.length() == 0) {
			return false;
		}

		if (localBuddy.contains(domain.toLowerCase())) {
			return true;
		}
		if (localBuddy.contains("@" + MailAddressVerifier.extractDomain(domain).toLowerCase())) {
			return true;
		}

		if (System.getProperty("allow.regex.in.belist", "false").equalsIgnoreCase("true")) {
			// Possible domain is a regular expression.
			Iterator toBeTested = localBuddy.iterator();
			while (toBeTested.hasNext()) {
				String regEx = (String) toBeTested.next();
				try {
					if (domain.matches(regEx)) {
						return true;
					}
				} catch (PatternSyntaxException e) {
					LoggingFW.log(40000, this, "Invalid regular expression specified in user rule. User: " + domain + ", RegEx: " + regEx + ". " + e.getMessage());
				} catch (Throwable e) {
					LoggingFW.log(40000, this, "Error parsing user filter. User: " + domain + ", RegEx: " + regEx + ". " + e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * Getter method.
	 * 
	 * @return the notificationEnabled
	 */
	@Override
	public boolean isNotify() {
		return notificationEnabled;
	}

	/**
	 * Getter method.
	 * 
	 * @return the restrictIncomingToFriendsOnly
	 */
	@Override
	public boolean isRestrictIncomingToFriendsOnly() {
		return restrictIncomingToFriendsOnly;
	}

	private static void logReportCount(int[] reportCount, String tag) {
		LoggingFW.log(10000, "UserClass", tag + ". GoodCount: " + reportCount[1] + ", PossibleSpam: " + reportCount[2] + ", SpamCount: " + reportCount[3] + ", Total: " + reportCount[0]);
	}

	/**
	 * Method to collect the spam messages received by this user from the given
	 * day up to now. Counts are added to reportCount: index 0 holds the total,
	 * 1 good, 2 possible spam and 3 spam messages.
	 * 
	 * @param tempCurrentDate
	 *            First day to collect messages for.
	 * @param folderName
	 *            Folder (email address) to collect messages for.
	 * @param todaysMessages
	 *            List to which the found messages are added.
	 * @param mailboxId
	 *            holds the value 0 or 2 for Junk and possible junk messages.
	 * @param profileId
	 *            ID of the profile.
	 * @param lastNotificationDate
	 *            Only messages newer than this are collected, unless it is 0.
	 */
	public final void collectMessages(String tempCurrentDate, String folderName, List<MessageFileHolder> todaysMessages, int mailboxId, int profileId, int[] reportCount, long lastNotificationDate) {

		Date currentDate = null;
		try {
			currentDate = CommonUtils.dateStrToDate(tempCurrentDate);
		} catch (InvalidInputException e) {
			return;
		}

		if (folderName == null || folderName.trim().length() == 0) {
			// Nothing to collect without a folder name.
			return;
		}

		ClusterManager.getInstance().collectReportData(email, tempCurrentDate, folderName, todaysMessages, mailboxId, profileId, reportCount, lastNotificationDate);

		GregorianCalendar gregCalendar = new GregorianCalendar();
		gregCalendar.setTime(currentDate);

		java.util.Set<String> alreadyLoaded = new java.util.HashSet<String>();

		do {
			ReportCollector rUser = ReportCollectorRegistry.getInstance().getCollector(profileId, gregCalendar.getTime());

			if (rUser != null) {
				Iterator folderFiles = rUser.getFileIterator(folderName, mailboxId);
				if (folderFiles != null) {

					if (mailboxId == 0) {
						reportCount[1] += rUser.getCount(folderName, 1);
						reportCount[2] += rUser.getCount(folderName, 2);
						reportCount[0] += rUser.getCount(folderName, 1);
						reportCount[0] += rUser.getCount(folderName, 2);
					}

					while (folderFiles.hasNext()) {

						String fileName = (String) folderFiles.next();
						if (fileName != null && fileName.trim().length() > 0) {

							MessageFileHolder tempHolder = null;
							try {
								tempHolder = new MessageFileHolder(fileName, mailboxId);
							} catch (VelroniaException e) {
								continue;
							}

							if (tempHolder.getProfileId() == profileId) {
								if (!alreadyLoaded.contains(tempHolder.getFileName())) {
									if (tempHolder.isValid() && tempHolder.fileExists()) {

										if (lastNotificationDate == 0 || tempHolder.getFileTimeStamp() > lastNotificationDate) {
											if (mailboxId == 0) {
												reportCount[3]++;
												reportCount[0]++;
											}
											todaysMessages.add(tempHolder);
											alreadyLoaded.add(tempHolder.getFileName());
										}

									}
								}
							}
						}
					}
				}
			}

			gregCalendar.add(GregorianCalendar.DATE, 1);

		} while (gregCalendar.getTimeInMillis() <= System.currentTimeMillis());

	}

	/**
	 * Returns the server URL including the protocol. It is used as the base
	 * for the links in the reports.
	 * 
	 * @return server URL
	 */
	private String getServerUrl() {
		String tempStr = getServerHostName();
		if (tempStr != null) {
			if (tempStr.toLowerCase().startsWith("http://") || tempStr.toLowerCase().startsWith("https://")) {
				// String url already includes the HTTP prefix
			} else {
				if (tempStr.indexOf(':') > 0) {
					// Appears that the host name includes the port number as
					// well.
					Tokenizer hostNamePort = new Tokenizer(tempStr, ":");
					if (hostNamePort.countTokens() > 2) {
						LoggingFW.log(10000, "UserClass", "serverHostName variable in configuration holds two colons. Will return the host name as-is.");
						return tempStr;
					}
					// Host and port
					if (hostNamePort.getToken(1).equals("80")) {
						tempStr = "http://" + hostNamePort.getToken(0);
					} else {
						tempStr = "http://" + tempStr;
					}
				} else {
					tempStr = "http://" + tempStr + ":" + AppConfig.getInstance().getWebServerPort();
				}
			}
		} else {
			tempStr = "http://localhost:" + AppConfig.getInstance().getWebServerPort();
		}

		return tempStr;
	}

	/**
	 * Returns the URL for the given operation on a message file, including the
	 * user's encrypted credentials.
	 * 
	 * @param tempCommand
	 * @param profileId
	 * @param messageFileName
	 * @return full URL as String, including the host and port.
	 */
	private String buildActionUrl(String tempCommand, int profileId, String messageFileName) {
		StringBuffer fullRestoreURL = new StringBuffer(516);
		fullRestoreURL.append(getServerUrl()).append("/FrontController?operation=").append(tempCommand).append("&f=").append(messageFileName);

		try {
			fullRestoreURL.append("&e=").append(URLEncoder.encode(CommonUtils.encryptString(email), "UTF-8")).append("&p=").append(URLEncoder.encode(CommonUtils.encryptString(password), "UTF-8")).append("&pid=").append(profileId);
		} catch (UnsupportedEncodingException e) {
			fullRestoreURL.setLength(0);
			fullRestoreURL.append("http://").append(serverHostName).append(":").append(AppConfig.getInstance().getWebServerPort()).append("/FrontController?operation=").append(tempCommand).append("&e=").append(CommonUtils.encryptString(email)).append("&p=").append(CommonUtils.encryptString(password)).append("&pid=").append(profileId);
			LoggingFW.log(20000, this, "Unable to encode to UTF-8. " + e.getMessage());
		}

		// The URL carries the user's credentials, so only its operation is logged.
		LoggingFW.log(10000, "UserClass", "Generated URL for operation " + tempCommand + ", file " + messageFileName);

		return fullRestoreURL.toString();
	}

	/**
	 * Returns an HTML summary of the messages for this user. Basically the
	 * rows of an HTML table.
	 * 
	 * @param messages
	 *            List of holders that contain the details of the messages.
	 * @param profileId
	 *            ID of the profile
	 * @return HTML table rows for the messages included in the list. Duplicate
	 *         messages and those scoring above the report limit are skipped.
	 */

	private String buildSummaryTable(List<MessageFileHolder> messages, int profileId) {
		StringBuffer summaryToBeEmailed = new StringBuffer(4096);
		String oddColor = "#DDDDDD";
		String evenColor = "White";
		String backColor, curCommand = "ures";

		boolean questionNeededBeforeRestore = AppConfig.getInstance().isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport();

		boolean isOdd = false;
		Set<String> alreadyLoaded = new HashSet<String>();

		MessageFileHolder tempHolder;
		for (int i = 0; i < messages.size(); i++) {
			tempHolder = (MessageFileHolder) messages.get(i);

			// Eliminate duplicate entries for the same message file.
			if (!alreadyLoaded.contains(tempHolder.getFileName())) {
				alreadyLoaded.add(tempHolder.getFileName());
			} else {
				// Already loaded. Skip
				continue;
			}

			backColor = isOdd ? oddColor : evenColor;
			isOdd = !isOdd;

			int maxReportScore = AppConfig.getInstance().getMaxScoreForReports();
			if (maxReportScore <= 0 || tempHolder.getScore() <= maxReportScore) {

				summaryToBeEmailed.append("<tr bgcolor=\"" + backColor + "\">").append(CommonUtils.LINE_SEP);

				summaryToBeEmailed.append("<td>" + formatSender(tempHolder.getFrom()) + "</td>").append(CommonUtils.LINE_SEP);
				String subjectText = tempHolder.getTrimmedSubject(50);
				summaryToBeEmailed.append("<td><a href=\"" + buildActionUrl("uvu", profileId, tempHolder.getFileName()) + "\">" + (subjectText == null ? "" : CommonUtils.fixHtmlString(subjectText)) + "</a> </td>").append(CommonUtils.LINE_SEP);

				summaryToBeEmailed.append("<td>" + tempHolder.getScore() + "</td>").append(CommonUtils.LINE_SEP);

				summaryToBeEmailed.append("<td><a href=\"");

				if (questionNeededBeforeRestore) {
					LoggingFW.log(10000, "UserClass", "User will be asked a question before restoring messages");
					summaryToBeEmailed.append(buildActionUrl(curCommand, profileId, tempHolder.getFileName())).append("\">Restore</a> ");
				} else {
					LoggingFW.log(10000, "UserClass", "Messages will be restore without any questions");
					summaryToBeEmailed.append(this.getServerUrl() + "/FrontController?operation=mbeu&f=" + tempHolder.getFileName() + "&chkRestore=1&chkBayesian=1&pr=" + profileId + "&mt=0" + "&ma=g&msgType=deleted&ir=" + CommonUtils.encryptString(email)).append("\">Restore</a>");
				}

				summaryToBeEmailed.append("</td>").append(CommonUtils.LINE_SEP);

				summaryToBeEmailed.append("</tr>").append(CommonUtils.LINE_SEP);
			}
		}
		return summaryToBeEmailed.toString();
	}

	/**
	 * Removes the string that's passed in the parameter from the associated
	 * email addresses of this account.
	 * 
	 * @param emailAddress
	 *            Alias to be removed.
	 * @return true if successful or false if not
	 */
	public final boolean removeAssociatedEmail(String emailAddress) {
		return emailAddress != null && associatedEmails.remove(emailAddress.toLowerCase().trim());
	}

	/**
	 * Removes the email address that is passed in the parameter from this
	 * account's buddy list.
	 * 
	 * @param buddy
	 *            Email address to be removed from the buddy list of this
	 *            account.
	 * @return boolean true if the email address is removed from the list.
	 *         false if not
	 */
	public final boolean removeFromBuddyList(String buddy, HttpServletRequest request) {
		if (LoggingFW.isDebugEnabled("UserClass")) {
			String operation = request == null ? "Not Http" : request.getParameter("operation");
			operation = operation != null ? operation : "NULL";
			LoggingFW.log(10000, "UserClass", "Removing [" + buddy + "] from buddy list for " + email + ", IP: " + (request == null ? "NA" : request.getRemoteAddr()) + ", operation = " + operation);
		}
		return buddy != null && buddyList.remove(buddy.toLowerCase());
	}

	/**
	 * Removes the email address that is passed in the parameter from this
	 * account's enemy list.
	 * 
	 * @param enemy
	 *            Email address to be removed from the enemy list of this
	 *            account.
	 * @return boolean true if the email address is removed from the list.
	 *         false if not
	 */
	public final boolean removeFromEnemyList(String enemy, HttpServletRequest request) {
		if (LoggingFW.isDebugEnabled("UserClass")) {
			String operation = request.getParameter("operation");
			operation = operation != null ? operation : "NULL";
			LoggingFW.log(10000, "UserClass", "Removing [" + enemy + "] from enemy list for " + email + ", IP: " + request.getRemoteAddr() + ", operation = " + operation);
		}
		return enemy != null && enemyList.remove(enemy.toLowerCase());
	}

	/**
	 * Builds the report email with the given body and queues it for this user
	 * and, if configured, the master report recipient.
	 * 
	 * @return true if queued, false on error
	 */
	private boolean sendReportEmail(String summaryToBeEmailed, boolean isForYesterday, boolean forceSend, List<MailAttachment> inlineAttachments, long lastNotificationDate) {

		java.lang.Throwable error;

		try {

			String subject = "";

			// Set subject

			if (isForYesterday) {

				if (lastNotificationDate < 4000L) {
					subject = "Summary Email Report for " + CommonUtils.formatDateOnly(System.currentTimeMillis() - 86400000L);
				} else {
					subject = "Summary Email Report from " + CommonUtils.formatDate(lastNotificationDate) + " to " + CommonUtils.formatDate(System.currentTimeMillis());
				}

			} else {

				if (lastNotificationDate < 4000L) {
					subject = "Summary Email Report for " + CommonUtils.formatDateOnly(System.currentTimeMillis());
				} else {
					subject = "Summary Email Report from " + CommonUtils.formatTimeAmPm(lastNotificationDate) + " to " + CommonUtils.formatTimeAmPm(System.currentTimeMillis()) + " " + CommonUtils.formatDateOnly(System.currentTimeMillis());
				}
			}

			String from = AppConfig.getInstance().getReportersEmailAddress();
			// If the from is not setup, then from has to be the admin email.

			if (from == null || from.trim().length() == 0) {
				from = AppConfig.getInstance().getAdminEmail();
			}

			String to = null;

			if (MailAddressVerifier.isValidAddress(this.email)) {
				to = this.email;
			} else {
				String[] aliases = getAssociatedEmails();
				if (aliases != null) {
					for (int i = 0; i < aliases.length; i++) {
						if (MailAddressVerifier.isValidAddress(aliases[i])) {
							to = aliases[i];
							break;
						}
					}
				}
			}

			if (to == null) {
				LoggingFW.log(40000, this, "The user " + email + " does not have a valid email address. As a result the result is being sent to the administrator.");
				to = from;
			}
			
			String bcc = null;
			if(AppConfig.getInstance().getMasterReportRecipient() != null && !AppConfig.getInstance().getMasterReportRecipient().isEmpty()) {
				bcc = AppConfig.getInstance().getMasterReportRecipient();
			}
			
			if(isInlineImageAttachmentsEnabled()) {
				// Queue the message for delivery.

				String message = MailSender.composeMessage(summaryToBeEmailed, subject, to, "", "", AppConfig.getInstance().getReportersName(), from, true);
				MailQueue.getInstance().enqueue(new MailMessage(message.getBytes()), to);
				if(bcc != null && !bcc.isEmpty()) {
					MailQueue.getInstance().enqueue(new MailMessage(message.getBytes()), bcc);
				}
			} else {

				MailSender mailSender = new MailSender();

				MailMessage2 message = new MailMessage2();
				message.setInlineAttachments(inlineAttachments);
				message.setCc("");

				message.setBody(summaryToBeEmailed);
				message.setBcc("");
				message.setTo(to);
				message.setHtml(true);
				message.setSubject(subject);
				subject = AppConfig.getInstance().getReportersName();

				mailSender.setFromName(AppConfig.getInstance().getReportersName());
				mailSender.setFromAddress(from);

				byte[] email = mailSender.buildMessage(message);

				// Queue the message for delivery.
				MailQueue.getInstance().enqueue(new MailMessage(email), to);
				if(bcc != null && !bcc.isEmpty()) {
					MailQueue.getInstance().enqueue(new MailMessage(email), bcc);
				}

			}

			LoggingFW.log(10000, "UserClass", "Status email was successfully queued for " + this.email);
			if (!forceSend) {
				this.lastNotificationDate = System.currentTimeMillis();
			}

			return true;
		} catch (VelroniaException e) {
			error = e;
		} catch (Throwable e) {
			error = e;

		}

		// Error Handling
		LoggingFW.log(40000, this, "Unable to send email to queue. " + error.getMessage());

		return false;
	}

	/**
	 * Method to check system parameter and determine if inline attachments must
	 * be used for outbound report emails or not.
	 * 
	 * @return true if inline attachments must be used. False if not.
	 */
	private static boolean isInlineImageAttachmentsEnabled() {
		return System.getProperty("use.inline.image.attachments", "false").equals("true");
		
	}
	
	/**
	 * Method to send the report email to the user
	 * 
	 * @param forceSend
	 *            true if forced. false if not
	 * @param isForYesterday
	 *            true if the report covers the previous day
	 * 
	 * @return true if successfully sent or nothing had to be sent, false if
	 *         not.
	 */
	public final boolean sendReport(boolean forceSend, boolean isForYesterday) {
		if (!notificationEnabled) {
			return false;
		}

		if (ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_SLAVE && !forceSend) {
			LoggingFW.log(20000, this, "Skipping user report. This server is configured as a cluster slave.");
			return false;
		}

		int[] reportCount = new int[4];
		String currentDate;

		String emailAddressWithReports = email;

		if (!MailAddressVerifier.isValidAddress(email)) {
			String[] aliases = getAssociatedEmails();
			if (aliases != null) {
				for (int i = 0; i < aliases.length; i++) {
					if (MailAddressVerifier.isValidAddress(aliases[i])) {
						emailAddressWithReports = aliases[i];
						break;
					}
				}
			}
		}

		int connProfileId = ConnectorRegistry.getInstance().getProfileIdForEmail(emailAddressWithReports);
		if (!isForYesterday) {
			currentDate = CommonUtils.calculateDateString();
		} else {
			currentDate = CommonUtils.calculateDateString(-1);
		}

		List<MessageFileHolder> messagesFromLatestQuery;
		messagesFromLatestQuery = new ArrayList<MessageFileHolder>(500);

		long reportsFromDate;

		if (forceSend || System.getProperty("cumulative.user.reports", "false").equals("true")) {
			if (forceSend) {
				LoggingFW.log(10000, "UserClass", "Collecting data since midnight since report is forced. User name: " + this.email);
			} else {
				LoggingFW.log(10000, "UserClass", "Collecting data since midnight since cumulative parameter is set to true. User name: " + this.email);
			}
			reportsFromDate = 0;
		} else {
			reportsFromDate = lastNotificationDate;
			LoggingFW.log(10000, "UserClass", "Collecting data since since " + CommonUtils.formatDate(reportsFromDate) + ".  User name: " + this.email);
		}

		String[] aliases = getAssociatedEmails();
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {

				if (AppConfig.getInstance().isIncludePossibleSpamInDailyReport()) {
					LoggingFW.log(10000, "UserClass", "Including messages for possible spam in report");
					logReportCount(reportCount, "BEFORE PossibleSpam for: " + aliases[i]);
					collectMessages(currentDate, aliases[i], messagesFromLatestQuery, 2, connProfileId, reportCount, reportsFromDate);
					logReportCount(reportCount, "AFTER  PossibleSpam for: " + aliases[i]);
				}

				logReportCount(reportCount, "BEFORE Spam for: " + aliases[i]);
				collectMessages(currentDate, aliases[i], messagesFromLatestQuery, 0, connProfileId, reportCount, reportsFromDate);
				logReportCount(reportCount, "AFTER  Spam for: " + aliases[i]);

			}
		} else {

			if (AppConfig.getInstance().isIncludePossibleSpamInDailyReport()) {
				logReportCount(reportCount, "BEFORE PossibleSpam for: " + this.email);
				collectMessages(currentDate, this.email, messagesFromLatestQuery, 2, connProfileId, reportCount, reportsFromDate);
				logReportCount(reportCount, "AFTER  PossibleSpam for: " + this.email);
			}

			logReportCount(reportCount, "BEFORE Spam for: " + email);
			collectMessages(currentDate, this.email, messagesFromLatestQuery, 0, connProfileId, reportCount, reportsFromDate);
			logReportCount(reportCount, "AFTER  Spam for: " + email);
		}

		// If there are no spam messages, then skip sending the report.

		if (reportCount[3] == 0) {
			LoggingFW.log(10000, "UserClass", "No spam messages for " + this.email + " found. Will skip sending.");
			return true;
		}

		// sort the list.
		Collections.sort(messagesFromLatestQuery, new ReportHolderComparator());

		boolean templateReady;
		{
			File tempPF = new File(dailyReportTemplatePath);
			if (tempPF.exists()) {
				templateReady = true;
			} else {
				String urlContent = "";
				urlContent = ContentFetcher.fetchContent(dailyReportTemplateUrl);
				if (urlContent != null && urlContent.length() > 0) {
					templateReady = true;
					// Save the contents to a file.
					CommonUtils.saveToFile(new File(dailyReportTemplatePath), urlContent);
				} else {
					templateReady = false;
				}
			}
		}

		if (!templateReady) {
			// The template was not available and could not be downloaded.
			LoggingFW.log(30000, this, "Unable to download template file for daily report. Cannot send report.");
			return false;
		}

		Hashtable variables = new Hashtable(11);

		String summaryToBeEmailed = buildSummaryTable(messagesFromLatestQuery, connProfileId);

		if (summaryToBeEmailed == null || summaryToBeEmailed.isEmpty()) {
			LoggingFW.log(10000, "UserClass", "No spam message found with a score lower than MaxScoreForReports. Skipping report.");
			return true;
		}
		
		String reportTableTitle = "";

		if (reportsFromDate > 1000) {
			reportTableTitle = "Displaying messages received after <b>" + CommonUtils.formatDate(reportsFromDate) + "</b>";
		} else {
			// Get report date.
			try {
				reportTableTitle = "Displaying messages received after <b>" + CommonUtils.formatDate(CommonUtils.dateStrToDate(currentDate).getTime()) + "</b>";
			} catch (InvalidInputException e) {
				// Ignored; the title stays empty.
			}
		}

		variables.put("SavedFor", AppConfig.getInstance().getNumDaysToHoldJunkMessages() + "");
		variables.put("TargetServer", getServerUrl().replaceFirst("^[a-zA-Z]+://", ""));
		variables.put("ServerHostWithProtocol", getServerUrl());
		variables.put("TodaySpamCount", reportCount[3] + "");
		variables.put("TodayPossibleCount", reportCount[2] + "");
		variables.put("TodayGoodCount", reportCount[1] + "");
		variables.put("TodayTotal", reportCount[0] + "");
		variables.put("RecipientEmail", email);
		variables.put("TableTitle", reportTableTitle);

		List<MailAttachment> inlineAttachments = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		{
			Color colors[] = new Color[3];
			colors[0] = DefaultColors.getInstance().getGoodColor();
			colors[1] = DefaultColors.getInstance().getGreyColor();
			colors[2] = DefaultColors.getInstance().getJunkColor();

			if (ImageController.drawPieChart(colors, "Good", "Possible Junk", "Junk", reportCount[1], reportCount[2], reportCount[3], 200, "", baos)) {

				// Either embed the chart as a data URI or add it as an inline attachment.

				if (isInlineImageAttachmentsEnabled()) {
					char buf[] = Base64Encoder.encode(baos.toByteArray());
					variables.put("GraphSource", "data:image/png;base64," + new String(buf));
				} else {

					String contentID = "part1.top.header";
					inlineAttachments = new ArrayList<MailAttachment>();
					{
						MailAttachment buffer = new MailAttachment();
						buffer.setContentId(contentID);
						buffer.setData(baos.toByteArray());
						buffer.setContentType("image/png");
						buffer.setFileName("headerLogo");
						variables.put("GraphSource", "cid:" + contentID);
						inlineAttachments.add(buffer);
					}

				}

			} else {
				variables.put("GraphSource", "");
			}
		}

		{
			File tempFF = new File(AppConfig.getImagePath(), "sls.jpg");

			if (tempFF.exists()) {

				byte b[];
				try {
					b = CommonUtils.readFileToBytes(tempFF);
					if (isInlineImageAttachmentsEnabled()) {
						char buf[] = Base64Encoder.encode(b);
						variables.put("LogoSource", "data:image/jpg;base64," + new String(buf));
					} else {
						String contentID = "part2.top.graph";
						if (inlineAttachments == null) {
							inlineAttachments = new ArrayList<MailAttachment>();
						}
						{
							MailAttachment buffer = new MailAttachment();
							buffer.setContentId(contentID);
							buffer.setData(b);
							buffer.setContentType("image/jpg");
							buffer.setFileName("distributionGraph");
							variables.put("LogoSource", "cid:" + contentID);
							inlineAttachments.add(buffer);
						}
					}
				} catch (IOException e) {
					variables.put("LogoSource", "");
				}
			} else {
				variables.put("LogoSource", "");
			}
		}

		if (isForYesterday) {
			variables.put("ReportDate", CommonUtils.formatDateOnly((System.currentTimeMillis() - 86400000L)));
		} else {
			variables.put("ReportDate", CommonUtils.formatDateOnly(System.currentTimeMillis()));
		}

		variables.put("Summary", summaryToBeEmailed);

		String body = CommonUtils.includeFile(dailyReportTemplatePath, variables);

		return sendReportEmail(body, isForYesterday, forceSend, inlineAttachments, reportsFromDate);
	}

	/**
	 * This method checks to see if an email should be sent out for this user
	 * based on the time.
	 * 
	 * @return true if a report was due or false if not.
	 */
	public final boolean sendReportIfDue() {

		long tempDate = CommonUtils.calculateMidnightTime();
		for (int i = 0; i < 5; i++) {
			if (reportTimes[i] >= 0) {

				// Calculate the next notification date.
				long notifyDate = tempDate + 60000L * reportTimes[i];
				if (notifyDate < System.currentTimeMillis()) {
					if (notifyDate > lastNotificationDate) {
						// It appears its time to notify the user.
						if (LoggingFW.isDebugEnabled("UserClass")) {
							LoggingFW.log(10000, "UserClass", "Sending notification to " + email + ". " + "Last sent on " + CommonUtils.formatDate(lastNotificationDate) + ", " + "next Report time = " + CommonUtils.formatDate(notifyDate) + ", " + "report index = " + i + ", " + "report Time = " + reportTimes[i]);
						}
						if (sendReport(false, reportTimes[i] == 0)) {
							// This email was sent, so update the new date.
							lastNotificationDate = System.currentTimeMillis();
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Setter method
	 * 
	 * @param isUserActive
	 *            the isActive to set
	 */
	public final void setActive(boolean isUserActive) {
		this.isActive = isUserActive;
	}

	/**
	 * Setter method.
	 * 
	 * @param addOutboundRecipientsToWhiteList
	 *            the addOutboundRecipientsToWhiteList to set
	 */
	public final void setAddOutboundRecipientsToWhiteList(boolean addOutboundRecipientsToWhiteList) {
		this.addOutboundRecipientsToWhiteList = addOutboundRecipientsToWhiteList;
	}

	/**
	 * Setter method.
	 * 
	 * @param allowUserToAssociate
	 *            the allowUserToAssociate to set
	 */
	public final void setAllowUserToAssociate(boolean allowUserToAssociate) {
		this.allowUserToAssociate = allowUserToAssociate;
	}

	/**
	 * Setter method
	 * 
	 * @param tempEmail
	 *            the email address to be set.
	 */
	public final void setEmail(String tempEmail) {
		if (tempEmail != null) {
			this.email = tempEmail.trim();

			// Create the folder object for this user.
			userFolders = new UserFolders(this.email);
		}
	}

	/**
	 * method to set the last notification date on this object.
	 * 
	 * @param lastNotificationDate
	 *            the lastNotificationDate to set
	 */
	public final void setLastNotificationDate(long lastNotificationDate) {
		this.lastNotificationDate = lastNotificationDate;
	}

	/**
	 * setter method
	 * 
	 * @param notificationEnabled
	 *            the notificationEnabled to set
	 */
	public final void setNotify(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	/**
	 * Setter method
	 * 
	 * @param pwd
	 *            the password to set
	 */
	public final void setPassword(String pwd) {
		if (pwd != null) {
			this.password = pwd.trim();
		}
	}

	/**
	 * Setter method.
	 * 
	 * @param profileId
	 *            the profileID to set
	 */
	public final void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	/**
	 * setter method
	 */
	public final void setReportTime(int i, int intVal) {
		if (i >= 5) {
			return;
		}
		reportTimes[i] = intVal;
	}

	/**
	 * Setter method.
	 * 
	 * It will read in parameter passed as a string holding a list of time. If
	 * incorrect, default values will be used and nothing will be thrown.
	 */
	public final void setReportTimes(String reportTimes) {
		if (reportTimes == null || reportTimes.trim().length() == 0) {
			reportTimes = "0|-1|-1|-1|-1";
		}

		Tokenizer tokens = new Tokenizer(reportTimes, "|");
		for (int i = 0; i < 5; i++) {
			int tempInt;

			try {
				tempInt = Integer.parseInt(tokens.getTokenOrDefault(i, "-1"));
			} catch (java.lang.NumberFormatException e) {
				tempInt = -1;
			}

			this.reportTimes[i] = tempInt;
		}
	}

	/**
	 * @param restrictIncomingToFriendsOnly
	 *            the restrictIncomingToFriendsOnly to set
	 */
	public final void setRestrictIncomingToFriendsOnly(boolean restrictIncomingToFriendsOnly) {
		this.restrictIncomingToFriendsOnly = restrictIncomingToFriendsOnly;
	}

	/**
	 * Method to set the host name in this object. It is used when generating
	 * the links sent out in the reports.
	 */
	public final void setServerHostName(String hostName) {
		if (hostName != null) {
			this.serverHostName = hostName;
		}
	}

	/**
	 * @param skipFiltering
	 *            the skipFiltering to set
	 */
	public final void setSkipFiltering(boolean skipFiltering) {
		this.skipFiltering = skipFiltering;
	}

	/**
	 * Returns the email address and the server host name.
	 */
	@Override
	public String toString() {
		return email + " - " + serverHostName;
	}

	/**
	 * Compares users by their email addresses.
	 */
	@Override
	public int compareTo(Object otherUo) {
		User thisUo = (User) this;
		User oob = (User) otherUo;
		return thisUo.getEmail().compareTo(oob.getEmail());
	}

	/**
	 * Method creates the set that will hold associated emails if it does not
	 * exist yet.
	 */
	private void initAssociatedEmails() {
		if (associatedEmails == null) {
			associatedEmails = new HashSet<String>(10);
		}
	}
}
