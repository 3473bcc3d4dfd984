package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.RulesProfileAdapter;
import com.velronia.xeams.util.RulesProfileAdapterForDb;
import com.velronia.xeams.util.RulesProfileSaver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Holds one profile's settings, filter lists and black/white sets. The dirty flag records changes
 * not yet saved or read back.
 */
public class RulesDataHolder
{
	// Constants for the type of various filters
	public static final int FT_ATTACHMENT = 1;
	public static final int FT_BODY = 2;
	public static final int FT_CUSTOM = 3;
	public static final int FT_HEADER = 4;
	public static final int FT_RBLSERVER = 5;
	public static final int FT_SENDER = 6;
	public static final int FT_SUBJECT = 7;
	public static final int FT_TRUSTED_IP = 8;
	/**
	 * 14 lies outside 10 to 13, the range used by the HS_ constants, so no FT_ value equals an HS_
	 * value.
	 */
	public static final int FT_COUNTRIES = 14;

	// Constants for blacklist and whitelist in hash sets
	public static final int HS_BLACKLISTIP = 10;
	public static final int HS_BLACKLISTDOMAIN = 11;
	public static final int HS_WHITELISTDOMAIN = 12;
	public static final int HS_WHITELISTIP = 13;

	private HashSet blackListedDomains;				// List of domains that are blacklisted
	private HashSet blackListedIP;					// List of blacklisted IP addresses
	private int profileId;							// Identified unique to a profile
	private Vector rblServers;						// List of RBL servers
	private int scoreThreshold;						// Emails whose score is above or equal to this value is considred spam
	private Vector bodyFilters;						// List all filters defined for the profile
	private Vector headerFilters;
	private Vector senderFilters;
	private Vector subjectFilters;
	private Vector attachmentFilters;
	private Vector customFilters;
	private Vector trustedIPs;						// List of trusted hosts
	private int bulkScoreThreshold;					// Bulk mailings whose score is above or equal to this value is considred spam
	private int bulkCount;							// How many bulk mails to accept.
	private int bulkScore;							// Score assigned to bulk emails
	private int contentWeight;						// Weight to apply for content filter match
	private int domainValidationWeight;				// Weight to apply for failure to validate From domain
	private int ipWeight;							// Weight to apply to IP address check
	private int senderHistoryScore;					// Score to apply to sender history
	private HashSet whiteListedDomains;				// List of domains that are whitelisted
	private HashSet whiteListedIP;					// List of whitelisted IP addresses
	private String eventSinkClassName;				// Name of the event sink class
	private int possibleSpamThreshold;				// Emails whose score is above or equal to this value is considred possible spam
	private boolean useFooterToMarkMessage;			// If true, messages are marked using a footer
	private String footerMessage;					// Footer to add to the email
	private boolean footerEnabledStaging;			// Should the footer be added to emails going into staging?
	private boolean footerEnabledProxy;				// Should the footer be added to emails going through SMTP Proxy?
	private String footerMessageForMarkMessages;	// Is used when messages are not quarantined but, marked
	private String footerHostForMarkMessages;
	private boolean footerSkipForNonAuthUsers;
	private boolean footerSkipForLocalDomains;
	private int deletionThreshold = 500;			// Quarantined messages older than this number should be auto-removed
	private byte maxEmailSizeAction;				// Indicates what action to take when size of email exceeds a predetermined threshold
	private long maxEmailSize;						// Size threshold for maxEmailSizeAction
	private int bayesianAutoShrinkOccurrenceCount;
	private int bayesianAutoShrinkWordCount;
	private int bayesianGraduationCurve;
	private int bayesianInterestingWordCount;
	private int bayesianLearningCurve;
	private int bayesianMaxRepeat;
	private int bayesianMaxStringLength;
	private int bayesianMinStringLength;
	private int bayesianScoreInXeams;
	private int bayesianStatus;
	private boolean bayesianAutoShrinkEnabled;
	private MailAction mailAction;
	private List forwarders;
	private boolean dirty;							// Indicates if the profile identified by the profile ID has changed
	private boolean bypassAuthenticatedUsers;
	private boolean bypassSenderFilterIfMatchesReceipient;
	private int profileVersion;
	private boolean autoLearnSender;
	private boolean userBuddyEnemyListEnabled;
	private int userBuddyEnemyScore;
	private SPFFilter spfFilter;
	private Vector countryFilters;
	private int whiteBlackListScore = 200;
	private int bypassThreashold;
	private boolean filteringEnabled;
	
	/**
	 * profileId stays 0 with this constructor.
	 */
	public RulesDataHolder()
	{
		initialize();
	}

	public RulesDataHolder(int id)
	{
		profileId = id;
		initialize();
	}

	/**
	 * Adds given entry to the appropriate list based on the given parameter.
	 * @see #FT_CUSTOM, #FT_TRUSTED_IP, #FT_ATTACHMENT, #FT_BODY, #FT_HEADER, 
	 * 		#FT_RBLSERVER, #FT_SENDER, #FT_SUBJECT
	 */
	public boolean addToList(int lookupId, Object obj)
	{
		// Skip content filters whose value is missing or longer than 256 characters
		if(obj instanceof ContentFilter)
		{
			// This check runs before the list lookup. A rejected filter returns true even when
			// lookupId is unknown.
			ContentFilter cf = (ContentFilter)obj;
			// A null value or one over 256 characters is logged and dropped. The method still
			// reports success, and neither the list nor dirty changes.
			if(cf.getValue() == null || cf.getValue().length() > 256)
			{
				LoggingFW.log(Level.WARN_INT, this, "Ignoring a filter due to long value. " + ((ContentFilter)obj).getValue());
				return true;
			}
		}
		
		List list = getAppropriateList(lookupId);
		if(list != null)
		{
			// No duplicate check is made; adding the same entry twice stores it twice.
			list.add(obj);
			dirty = true;
			return true;
		}
		// An unknown lookupId changes nothing and returns false.
		return false;
	}
	
	/**
	 * Adds given entry to the appropriate list based on the given parameter.
	 * 
	 * @see #HS_BLACKLISTDOMAIN
	 * @see #HS_BLACKLISTIP
	 * @see #HS_WHITELISTDOMAIN
	 * @see #HS_WHITELISTIP
	 * 
	 * @param lookupId Id of the hashset to add the given entry. 
	 * @param value Entry to add
	 * @return boolean Indicates operation result. True is successful.
	 */
	public boolean addToSet(int lookupId, String value)
	{
		Set set = getAppropriateSet(lookupId);
		if(set != null)
		{
			// A value already present still sets dirty and returns true.
			set.add(value);
			dirty = true;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Removes all blackListed domains  
	 */
	public void clearBlackListedDomains()
	{
		// The blacklist clears mark the profile dirty.
		dirty = true;
		blackListedDomains.clear();
	}

	/**
	 * Removes all blackListed IP address 
	 */
	public void clearBlackListedIP()
	{
		dirty = true;
		blackListedIP.clear();
	}

	/**
	 * Removes all whiteListed domains
	 */
	public void clearWhiteListedDomains()
	{
		// Like the blacklist clears, this marks the profile dirty.
		dirty = true;
		whiteListedDomains.clear();
	}

	/**
	 * Removes all whiteListed IP address  
	 */
	public void clearWhiteListedIP()
	{
		dirty = true;
		whiteListedIP.clear();
	}

	/**
	 * Returns appropriate vector
	 */
	protected List getAppropriateList(int lookupId)
	{
		// Returns the live list, so changes made through it do not set dirty. HS_ ids and unknown
		// ids give null.
		switch(lookupId)
		{
			case FT_CUSTOM:
				return customFilters;
			case FT_TRUSTED_IP:
				return trustedIPs;
			case FT_ATTACHMENT:
				return attachmentFilters;
			case FT_BODY:
				return bodyFilters;
			case FT_HEADER:
				return headerFilters;
			case FT_RBLSERVER:
				return rblServers;
			case FT_SENDER:
				return senderFilters;
			case FT_SUBJECT:
				return subjectFilters;
			case FT_COUNTRIES:
				return countryFilters;
		}
		return null;
	}

	/**
	 * Returns appropriate HashSet
	 * 
	 * @see #HS_BLACKLISTDOMAIN
	 * @see #HS_BLACKLISTIP
	 * @see #HS_WHITELISTDOMAIN
	 * @see #HS_WHITELISTIP
	 */
	protected Set getAppropriateSet(int id)
	{
		// Returns the live set; FT_ ids and unknown ids give null.
		switch(id)
		{
			case HS_BLACKLISTIP:	return blackListedIP;
			case HS_BLACKLISTDOMAIN: return blackListedDomains;		
			case HS_WHITELISTDOMAIN: return whiteListedDomains;	
			case HS_WHITELISTIP:	return whiteListedIP;	
		}
		return null;
	}

	/* --------------------------------------------------------------------------------
	 * Getter Functions
	 * ----------------------------------------------------------------------------- */


	public Vector getAttachmentFilters() {
		// These getters return the live collections. Changes made through them do not set dirty.
		return attachmentFilters;
	}

	public int getBayesianAutoShrinkOccurrenceCount()
	{
		return bayesianAutoShrinkOccurrenceCount;
	}

	public int getBayesianAutoShrinkWordCount()
	{
		return bayesianAutoShrinkWordCount;
	}

	public int getBayesianGraduationCurve() {
		return bayesianGraduationCurve;
	}

	public int getBayesianInterestingWordCount() {
		return bayesianInterestingWordCount;
	}

	public int getBayesianLearningCurve() {
		return bayesianLearningCurve;
	}

	public int getBayesianMaxRepeat() {
		return bayesianMaxRepeat;
	}

	public int getBayesianMaxStringLength() {
		return bayesianMaxStringLength;
	}

	public int getBayesianMinStringLength() {
		return bayesianMinStringLength;
	}

	public int getBayesianScoreInXeams() {
		return bayesianScoreInXeams;
	}

	public int getBayesianStatus() {
		return bayesianStatus;
	}

	public Vector getBodyFilters() {
		return bodyFilters;
	}

	public HashSet getBlackListedDomains() {
		return blackListedDomains;
	}

	public HashSet getBlackListedIP() {
		return blackListedIP;
	}

	public int getBulkCount() {
		return bulkCount;
	}

	public int getBulkScore() {
		return bulkScore;
	}

	/**
	 * The getter is spelled Threashold, while the setter is setBulkScoreThreshold.
	 */
	public int getBulkScoreThreashold() {
		return bulkScoreThreshold;
	}

	public int getBypassThreashold() {
		return bypassThreashold;
	}

	public int getContentWeight() {
		return contentWeight;
	}
	
	public List getCountryFilters()
	{
		return countryFilters;
	}

	public Vector getCustomFilters() {
		return customFilters;
	}

	public int getDeletionThreshold() {
		return deletionThreshold;
	}

	public int getDomainValidationWeight() {
		return domainValidationWeight;
	}

	public String getEventSinkClassName() {
		return eventSinkClassName;
	}

	public List getForwarders() {
		return forwarders;
	}

	public String getFooterHostForMarkMessages() {
		return footerHostForMarkMessages;
	}

	public String getFooterMessage() {
		return footerMessage;
	}

	public String getFooterMessageForMarkMessages() {
		return footerMessageForMarkMessages;
	}

	public Vector getHeaderFilters() {
		return headerFilters;
	}

	public int getIpWeight() {
		return ipWeight;
	}

	public MailAction getMailAction() {
		return mailAction;
	}

	public long getMaxEmailSize() {
		return maxEmailSize;
	}

	public byte getMaxEmailSizeAction() {
		return maxEmailSizeAction;
	}

	public int getPossibleSpamThreshold() {
		return possibleSpamThreshold;
	}

	public int getProfileId() {
		return profileId;
	}

	public int getProfileVersion() {
		return profileVersion;
	}

	public Vector getRBLServers() {
		return rblServers;
	}

	public int getScoreThreshold() {
		return scoreThreshold;
	}

	public Vector getSenderFilters() {
		return senderFilters;
	}

	public int getSenderHistoryScore() {
		return senderHistoryScore;
	}

	public SPFFilter getSpfFilter() {
		return spfFilter;
	}
	
	public Vector getSubjectFilters() {
		return subjectFilters;
	}

	public List getTrustedIPs() {
		return trustedIPs;
	}

	public int getUserBuddyEnemyScore() {
		return userBuddyEnemyScore;
	}

	public int getWhiteBlackListScore() {
		return whiteBlackListScore;
	}

	public HashSet getWhiteListedDomains() {
		return whiteListedDomains;
	}

	public HashSet getWhiteListedIP() {
		return whiteListedIP;
	}

	/**
	 * Sets default values and creates empty filter lists and sets.
	 */
	private void initialize()
	{
		scoreThreshold = 75;	// Initialize score by default to 75.
			
		// Capacities are only initial sizes; every list and set starts empty.
		rblServers = new Vector(10);
		bodyFilters = new Vector(30);
		headerFilters = new Vector(10);
		senderFilters = new Vector(20);
		subjectFilters = new Vector(1000);
		attachmentFilters = new Vector(5);
		
		blackListedDomains = new HashSet(23);
		whiteListedDomains = new HashSet(23);
		blackListedIP = new HashSet(11);
		whiteListedIP = new HashSet(11);
		
		customFilters = new Vector(10);
		trustedIPs = new Vector(10);
		
		countryFilters = new Vector(20);
		
		spfFilter = new SPFFilter();
		mailAction= new MailAction();
		
		forwarders = new Vector(5);
		
		// A freshly built holder counts as unchanged. deletionThreshold and whiteBlackListScore
		// keep their field defaults of 500 and 200.
		dirty = false;
	}

	public boolean isAutoLearnSender() {
		return autoLearnSender;
	}

	public boolean isBayesianAutoShrinkEnabled()
	{
		return bayesianAutoShrinkEnabled;
	}

	public boolean isBypassAuthenticatedUsers() {
		return bypassAuthenticatedUsers;
	}

	public boolean isBypassSenderFilterIfMatchesReceipient() {
		return bypassSenderFilterIfMatchesReceipient;
	}

	/**
	 * @see #dirty
	 */
	public boolean isDirty()
	{
		return dirty;
	}

	public boolean isFilteringEnabled() {
		return filteringEnabled;
	}
	
	public boolean isFooterEnabledProxy() {
		return footerEnabledProxy;
	}

	public boolean isFooterEnabledStaging() {
		return footerEnabledStaging;
	}

	public boolean isFooterSkipForLocalDomains() {
		return footerSkipForLocalDomains;
	}

	public boolean isFooterSkipForNonAuthUsers() {
		return footerSkipForNonAuthUsers;
	}

	public boolean isUseFooterToMarkMessage() {
		return useFooterToMarkMessage;
	}

	public boolean isUserBuddyEnemyListEnabled() {
		return userBuddyEnemyListEnabled;
	}

	/**
	 * Reads the data from the persistence storage. Changes if any, will be lost.
	 */
	public boolean readFromPersistence()
	{
		RulesProfileSaver profileAdapter;
		// The adapter is chosen on every call, so a change to the persistence setting applies to
		// the next read or save.
		if(AppConfig.getInstance().isDbUsedForPersistence())
		{
			profileAdapter= new RulesProfileAdapterForDb();
		}	
		else
		{
			profileAdapter = new RulesProfileAdapter();
		}
		// dirty is cleared only on success. After a failed read, dirty and any fields the adapter
		// already filled are left as they are.
		if(profileAdapter.readProfile(this)) 
		{
			dirty = false;
			return true;
		}
		return false;
	}

	/**
	 * Reads profile from the string.
	 */
	public boolean readFromString(String data)
	{
		// Always uses RulesProfileAdapter, whatever the database setting is.
		RulesProfileAdapter profileAdapter = new RulesProfileAdapter();
		if(profileAdapter.readProfile(this, data)) 
		{
			dirty = false;
			return true;
		}
		return false;
	}

	/**
	 * Remove an filter
	 * 
	 * @see #FT_CUSTOM
	 * @see #FT_ATTACHMENT
	 * @see #FT_BODY
	 * @see #FT_HEADER
	 * @see #FT_RBLSERVER
	 * @see #FT_SENDER
	 * @see #FT_SUBJECT
	 * @see #FT_TRUSTED_IP
	 * @see #FT_COUNTRIES
	 * 
	 * @param  lookupId Indicates the type of filter
	 * @param  index Indicates the location of the filter to be removed
	 * @return boolean Indicates whether or not the operation succeeded
	 */
	public boolean removeFilter(int lookupId, int index)
	{
		List list = getAppropriateList(lookupId);
		if(list != null)
		{
			// An index outside the list throws IndexOutOfBoundsException. Removal sets
			// dirty.
			list.remove(index);
			dirty = true;
			return true;
		}
		return false;
	}

	/**
	 * Remove an entry from one of the blacklist or whitelist sets
	 * 
	 * @see #HS_BLACKLISTDOMAIN
	 * @see #HS_BLACKLISTIP
	 * @see #HS_WHITELISTDOMAIN
	 * @see #HS_WHITELISTIP
	 * 
	 * @param  lookupId Indicates the type of set
	 * @param  value of the entry to be removed
	 * @return boolean Indicates whether or not the operation succeeded
	 */
	public boolean removeSet(int lookupId, String value)
	{
		Set set = getAppropriateSet(lookupId);
		// Returns false if the value was absent or the id is unknown. A removal sets dirty.
		if(set != null && set.remove(value))
		{
			dirty = true;
			return true;
		}
		return false;
	}

	/**
	 * Saves the current profile to persistent storage. The "dirty" flag
	 * is set to false after a successful save. 
	 */
	public boolean saveToPersistence()
	{
		RulesProfileSaver profileAdapter;
		if(AppConfig.getInstance().isDbUsedForPersistence())
		{
			profileAdapter = new RulesProfileAdapterForDb();
		}	
		else
		{
			profileAdapter = new RulesProfileAdapter();
		}
		if(profileAdapter.saveProfile(this)) 
		{
			dirty = false;
			return true;
		}
		return false;
	}

	/**
	 * Saves the current profile to string. The "dirty" flag
	 * is not affected. 
	 */
	public String saveToString()
	{
		RulesProfileAdapter profileAdapter = new RulesProfileAdapter();
		return profileAdapter.saveProfileToString(this);	
	}

	/* --------------------------------------------------------------------------------
	 * Functions that set the fields of this class.
	 * ----------------------------------------------------------------------------- */

	public void setAutoLearnSender(boolean newBoolean) 
	{
		dirty = true;
		autoLearnSender = newBoolean;
	}

	public void setBayesianAutoShrinkEnabled(boolean newBoolean)
	{
		dirty = true;
		bayesianAutoShrinkEnabled = newBoolean;	
	}

	public void setBayesianAutoShrinkOccurrenceCount(int i)
	{
		dirty = true;
		bayesianAutoShrinkOccurrenceCount = i;	
	}

	public void setBayesianAutoShrinkWordCount(int i)
	{
		dirty = true;
		bayesianAutoShrinkWordCount = i;	
	}

	/**
	 * This setter does not set dirty. Neither do setBypassThreashold, setEventSinkClassName,
	 * setFilteringEnabled, setProfileVersion and setSenderHistoryScore.
	 */
	public void setBayesianGraduationCurve(int newint) {
		bayesianGraduationCurve = newint;
	}

	public void setBayesianInterestingWordCount(int i)
	{
		dirty = true;
		bayesianInterestingWordCount = i;	
	}

	public void setBayesianLearningCurve(int i)
	{
		dirty = true;
		bayesianLearningCurve = i;	
	}

	public void setBayesianMaxRepeat(int i)
	{
		dirty = true;
		bayesianMaxRepeat = i;	
	}

	public void setBayesianMaxStringLength(int i)
	{
		dirty = true;
		bayesianMaxStringLength = i;	
	}

	public void setBayesianMinStringLength(int i)
	{
		dirty = true;
		bayesianMinStringLength = i;	
	}

	public void setBayesianScoreInXeams(int i)
	{
		dirty = true;
		bayesianScoreInXeams = i;	
	}

	public void setBayesianStatus(int i)
	{
		dirty = true;
		bayesianStatus = i;	
	}

	public void setBulkCount(int i)
	{
		dirty = true;
		bulkCount = i;	
	}

	public void setBulkScore(int i) 
	{
		dirty = true;
		bulkScore = i;
	}

	public void setBulkScoreThreshold(int i) 
	{
		dirty = true;
		bulkScoreThreshold = i;
	}

	public void setBypassAuthenticatedUsers(boolean newBoolean) {
		dirty = true;
		bypassAuthenticatedUsers = newBoolean;
	}

	public void setBypassSenderFilterIfMatchesReceipient(boolean newBoolean) {
		dirty = true;
		bypassSenderFilterIfMatchesReceipient = newBoolean;
	}

	public void setBypassThreashold(int newint)
	{
		bypassThreashold = newint;
	}

	public void setContentWeight(int i) 
	{
		dirty = true;
		contentWeight = i;
	}

	public void setDeletionThreshold(int i) 
	{
		dirty = true;
		deletionThreshold = i;
	}

	public void setDomainValidationWeight(int i) 
	{
		dirty = true;
		domainValidationWeight = i;
	}

	public void setEventSinkClassName(String newString)
	{
		eventSinkClassName = newString;
	}

	public void setFilteringEnabled(boolean newBoolean) {
		filteringEnabled = newBoolean;
	}

	public void setFooterEnabledProxy(boolean newBoolean) {
		dirty = true;
		footerEnabledProxy = newBoolean;
	}

	public void setFooterEnabledStaging(boolean newBoolean) {
		dirty = true;
		footerEnabledStaging = newBoolean;
	}

	public void setFooterHostForMarkMessages(String newString) {
		dirty = true;
		footerHostForMarkMessages = newString;
	}

	public void setFooterMessage(String newString) {
		dirty = true;
		footerMessage = newString;
	}

	public void setFooterMessageForMarkMessages(String newString) {
		dirty = true;
		footerMessageForMarkMessages = newString;
	}

	public void setFooterSkipForLocalDomains(boolean newBoolean) {
		dirty = true;
		footerSkipForLocalDomains = newBoolean;
	}

	public void setFooterSkipForNonAuthUsers(boolean newBoolean) {
		dirty = true;
		footerSkipForNonAuthUsers = newBoolean;
	}

	public void setHeaderFilters(Vector vector) 
	{
		dirty = true;
		// Keeps the given Vector itself. Callers still holding the old one from getHeaderFilters
		// no longer affect the profile.
		headerFilters = vector;
	}

	public void setIpWeight(int i) 
	{
		dirty = true;
		ipWeight = i;
	}

	public void setMaxEmailSize(long newlong) 
	{
		dirty = true;
		maxEmailSize = newlong;
	}

	public void setMaxEmailSizeAction(byte newbyte) 
	{
		dirty = true;
		maxEmailSizeAction = newbyte;
	}

	public void setPossibleSpamThreshold(int i) 
	{
		dirty = true;
		possibleSpamThreshold = i;
	}

	public void setProfileId(int newInt) 
	{
		// Changing the ID marks the profile dirty.
		dirty = true;
		profileId = newInt;
	}

	public void setProfileVersion(int newInt) {
		profileVersion = newInt;
	}

	public void setScoreThreshold(int i) 
	{
		dirty = true;
		scoreThreshold = i;
	}

	public void setSenderHistoryScore(int newInt) {
		senderHistoryScore = newInt;
	}

	public void setUserBuddyEnemyListEnabled(boolean newBool) {
		dirty = true;
		userBuddyEnemyListEnabled = newBool;
	}

	public void setUserBuddyEnemyScore(int newint) 
	{
		dirty = true;
		userBuddyEnemyScore = newint;
	}

	public void setUseFooterToMarkMessage(boolean newBoolean) {
		dirty = true;
		useFooterToMarkMessage = newBoolean;
	}

	public void setWhiteBlackListScore(int newint) 
	{
		dirty = true;
		whiteBlackListScore = newint;
	}
}
