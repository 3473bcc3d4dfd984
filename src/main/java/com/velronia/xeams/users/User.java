/*
 * Holds one mail user's credentials, addresses, buddy and enemy lists, filters and up to five
 * daily report times, and builds and queues that user's HTML spam summary email.
 * sendNotificationReportIfRequired checks the report times against lastNotificationDate and calls
 * sendNotificationMail. That method gathers quarantined message files from the daily report
 * collectors through collectMessagesForDay and sorts them by score. It fills the email template
 * with table rows, counts and images, then hands the body to sendMessage, which queues it on the
 * SMTP queue. The buddy, enemy and associated-address sets are created lazily, so each accessor
 * calls its allocate method before touching them.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapAuthResult;
import com.velronia.commons.ldap.LdapAuthenticator;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.InlineAttachment;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.OutgoingMessage;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.connector.ProfileSelector;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.MessageFileScoreComparator;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.VelroniaMail;
import com.velronia.xeams.util.XeamsHttpAgent;
import com.velronia.xeams.webfront.servlet.ImageController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Users are ordered by primary email address, compared case-sensitively; compareTo(Object) casts
 * its argument, so comparing with a non-User throws ClassCastException.
 */
public class User implements Serializable, Comparable {
	/**
	 * A fixed serial version keeps serialized users readable after the class changes, as long as
	 * the fields stay compatible.
	 */
	static final long serialVersionUID = -8726698360779069027L;
	/**
	 * When the stored password equals this marker, the real credentials live in the directory, and
	 * checkPassword authenticates against LDAP instead of comparing strings.
	 */
	public static final String PWD_FROM_EXCHANGE = "__PWD_FROM_ACTIVE_DIRECTORY__";
	protected String password;

	protected String email;
	protected boolean isActive;
	protected String serverHostName;
	/**
	 * Epoch milliseconds of the last report sent; sendNotificationReportIfRequired sends a slot
	 * only if its time today is later than this, and sendNotificationMail uses it as the lower
	 * bound for collected messages.
	 */
	protected long lastNotificationDate;
	
	/**
	 * Number of report slots; reportTimes, the select lists and the pipe-separated string form all
	 * have exactly this many entries.
	 */
	protected static final int TOTAL_REPORT_TIMES = 5;
	// By default, it sets the notification time to midnight. Note that the date is irrelevant. 
	
	protected int reportTimes[] = new int[TOTAL_REPORT_TIMES];
	
	/**
	 * Lazily created by allocateAssociatedEmails; entries are lower-cased and trimmed so add and
	 * remove match regardless of the caller's casing.
	 */
	protected HashSet associatedEmails;

	// email template will be used in all notifications.
	protected static final String TEMPLATE_FILE = AppConfig.getConfigPath() + "EmailNotifications.htm";
	/**
	 * Download location used by sendNotificationMail when the local template file at TEMPLATE_FILE
	 * does not exist; the fetched copy is then saved locally.
	 */
	protected static final String TEMPLATE_FILE_URL = SMFrontResourceHandler.getUpdateURL() + "EmailNotifications.html";
	protected boolean notificationEnabled;
	/**
	 * Entries are lower-cased addresses, or domains stored with a leading "@", so isListed can
	 * match either a full address or its whole domain.
	 */
	protected HashSet buddyList;
	protected HashSet enemyList;

	/**
	 * Stored profile id; sendNotificationMail does not read it and asks ProfileSelector for the
	 * profile instead.
	 */
	protected int profileId;

	// Folders of this user, built from the email address.
	protected UserFolders userFolders;
	
	/**
	 * Plain flag kept for callers; no method of this class reads it besides its getter.
	 */
	protected boolean allowUserToAssociate;

	protected boolean restrictIncomingToFriendsOnly;
	

	// All outgoing message recipients will be added to the buddy list.
	protected boolean addOutboundRecipientsToWhiteList;

	
	/*
	 * User specific filters.
	 */
	protected List userFilters; 
	
	/**
	 * Exposes the slot count so callers can iterate report indexes 0 to 4 without knowing the
	 * constant.
	 */
	public static int getTotalReportTimes() {
		return TOTAL_REPORT_TIMES;
	}
	
	
	/**
	 * Class constructor. 
	 *
	 */
	public User() {
		// The no-argument constructor leaves email and password null, so setEmail and setPassword
		// must run before checkPassword, isFromAD or the report methods, which dereference them.
		isActive = false;
		notificationEnabled = true;
		// Both sets are created up front here, though every accessor still calls allocateBuddyList
		// because the three-argument constructor does not.
		allocateBuddyList();
		
		userFilters = new ArrayList();
		
		// Passing null loads the default "0|-1|-1|-1|-1", meaning one report at midnight and the
		// other four slots switched off.
		setReportTimesFromString(null);
	}



	/**
	 * Class constructor, making the user active by default 
	 *
	 */
	public User(String email, String password) {
		// Delegates with isActive true; the delegate does not set report times, so all five slots
		// keep the int array default of 0.
		this(email, password, true);
	}

	/**
	 * Class constructor 
	 *
	 */
	public User(String email, String password, boolean isActive) {
		this.email = email;
		this.password = password;
		this.isActive = isActive;
		// The folder set is derived from the address, which is why setEmail rebuilds it whenever
		// the address changes.
		userFolders = new UserFolders(email);
		userFilters = new ArrayList();
	}

	public void activateUser() {
		isActive = true;
	}

	/**
	 * Add an email address to the list of email addresses associated with the user. The address is stored
	 * trimmed and in lower case.
	 */
	public void addAssociatedEmail(String sEmail) {
		// Null is ignored silently; an empty string is stored as an empty entry.
		if (sEmail != null) {
			allocateAssociatedEmails();
			associatedEmails.add((sEmail.toLowerCase().trim()));
		}

	}

	/**
	 * Given that the domain is the entire string, or the domain is that after the @ symbol, add to the buddy list.
	 */
	public void addDomainToBuddyList(String domain) {
		// It is OK to store with the @ or without the @. If there is no @
		// then add one.
		if (domain.trim().startsWith("@")) {
			// Already prefixed, so it is stored as given apart from lower-casing in
			// addEmailToBuddyList; "example.com" and "@example.com" both end up as "@example.com".
			addEmailToBuddyList(domain);
		} else {
			addEmailToBuddyList("@" + domain);
		}
	}

	/**
	 * Given that the domain is the entire string, or the domain is that after the @ symbol, add to the enemy list.
	 */
	public void addDomainToEnemyList(String domain) {
		// It is OK to store with the @ or without the @. If there is no @
		// then add one.
		if (domain.trim().startsWith("@")) {
			addEmailToEnemyList(domain);
		} else {
			addEmailToEnemyList("@" + domain);
		}
	}

	/**
	 * Add e-mail to the list of email addresses that the user has declared as safe.
	 */
	public void addEmailToBuddyList(String sEmail) {
		// Null and empty strings are skipped; the address is lower-cased but not trimmed, matching
		// removeBuddy, which also only lower-cases.
		allocateBuddyList();
		if (sEmail != null && sEmail.length() > 0) {
			buddyList.add(sEmail.toLowerCase());
		}
	}

	/**
	 * Add e-mail to the list of enemies
	 */
	public void addEmailToEnemyList(String sEmail) {
		// allocateBuddyList creates both sets, so it is also the right call before writing the
		// enemy list.
		allocateBuddyList();
		if (sEmail != null && sEmail.length() > 0) {
			enemyList.add(sEmail.toLowerCase());
		}
	}
	
	/**
	 * Add a user specific filter.
	 */
	public void addUserFilter(UserFilter uf) {
		// Null filters are dropped; duplicates are not checked, and getUserFilterByName returns
		// the first match in insertion order.
		if (uf != null) {
			userFilters.add(uf);
		}
	}

	/**
	 * Initializes the set to hold the email addresses associated by this user.
	 * 
	 */
	protected void allocateAssociatedEmails() {
		if (associatedEmails == null) {
			// Created only once; later calls find the set non-null and leave its contents alone.
			associatedEmails = new HashSet(10);
		}
	}

	/**
	 * Initializes the sets holding the user's buddy list and enemy list.
	 */
	protected void allocateBuddyList() {
		if (buddyList == null) {
			buddyList = new HashSet(51);
		}
		if (enemyList == null) {
			enemyList = new HashSet(51);
		}
	}

	
	/**
	 * Check to see if the passed in password matches the password in this object.
	 * If the password comes from Active Directory, authenticate against LDAP first.
	 */
	public boolean checkPassword(String pwd) {
		// The directory path is taken only when the marker is stored and both LDAP settings are
		// on; pwd must not be null because the fallback comparison trims it.
		if (password.equals(PWD_FROM_EXCHANGE) 
				&& AppConfig.getInstance().isLdapLookupRequired()
				&& AppConfig.getInstance().isLdapIntegratedUser()) {
			
			String ldapServer = AppConfig.getInstance().getLdapServerHost();
			String ldapRoot = AppConfig.getInstance().getLdapRootName();
			String ldapBase = AppConfig.getInstance().getLdapBaseDN();
			// A non-null result counts as successful authentication; a null result falls through
			// to the string check below, which then returns false because the stored password is
			// the marker.
			LdapAuthResult lar = new LdapAuthenticator().authenticate(email, pwd, ldapRoot, ldapServer, ldapBase);
			if (lar != null) {
				return true;
			} 
		} 
		// The marker can never be matched as a literal password; otherwise the stored password
		// must equal the trimmed input exactly, case-sensitively.
		return !password.equals(PWD_FROM_EXCHANGE) && this.password.equals(pwd.trim());
	}

	/*
	 * Compares the basic user e-mail address and returns the value returned by the String compareTo method
	 */
	public int compareTo(User user) {
		return email.compareTo(user.getEmail());
	}

	public void deactivateUser() {
		isActive = false;
	}

	private static String formatAddressForDisplay(String displayName) {
		if (displayName == null || displayName.trim().length() == 0) {
			return "";
		} 
		InternetAddress ia;
		try {
			ia = new InternetAddress(displayName);
		} catch (AddressException ae) {
			return TGlob.fixHtmlString(displayName);
		}
		if (displayName.length() > 40) {
			return ia.getAddress();
		}
		return TGlob.fixHtmlString(displayName);
	}
	
	/**
	 * Produces 49 option tags: a "-----------" entry with value -1 for a disabled slot, then every
	 * half hour from 0 to 1410 minutes after midnight. Out-of-range slot indexes give an empty
	 * string, and a stored value that is not a multiple of 30 marks no option as selected.
	 */
	private String buildReportTimeOptions( int areaIndex) {
		StringBuffer sbo = new StringBuffer();
		if (areaIndex >= TOTAL_REPORT_TIMES) {
			return "";
		}
		int currentVal = reportTimes[areaIndex];
		
		// Value -1 is the disabled marker recognised by sendNotificationReportIfRequired, which
		// skips any slot below 0.
		sbo.append("<option value=\"").append(-1).append("\"").append(currentVal == -1? " selected ": "").append(">-----------").append("</option>");
		sbo.append("<option value=\"").append( 0).append("\"").append(currentVal == 0? " selected ": "").append(">Midnight").append("</option>");

		// Option values are minutes since midnight, so 30 is 12:30 AM and 90 is 01:30 AM; the
		// label must always match value divided by 60 and value modulo 60.
		sbo.append("<option value=\"").append( 30).append("\"").append(currentVal == 30? " selected ": "").append(">12:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 60).append("\"").append(currentVal == 60? " selected ": "").append(">01:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 90).append("\"").append(currentVal == 90? " selected ": "").append(">01:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 120).append("\"").append(currentVal == 120? " selected ": "").append(">02:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 150).append("\"").append(currentVal == 150? " selected ": "").append(">02:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 180).append("\"").append(currentVal == 180? " selected ": "").append(">03:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 210).append("\"").append(currentVal == 210? " selected ": "").append(">03:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 240).append("\"").append(currentVal == 240? " selected ": "").append(">04:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 270).append("\"").append(currentVal == 270? " selected ": "").append(">04:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 300).append("\"").append(currentVal == 300? " selected ": "").append(">05:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 330).append("\"").append(currentVal == 330? " selected ": "").append(">05:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 360).append("\"").append(currentVal == 360? " selected ": "").append(">06:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 390).append("\"").append(currentVal == 390? " selected ": "").append(">06:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 420).append("\"").append(currentVal == 420? " selected ": "").append(">07:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 450).append("\"").append(currentVal == 450? " selected ": "").append(">07:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 480).append("\"").append(currentVal == 480? " selected ": "").append(">08:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 510).append("\"").append(currentVal == 510? " selected ": "").append(">08:30 AM").append("</option>");
		
		sbo.append("<option value=\"").append( 540).append("\"").append(currentVal == 540? " selected ": "").append(">09:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 570).append("\"").append(currentVal == 570? " selected ": "").append(">09:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 600).append("\"").append(currentVal == 600? " selected ": "").append(">10:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 630).append("\"").append(currentVal == 630? " selected ": "").append(">10:30 AM").append("</option>");
		sbo.append("<option value=\"").append( 660).append("\"").append(currentVal == 660? " selected ": "").append(">11:00 AM").append("</option>");
		sbo.append("<option value=\"").append( 690).append("\"").append(currentVal == 690? " selected ": "").append(">11:30 AM").append("</option>");
		// 720 minutes is noon, the switch from AM to PM labels; labels after this restart at 12:30
		// PM and 01:00 PM.
		sbo.append("<option value=\"").append( 720).append("\"").append(currentVal == 720? " selected ": "").append(">12:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 750).append("\"").append(currentVal == 750? " selected ": "").append(">12:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 780).append("\"").append(currentVal == 780? " selected ": "").append(">01:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 810).append("\"").append(currentVal == 810? " selected ": "").append(">01:30 PM").append("</option>");
		
		sbo.append("<option value=\"").append( 840).append("\"").append(currentVal == 840? " selected ": "").append(">02:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 870).append("\"").append(currentVal == 870? " selected ": "").append(">02:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 900).append("\"").append(currentVal == 900? " selected ": "").append(">03:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 930).append("\"").append(currentVal == 930? " selected ": "").append(">03:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 960).append("\"").append(currentVal == 960? " selected ": "").append(">04:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 990).append("\"").append(currentVal == 990? " selected ": "").append(">04:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 1020).append("\"").append(currentVal == 1020? " selected ": "").append(">05:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 1050).append("\"").append(currentVal == 1050? " selected ": "").append(">05:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 1080).append("\"").append(currentVal == 1080? " selected ": "").append(">06:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 1110).append("\"").append(currentVal == 1110? " selected ": "").append(">06:30 PM").append("</option>");
		
		sbo.append("<option value=\"").append( 1140).append("\"").append(currentVal == 1140? " selected ": "").append(">07:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 1170).append("\"").append(currentVal == 1170? " selected ": "").append(">07:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 1200).append("\"").append(currentVal == 1200? " selected ": "").append(">08:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 1230).append("\"").append(currentVal == 1230? " selected ": "").append(">08:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 1260).append("\"").append(currentVal == 1260? " selected ": "").append(">09:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 1290).append("\"").append(currentVal == 1290? " selected ": "").append(">09:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 1320).append("\"").append(currentVal == 1320? " selected ": "").append(">10:00 PM").append("</option>");
		
		sbo.append("<option value=\"").append( 1350).append("\"").append(currentVal == 1350? " selected ": "").append(">10:30 PM").append("</option>");
		sbo.append("<option value=\"").append( 1380).append("\"").append(currentVal == 1380? " selected ": "").append(">11:00 PM").append("</option>");
		sbo.append("<option value=\"").append( 1410).append("\"").append(currentVal == 1410? " selected ": "").append(">11:30 PM").append("</option>");
		return sbo.toString();
	}
	
	/**
	 * Builds option lists 
	 * 
	 */
	public String generateHTMLSelectOptionsForReportTimes(String namePrefix) {
		StringBuffer sb = new StringBuffer();
		// Each select is named prefix plus its slot index, so a form post of "prefix3" maps back
		// to setReportTime(3, value).
		sb.append("<select name=\"").append(namePrefix).append(0).append("\" >"); 
		sb.append(buildReportTimeOptions(0)); 
		sb.append("</select>").append(" \r\n"); 
		
		sb.append("<select name=\"").append(namePrefix).append(1).append("\" >"); 
		sb.append(buildReportTimeOptions(1)); 
		sb.append("</select> \r\n");
		
		sb.append("<select name=\"").append(namePrefix).append(2).append("\" >"); 
		sb.append(buildReportTimeOptions(2)); 
		sb.append("</select> \r\n");
		
		sb.append("<select name=\"").append(namePrefix).append(3).append("\" >"); 
		sb.append(buildReportTimeOptions(3)); 
		sb.append("</select> \r\n");
		
		sb.append("<select name=\"").append(namePrefix).append(4).append("\" >"); 
		sb.append(buildReportTimeOptions(4)); 
		sb.append("</select> \r\n");
		return sb.toString();
	}

	/**
	 * Get list of all associated e-mails. If none are associated, the value returned by getEmail() is added first.
	 */
	public String[] getAssociatedEmails() {
		// When no addresses are associated, the primary address is stored as the sole entry, so
		// the returned array always has at least one element and collectMessagesForDay can treat
		// element 0 as the address that carries the daily counts.
		allocateAssociatedEmails();
		if (associatedEmails.size() == 0) {
			associatedEmails.add(email);
		}
		// toArray needs a String array to produce a String[] result; it reuses this one-element
		// array when the set has one entry and allocates a new array of the right size otherwise.
		String stringArray[] = new String[] { "Hello" };
		// Element order follows HashSet iteration, not insertion order, so element 0 is not
		// guaranteed to be the primary address once several are associated.
		return (String[]) associatedEmails.toArray(stringArray);
	}

	/**
	 * Get buddy list for this user as an array of strings.
	 */
	public String[] getBuddyList() {
		allocateBuddyList();
		return getList(buddyList);
	}

	public String getEmail() {
		return email;
	}


	/**
	 * Get the list of enemies from this user's enemy list as an array of strings
	 */
	public String[] getEnemyList() {
		allocateBuddyList();
		return getList(enemyList);
	}


	public UserFolders getFolders() {
		return userFolders;
	}

	public long getLastNotificationDate() {
		return lastNotificationDate;
	}
	
	/**
	 * Returns a snapshot array; changes to it do not affect the set.
	 */
	protected String[] getList(HashSet list) {
		return (String[]) list.toArray(new String[0]);
	}



	public String getPassword() {
		return password;
	}

	public int getProfileId() {
		return profileId;
	}
	
	/**
	 * Indexes of 5 or more return -2, which is distinct from the -1 disabled marker; a negative
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	public int getReportTime( int i) {
		if (i >= TOTAL_REPORT_TIMES) {
			return -2;
		}
		return reportTimes[i];
	}
	
	/**
	 * The output is the exact format setReportTimesFromString parses, e.g. slots {0, 90, -1, -1,
	 * -1} become "0|90|-1|-1|-1".
	 */
	public String getReportTimesAsString() {
		StringBuffer sbo = new StringBuffer();
		for (int i=0; i<TOTAL_REPORT_TIMES; i++) {
			if (i==0) {
				sbo.append(reportTimes[i]); 
			} else {
				sbo.append("|").append(reportTimes[i]); 
			}
			
		}
		return sbo.toString();
	}

	public String getServerHostName() {
		if (serverHostName == null) {
			// Without a configured host name, the first local IP from HostInfo is used, which
			// feeds buildServerBaseUrl and the links in the report.
			return HostInfo.getFirstLocalIP(); 
		} else {
			return serverHostName;
		}
	}

	/**
	 * Get a User specific filter. Returns the filter based on the name.
	 */
	public UserFilter getUserFilterByName(String filterName) {
		for (int i=0; i<userFilters.size(); i++) {
			UserFilter uf = (UserFilter) userFilters.get(i);
			// The match ignores case; a filter whose name is null throws NullPointerException
			// here.
			if (uf.getFilterName().equalsIgnoreCase(filterName)) {
				return uf;
			}
		}
		return null;
	}
	
	/**
	 * Get all User specific filters.
	 */
	public List getUserFilters() {
		return userFilters;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isAddOutboundRecipientsToWhiteList() {
		return addOutboundRecipientsToWhiteList;
	}

	public boolean isAllowUserToAssociate() {
		return allowUserToAssociate;
	}

	/**
	 * Returns true if either the email address or its domain is a registered buddy.
	 */
	public boolean isBuddy(String buddyName) {
		allocateBuddyList();
		return isListed(buddyName, buddyList);
	}

	public boolean isEnemy(String buddyName) {
		allocateBuddyList();
		return isListed(buddyName, enemyList);
	}

	public boolean isFromAD() {
		// Unlike checkPassword, this comparison ignores case.
		return password.equalsIgnoreCase(PWD_FROM_EXCHANGE);
	}

	/**
	 * 
	 * Helps - isEnemy and IsBuddy
	 */
	protected boolean isListed(String buddyName, HashSet list) {
		// Null or empty names are never listed, whatever the set holds.
		if (buddyName == null || buddyName.length() == 0) {
			return false;
		}
		// CASING: Buddies and enemies stored in lower case. Check for lower case first.
		if (list.contains(buddyName.toLowerCase())) {
			return true;
		} 
		// Now check to see if the entire domain is declared as a buddy. Return true in that case
		String domain = "@" + JavaMailWrapper.extractDomain(buddyName);
		if (list.contains(domain.toLowerCase())) {
			return true;
		}
		return false;
	}

	public boolean isNotify() {
		return notificationEnabled;
	}

	public boolean isRestrictIncomingToFriendsOnly() {
		return restrictIncomingToFriendsOnly;
	}

	
	/*
	 * Collects the messages of the given recipient and folder type from the report collectors, starting at the given
	 * day up to now, and updates the counters.
	 */
	private void collectMessagesForDay(String day, String emailAddy, List messages, int folderType, int profId, int counter[],
			long lastNotificationTime) {
		// counter is shared across calls: [0] total, [1] good, [2] possible spam, [3] spam,
		// matching the template variables filled in sendNotificationMail. An unparseable day or a
		// blank address returns without touching counter or messages.
		Date forDay;
		try {
			forDay = TGlob.dateStrToDate(day);
		} catch (InvalidInputException e) {
			return;
		}
		if (emailAddy == null || emailAddy.trim().length() == 0) {
			return;
		}
		
		// The scan starts at the parsed day and advances one calendar day per pass until it passes
		// the current time. Because the loop is do-while, the starting day is always read once,
		// even if it lies in the future.
		GregorianCalendar startTime = new GregorianCalendar();
		startTime.setTime(forDay);
		
		// Deduplication only covers this call; the same file can still enter messages again from
		// another call, which buildMessageTableRows filters out.
		Set messagesSeenSoFar = new HashSet();
		
		do {
			ReportCollector lastCollector = ReportCollectorManager.getInstance().readCollector(profId, startTime.getTime());
			Iterator it;
			
			// The counts cover all of the user's addresses, so they are added once a day.
			if (lastCollector != null && folderType == RulesProfile.SPAM && emailAddy.equalsIgnoreCase(getAssociatedEmails()[0])) {
				counter[1] += lastCollector.getEmailCountForARecipient(email, RulesProfile.GOOD);
				counter[2] += lastCollector.getEmailCountForARecipient(email, RulesProfile.POSSIBLE_SPAM);
				// The total is good plus possible spam here, and each spam file collected below
				// adds one more, so [0] ends as good + possible + spam.
				counter[0] += lastCollector.getEmailCountForARecipient(email, RulesProfile.GOOD);
				counter[0] += lastCollector.getEmailCountForARecipient(email, RulesProfile.POSSIBLE_SPAM);
			}
			if (lastCollector != null && (it = lastCollector.getEmailFilesForARecipient(emailAddy, folderType)) != null) {
				
				while (it.hasNext()) {
					// Collect messages if it has not been collected already, so that a message
					// found for several addresses is picked up once.
					String fileName = (String) it.next();
					// Blank names, files that fail to load, files from another profile,
					// already-seen files, invalid holders and files no longer on disk are all
					// skipped without counting.
					if (fileName == null || fileName.trim().length() <= 0) {
						continue;
					}
					MessageFileHolder mfh;
					try {
						mfh = new MessageFileHolder(fileName, folderType );
					} catch (VelroniaException e) {
						continue;
					}					
					if (mfh.getProfileId() != profId) {
						continue;
					}
					
					if (messagesSeenSoFar.contains(mfh.getFileName())) {
						continue;
					}
					if (!mfh.isValid()) {
						continue;
					}

					if (!mfh.fileExists()) {
						continue;
					}
					
					// A zero window start means no lower bound, so every file in the collector is
					// included; otherwise only files stamped after the last notification are
					// shown.
					if (lastNotificationTime != 0) {
						// Only messages newer than the last notification.
						if (mfh.getFileTimeStamp() > lastNotificationTime)  {
							// Only spam files are counted, so possible-spam files appear in the
							// table but never raise the spam count that decides whether the report
							// is sent.
							if (folderType == RulesProfile.SPAM) {
								counter[3]++;
								counter[0]++;
							}
							messages.add(mfh);
							messagesSeenSoFar.add(mfh.getFileName());
						}
					} else {
						if (folderType == RulesProfile.SPAM) {
							counter[3]++;
							counter[0]++;
						}
						messages.add(mfh);
						messagesSeenSoFar.add(mfh.getFileName());
					}
				}
			}
			// Calendar.add rolls over month and year boundaries, so a scan starting on the last
			// day of a month continues into the next month.
			startTime.add(Calendar.DATE, 1);
		} while (startTime.getTimeInMillis() <= System.currentTimeMillis());
	}

	/**
	 * Build the proper string to be used as server base url; including protocol. 
	 */
	private String buildServerBaseUrl() {
		String targetServer = getServerHostName();
		if (targetServer == null) {
			return "http://localhost:" + AppConfig.getInstance().getWebServerPort();
		}
		if (targetServer.toLowerCase().startsWith("http://") || targetServer.toLowerCase().startsWith("https://")) {
			// forget it
		} else {
			// If the exact host name is specified, dont add any port number
			if (targetServer.indexOf(':') > 0) {
				// Splitting on ":" gives two tokens for "host:port"; three or more tokens, as in
				// "a:b:c", cannot be read as host and port, so the value is returned unchanged
				// with no protocol added.
				TokenHolder th = new TokenHolder(targetServer, ":");
				if (th.getTokenCount() > 2) {
					// There are more than two colon. Obviously this cannot be handled.
					LoggingFW.log(Level.DEBUG_INT, "UserClass", "serverHostName variable in configuration holds two colons. Will return the host name as-is.");
					return targetServer;
				} else {
					if (th.getTokenAt(1).equals("80")) {
						targetServer = "http://" + th.getTokenAt(0);
					} else {
						targetServer = "http://" + targetServer;	
					}
				}
			} else {
				// No port given: use the configured web server port
				targetServer = "http://" + targetServer + ":" + AppConfig.getInstance().getWebServerPort();
			}
		}
		return targetServer;
	}
	
	/**
	 * Build the dynamic URL based on the various parameters supplied. 
	 * @param op operation passed to the FrontController
	 * @param fileName
	 * @return
	 */
	private String buildFrontControllerUrl(String op, int profileId, String fileName) {
		StringBuffer sb = new StringBuffer(516);
		// fileName is appended without URL encoding; email and password are encrypted with
		// TGlob.encryptString and then URL-encoded so the encrypted text survives as query
		// parameters.
		sb.append(buildServerBaseUrl()).append("/FrontController?operation=").append(op).append("&f=").append(fileName);
		
		try {
			sb.append("&e=").append(URLEncoder.encode(TGlob.encryptString(email), "UTF-8")).append("&p=").append(URLEncoder.encode(TGlob.encryptString(password), "UTF-8")).append("&pid=").append(profileId);
		} catch (UnsupportedEncodingException e) {
			// The buffer is cleared so the fallback URL is rebuilt from scratch rather than
			// appended to the partial one.
			sb.setLength(0);
			// Should not happen
			sb.append("http://").append(serverHostName).append(":").append(AppConfig.getInstance().getWebServerPort()).append("/FrontController?operation=").append(op).append("&e=").append(TGlob.encryptString(email)).append("&p=").append(TGlob.encryptString(password)).append("&pid=").append(profileId);	
			LoggingFW.log(Level.INFO_INT, this, "Unable to encode to UTF-8. " + e.getMessage());
		}
		// The URL carries the user's credentials, so it is not logged as a whole.
		LoggingFW.log(Level.DEBUG_INT, "UserClass", "Built FrontController URL for operation " + op);
		return sb.toString();
	}
	
	/**
	 * Rows are emitted in list order, which sendNotificationMail has already sorted by score; the
	 * background alternates on the list index i, so skipped duplicates can leave two neighbouring
	 * rows the same colour.
	 */
	private String buildMessageTableRows(List displayMessages, int profId) {
		StringBuffer sb = new StringBuffer(4096);
		
		String tableBackColor = "#DDDDDD";
		String alternativeColor = "White";

		final boolean targetServerInitialized = !AppConfig.getInstance().isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() && System.currentTimeMillis() <= 10;

		MessageFileHolder mfh;
		String appendThis;
		
		Set messagesSeenSoFar = new HashSet();
		
		for (int i = 0; i < displayMessages.size(); i++) {
			mfh = (MessageFileHolder) displayMessages.get(i);
			
			// Files collected by more than one address or folder pass appear here more than once;
			// only the first occurrence becomes a row.
			if (messagesSeenSoFar.contains(mfh.getFileName())) {
				continue;
			}
			messagesSeenSoFar.add(mfh.getFileName());
			appendThis = i % 2 == 0 ? tableBackColor : alternativeColor;
			sb.append("<tr bgcolor=\"").append(appendThis).append("\">").append(TGlob.LINE_SEP);
			
			// Columns are sender, subject linked to the "uvu" operation with the subject trimmed
			// to 50 characters, score, and a restore link.
			sb.append("<td>").append(formatAddressForDisplay(mfh.getFrom())).append("</td>").append(TGlob.LINE_SEP);
			sb.append("<td><a href=\"").append(buildFrontControllerUrl("uvu", profId, mfh.getFileName())).append("\">").
				append(mfh.getTrimmedSubject(50)).append("</a> </td>").append(TGlob.LINE_SEP);
	
			sb.append("<td>").append(mfh.getScore()).append("</td>").append(TGlob.LINE_SEP);
			
			sb.append("<td><a href=\"");
			// The restore link uses the "ures" operation with encrypted credentials in one branch,
			// or the "mbeu" operation carrying only the encrypted email in the other.
			if (!targetServerInitialized) {
				sb.append(buildFrontControllerUrl("ures", profId, mfh.getFileName())).append("\">Restore</a> ");
			} else {
				String encryptedEmail = TGlob.encryptString(email);
				sb.append(buildServerBaseUrl() + "/FrontController?operation=mbeu&f=" + mfh.getFileName()
						+ "&chkRestore=1&chkBayesian=1&pr=" + profId + "&mt=0"
						+ "&ma=g&msgType=deleted&ir=" + encryptedEmail).append("\">Restore</a>");
			}
			sb.append("</td>").append(TGlob.LINE_SEP);
			sb.append("</tr>").append(TGlob.LINE_SEP);
		}
		return sb.toString();
	}

	/**
	 * Method to remove all entries from the buddy list
	 * 
	 */
	public void removeAllBuddies() {
		allocateBuddyList();
		buddyList.clear();
	}

	public void removeAllEnemies() {
		allocateBuddyList();
		enemyList.clear();
	}

	/**
	 * Remove the passed in e-mail address from the associated list.
	 */
	public boolean removeAssociateEmail(String sEmail) {
		allocateAssociatedEmails();
		// Uses the same lower-case and trim normalization as addAssociatedEmail, so removal
		// succeeds regardless of the caller's casing or padding; null returns false.
		return sEmail != null && associatedEmails.remove(sEmail.toLowerCase().trim());
	}

	public boolean removeBuddy(String sBuddyName) {
		allocateBuddyList();
		// Only lower-cased before removal, so a padded name does not match the unpadded stored
		// entry.
		return sBuddyName != null && buddyList.remove(sBuddyName.toLowerCase());
	}
	
	public boolean removeEnemy(String sBuddyName) {
		allocateBuddyList();
		return sBuddyName != null && enemyList.remove(sBuddyName.toLowerCase());
	}

	/**
	 * Queues the summary report email for this user.
	 */
	protected boolean sendMessage(String message, boolean sendToday, List attachedContentList) {
		try {
			String subject;
			if (sendToday) {
				subject = "Summary Email Report for " + TGlob.formatDateOnly(System.currentTimeMillis());
			} else {
				// 86400000 ms is 24 hours, so the subject names yesterday's date for the midnight
				// report.
				subject = "Summary Email Report for " + TGlob.formatDateOnly(System.currentTimeMillis() - 86400000L);
			}
						
			String systemResultsEmailAddress = AppConfig.getInstance().getReportersEmailAddress();
			// With no reporter address configured, the admin address becomes the sender and also
			// the fallback recipient below.
			if (systemResultsEmailAddress == null || systemResultsEmailAddress.trim().length() == 0) {
				systemResultsEmailAddress = AppConfig.getInstance().getAdminEmail();
			}

			String validUserEmail = null;
			
			// When the primary address is not valid, the first valid associated address wins;
			// HashSet order decides which one that is if several are valid.
			if (!JavaMailWrapper.isValidEmail(email)) {
				String associatedEmails[] = getAssociatedEmails();
				for (int v=0; v<associatedEmails.length; v++) {
					if (JavaMailWrapper.isValidEmail(associatedEmails[v])) {
						validUserEmail = associatedEmails[v];
						break;
					}
				}
			} else {
				validUserEmail = email;				
			}
			
			if (validUserEmail == null) {
				LoggingFW.log(Level.ERROR_INT,  this, "The user " + email + " does not have a valid email address. As a result the result is being sent to the administrator.");
				validUserEmail = systemResultsEmailAddress;
			}
			
			// Inline mode builds a complete raw message whose images are data URLs in the HTML, so
			// no attachment list is needed; the other branch sends attachedContentList as separate
			// parts referenced by cid.
			if (useInlineImageAttachments()) {
				String msgContent = VelroniaMail.prepareManualMessage(message, subject, //
						validUserEmail, "", "", //
						AppConfig.getInstance().getReportersName(), systemResultsEmailAddress, true);
				SmtpQueue.getInstance().pushInQueue(new EmailBodyBytes(msgContent.getBytes()), validUserEmail);
			} else {
				VelroniaMail mailSender = new VelroniaMail();
				OutgoingMessage om = new OutgoingMessage();
				om.setAttachments(attachedContentList);
				om.setCc("");
				
				om.setBody(message);
				
				om.setBcc("");
				om.setHtml(true);
				om.setTo(validUserEmail);
				AppConfig.getInstance().getReportersName();	
				om.setSubject(subject);
				mailSender.setActualName(AppConfig.getInstance().getReportersName());
				mailSender.setEmail(systemResultsEmailAddress);
				byte emailBody[] = mailSender.prepareManualMessageWithAttachments(om);

				SmtpQueue.getInstance().pushInQueue(new EmailBodyBytes ( emailBody), validUserEmail);
			}
			// No error! That means that the messages were dumped. Great. Set the time now
			LoggingFW.log(Level.DEBUG_INT, "UserClass", "Status email was successfully queued for " + email);
			if (!sendToday) {
				lastNotificationDate = System.currentTimeMillis();	
			}
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to send email to queue. " + e.getMessage());
			return false;
			// Do not change the last notification time.
		} catch (Throwable t) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to send email to queue. " + t.getMessage());
			// Do not change the last notification time.
		}
		
		return false;
	}

	private static boolean useInlineImageAttachments() {
		// Only the exact property value "true" turns inline images on; "TRUE" or "yes" leave it
		// off.
		return System.getProperty("use.inline.image.attachments", "false").equals("true");
	}

	/**
	 * Returns false when notifications are off, no spam was found, or no template is available;
	 * otherwise it returns the queuing result of sendMessage.
	 */
	public boolean sendNotificationMail(boolean sendToday) {
		if (!notificationEnabled) {
			return false;
		}
		
		int counter[] = new int[4];
		// The profile is resolved fresh from the email address on every call, not read from the
		// profileId field.
		int profileId = ProfileSelector.getInstance().getProfile(email);
		
		String date;

		if (sendToday) {
			// Today's report scans from today; otherwise the scan starts yesterday and runs up to
			// now.
			date = TGlob.calculateDateString();
		} else {
			date = TGlob.calculateDateString(-1);
		}

		ArrayList displayMessages = new ArrayList(500);

		// If it is being sent again as part of a cumulative logic, send all that has happened in dates withing the view window
		long viewWindowStart = 0;
		// A today report, or the cumulative.user.reports property set to "true", removes the lower
		// time bound; otherwise only messages after the last sent report are shown.
		if (sendToday || System.getProperty("cumulative.user.reports", "false").equals("true")) {
			viewWindowStart = 0;
		} else {
			viewWindowStart = lastNotificationDate;
		}
		
		// If the user has associated email addresses collect messages for all those addresses
		String[] associatedEmailList = getAssociatedEmails();
		
		if (associatedEmailList != null) {
			for (int i = 0; i < associatedEmailList.length; i++) {
				// Possible-spam files are collected before spam for each address, but only when
				// the daily report is configured to include them; the score sort below decides
				// final row order anyway.
				if (AppConfig.getInstance().isIncludePossibleSpamInDailyReport()) {
					collectMessagesForDay(date, associatedEmailList[i], displayMessages, RulesProfile.POSSIBLE_SPAM, profileId, counter, viewWindowStart);
				}
				collectMessagesForDay(date, associatedEmailList[i], displayMessages, RulesProfile.SPAM, profileId, counter, viewWindowStart);
			}
		} else {
			if (AppConfig.getInstance().isIncludePossibleSpamInDailyReport()) {
				collectMessagesForDay(date, email, displayMessages, RulesProfile.POSSIBLE_SPAM, profileId, counter, viewWindowStart);
			}
			collectMessagesForDay(date, email, displayMessages, RulesProfile.SPAM, profileId, counter, viewWindowStart);
		}
		
		// If there are no spam messages then there is nothing to report.
		if (counter[3] == 0) {
			LoggingFW.log(Level.DEBUG_INT, "UserClass", "No spam messages for " + email + " found. Will skip sending.");
			return false;
		}
		
		// Now sort the messages by score.
		Collections.sort(displayMessages, new MessageFileScoreComparator());
		
		File emailTemplate = new File(TEMPLATE_FILE);
		boolean emailTemplateAvailable = false;
		// A missing local template is fetched from the update site and saved, so later runs read
		// the local copy; a failed or empty fetch stops the report.
		if (!emailTemplate.exists()) {
			// No local copy. Fetch it from the update site
			String emailTemplateFileContent = XeamsHttpAgent.fetchUrlThroughProxy(TEMPLATE_FILE_URL);
			if (emailTemplateFileContent != null && emailTemplateFileContent.length() > 0) {
				TGlob.saveToFile(new File(TEMPLATE_FILE), emailTemplateFileContent);
				emailTemplateAvailable = true;
			}
		} else {
			emailTemplateAvailable = true;
		}
		
		if (!emailTemplateAvailable) {
			return false;
		}
		
		Hashtable vars = new Hashtable(11);
		
		String summary = buildMessageTableRows(displayMessages, profileId);
		
		String tableTitle = "";

		// Values above 1000 ms are treated as a real last-sent timestamp; 0 falls back to the
		// start of the scanned day, and an unparseable day leaves the title empty.
		if (viewWindowStart > 1000) {
			tableTitle = "Displaying messages received after <b>" + TGlob.formatDate(viewWindowStart) + "</b>";
		} else {
			try {
				
				tableTitle = "Displaying messages received after <b>" + TGlob.formatDate(TGlob.dateStrToDate(date).getTime()) + "</b>";
			} catch (InvalidInputException e) {
				
			}
		}
		
		// Now do replacements.
		vars.put("SavedFor", "" + AppConfig.getInstance().getNumDaysToHoldJunkMessages() ); 
		vars.put("TargetServer", buildServerBaseUrl().replaceFirst("^[a-zA-Z]+://", ""));
		vars.put("ServerHostWithProtocol", buildServerBaseUrl());

		vars.put("TodaySpamCount", counter[3] + "");
		vars.put("TodayPossibleCount", counter[2] + "");
		vars.put("TodayGoodCount", counter[1] + "");
		vars.put("TodayTotal", counter[0] + "");

		vars.put("RecipientEmail", email);
		vars.put("TableTitle", tableTitle);
		
		List attachedContentList = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The pie chart is drawn 200 pixels wide from the good, possible-spam and spam counts. If
		// drawing fails, GraphSource is empty and no attachment list is created for it.
		if (ImageController.drawPieChart(counter[1], counter[2], counter[3], 200, "", baos)) {
			if (useInlineImageAttachments()) {
				char[] chars = Base64.encode(baos.toByteArray());
				vars.put("GraphSource", "data:image/png;base64," + new String(chars));
			} else {
				// The cid in GraphSource must equal the attachment's content id, or the mail
				// client cannot resolve the image.
				String contentId = "part1.top.header";
				attachedContentList = new ArrayList();
				InlineAttachment ae = new InlineAttachment();
				ae.setContentId(contentId);
				ae.setData(baos.toByteArray());
				ae.setContentType("image/png");
				ae.setFileName("headerLogo");
				vars.put("GraphSource", "cid:" + contentId);
				attachedContentList.add(ae);
			}
		} else {
			vars.put("GraphSource", "");
		}

		// Find the image icon to be displayed in email.
		File f = new File(AppConfig.getImagePath(), "sls.jpg");
		// The logo is optional: a missing or unreadable file leaves LogoSource empty instead of
		// failing the report.
		if (f.exists()) {
			try {
				byte[] logoImage = TGlob.readFileToBytes(f);
				if (useInlineImageAttachments()) {
					// We will use inline base64 mime url 
					char[] chars = Base64.encode(logoImage);
					vars.put("LogoSource", "data:image/jpg;base64," + new String(chars));
				} else {
					String contentId = "part2.top.graph";
					// The list may already hold the chart, so it is created only if the chart step
					// did not create it.
					if (attachedContentList == null) {
						attachedContentList = new ArrayList();
					}
					InlineAttachment ae = new InlineAttachment();		
					ae.setContentId(contentId);
					ae.setData(logoImage);
					ae.setContentType("image/jpg");
					ae.setFileName("distributionGraph");
					vars.put("LogoSource", "cid:" + contentId);
					attachedContentList.add(ae);
				}
			} catch (IOException e) {
				vars.put("LogoSource", "");
			}
		} else {
			vars.put("LogoSource", "");
		}
		
		if (sendToday) {
			vars.put("ReportDate", TGlob.formatDateOnly(System.currentTimeMillis()));			
		} else {
			vars.put("ReportDate", TGlob.formatDateOnly(System.currentTimeMillis() - 86400000L));	
		}
		vars.put("Summary", summary);
		
		// TGlob.includeFile substitutes the vars table into the template, and the result is the
		// HTML body handed to sendMessage.
		String emailBody = TGlob.includeFile(TEMPLATE_FILE, vars);
		return sendMessage(emailBody, sendToday, attachedContentList);
	}

	public boolean sendNotificationReportIfRequired() {
		// Each enabled slot's time today is midnight plus minutes times 60000 ms; slot 90 gives
		// midnight + 5,400,000 ms, i.e. 01:30.
		long midnightTime = TGlob.calculateMidnightTime();
		// A report is sent when its time of day has passed and it has not been
		// sent since then, so a missed report goes out on the next run.
		for (int i=0; i<TOTAL_REPORT_TIMES; i++) {
			if (reportTimes[i] >= 0) {
				// Report times are minutes since midnight.
				long nextNotificationTimeOfDay = midnightTime + 60000L * reportTimes[i];
					// A slot is due when its time today has passed and the last report predates
					// it. With slot 90, a run at 02:00 and a last report yesterday evening, it
					// fires. A run at 03:00 after the 02:00 send does not fire again, because
					// lastNotificationDate is now later than 01:30.
					if (nextNotificationTimeOfDay < System.currentTimeMillis() && nextNotificationTimeOfDay > lastNotificationDate) {
						if (LoggingFW.isDebugEnabled(this)) {
							LoggingFW.log(Level.DEBUG_INT, "UserClass", "Sending notification to " + email + ". Last sent on " + TGlob.formatDate(lastNotificationDate) + ", next Report time = " + TGlob.formatDate(nextNotificationTimeOfDay) + ", report index = " + i + ", report Time = " + reportTimes[i]);
						}
						// A slot of 0 (midnight) reports on the previous day; every other slot
						// reports on today.
						boolean status = sendNotificationMail(reportTimes[i] == 0? false: true);
						// Update the last notification date only if the mail was truly sent.
						if (status) {
							setLastNotificationDate(System.currentTimeMillis());
						}
						// Returns true for the first due slot even when nothing was sent, so at
						// most one report goes out per call and later slots wait for the next run.
						return true;
					}
			}
		}
		return false;
	}

	public void setActive(boolean bState) {
		isActive = bState;
	}

	public void setAddOutboundRecipientsToWhiteList(boolean addOutboundRecipientsToWhiteList) {
		this.addOutboundRecipientsToWhiteList = addOutboundRecipientsToWhiteList;
	}

	public void setAllowUserToAssociate(boolean allowUserToAssociate) {
		this.allowUserToAssociate = allowUserToAssociate;
	}

	public void setEmail(String sEmail) {
		if (sEmail != null) {
			// The address is trimmed before storage; null leaves both the address and the existing
			// folders unchanged.
			email = sEmail.trim();
			userFolders = new UserFolders(email);
		}
	}

	public void setLastNotificationDate(long whichTime) {
		lastNotificationDate = whichTime;
	}

	public void setNotify(boolean setThis) {
		notificationEnabled = setThis;
	}

	public void setPassword(String password) {
		// Null is ignored, and stored passwords are trimmed, matching the trim checkPassword
		// applies to its input.
		if (password != null) {
			this.password = password.trim();
		}
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
	
	public void setReportTime( int i, int minutesSinceMidnight) {
		// Indexes of 5 or more are ignored silently; the value is stored unchecked, so it should
		// be -1 or a half-hour step from 0 to 1410 to round-trip through the select lists.
		if (i >= TOTAL_REPORT_TIMES) {
			return;
		}
		reportTimes[i] = minutesSinceMidnight;
	}
	
	public void setReportTimesFromString(String reportTimesAsString ) {
		if (reportTimesAsString == null || reportTimesAsString.trim().length() == 0) {
			reportTimesAsString = "0|-1|-1|-1|-1";
		}
			
		// Missing tokens default to "-1" and non-numeric tokens parse as -1, so "60|abc" loads as
		// {60, -1, -1, -1, -1}.
		TokenHolder th = new TokenHolder(reportTimesAsString, "|");
		int val;
		for (int i=0; i<TOTAL_REPORT_TIMES; i++) {
			try {
				val = Integer.parseInt(th.getTokenAt(i, "-1"));
			} catch (NumberFormatException e) {
				val = -1;
			}
			reportTimes[i] =  val;
		}
	}

	public void setRestrictIncomingToFriendsOnly(boolean restrictIncomingToFriendsOnly) {
		this.restrictIncomingToFriendsOnly = restrictIncomingToFriendsOnly;
	}

	public void setServerHostName(String serverHostName) {
		// Null keeps the previous value, so once a host name is set it cannot be cleared back to
		// the local-IP fallback through this setter.
		if (serverHostName != null) {
			this.serverHostName = serverHostName;
		}
	}

	@Override
	public String toString() {
		// Uses the raw field, so an unset host prints as "null" rather than the local IP returned
		// by getServerHostName.
		return email + " - " + serverHostName;
	}

	public int compareTo(Object o) {
		return compareTo((User) o);
	}
}
