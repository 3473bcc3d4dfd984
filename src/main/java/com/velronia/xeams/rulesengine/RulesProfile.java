/*
 * Scores an incoming message for one rules profile, sorts it as good, possible junk or junk, and
 * then stores, logs, indexes and delivers it. isSpam(EmailMsgHolder, EmailCheckResult) is the
 * entry point. It rejects oversized, devnull-marked or looping messages, inserts a MAILLOG row,
 * calls scoreEmail, updates the row, and then handles aliases, mailing lists, user repositories
 * and marker footers. scoreEmail adds up points from many checks, most of them gated by the bypass
 * and score thresholds, and compares the total with thresholds held in the profile's
 * RulesDataHolder. The add, remove, get and set methods edit that holder, and saveProfile persists
 * it.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.ip2country.IP2CountryLookup;
import com.velronia.commons.ldap.LdapAuthenticator;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.RecipientTracker;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.LoopTracker;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.alias.AliasRegistry;
import com.velronia.xeams.alerts.ProfileAlert;
import com.velronia.xeams.bean.HolderForJunkMarkerInFooter;
import com.velronia.xeams.db.ExFINGERPRINT;
import com.velronia.xeams.db.ExHONEYPOTEMAILCollection;
import com.velronia.xeams.db.ExHONEYPOTIP;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.mailinglist.MailingList;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.net.UserLookupByEmailForEx55;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EventSink;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.bayesian.BayesianClassifier;
import com.velronia.xeams.rulesengine.bayesian.BayesianManager;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;
import com.velronia.xeams.rulesengine.senderfp.SenderHistoryCollection;
import com.velronia.xeams.rulesengine.senderfp.SenderHistoryHolder;
import com.velronia.xeams.rulesengine.senderfp.SenderHistoryManager;
import com.velronia.xeams.search.SearchQueue;
import com.velronia.xeams.spf.SPFResult;
import com.velronia.xeams.spf.SpfTrustedDomains;
import com.velronia.xeams.stagingserver.DomainRoutingManager;
import com.velronia.xeams.stagingserver.SmtpStagingWorker;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.AuthenticatedUserTracker;
import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.EngineStarter;
import com.velronia.xeams.util.IjazatNama;
import com.velronia.xeams.util.LogFileWriter;
import com.velronia.xeams.util.MessageMover;
import com.velronia.xeams.util.Registrar;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.SmtpQueue;
import com.velronia.xeams.util.fingerprint.MessageFingerprint;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Implements ScheduledTask so that runScheduledTask can persist edited rules. The constructor
 * registers the instance with ScheduledTaskManager only in the scanning programs and only for
 * profile ids other than 0 and 99.
 */
public class RulesProfile implements ScheduledTask, SMProfile, MessageSource{

	/**
	 * Per-profile tallies, raised inside scoringLock in scoreEmail when a message is classified.
	 * They are public, and updates made outside that lock are not coordinated with it.
	 */
	public int totalSpamCountForProfile = 0 , 
	totalGoodCountForProfile = 0, 
	totalPossibleCountForProfile = 0;
	/**
	 * Relative default folder names. The static initializer replaces them with system property
	 * values when set, creates the folders and stores their absolute paths.
	 */
	private static String spamFolderPath = "SpamEmails", 
	possibleSpamFolderPath = "PossibleSpam",
	goodFolderPath = "GoodEmails";
	/**
	 * Marker searched for in a subject by processChallengeResponse; the text after the marker is
	 * taken as the name of a stored message file to restore.
	 */
	public static String MSG_RESTORE_SUBJECT = "Message Confirmation - ";
	/**
	 * Totals across every profile. Each profile raises them inside its own scoringLock, and
	 * EngineMonitor receives them for live status.
	 */
	public static int totalSpamCount = 0;
	public static int totalGoodCount = 0;
	public static int totalPossibleCount = 0;
	/**
	 * Set once by the static initializer when the class loads, and passed to every EngineMonitor
	 * as the start time.
	 */
	public static long serverRunningSince = 0;
	/**
	 * Message type codes stored in EmailCheckResult. Only SPAM, GOOD and POSSIBLE_SPAM have
	 * folders and retention periods. getMessageTypeStr maps RESTORED, CHALLENGE_RESPONSE and
	 * DISCARD to "O".
	 */
	public static final int SPAM = 0;
	public static final int GOOD = 1;
	public static final int POSSIBLE_SPAM = 2;
	public static final int RESTORED = 3;
	public static final int CHALLENGE_RESPONSE = 4;
	public static final int DISCARD = 5;
	/**
	 * Returned by getMessageTypeInt for a blank or unrecognised type letter.
	 */
	public static final int ALL_MESSAGE_TYPES = 6;
	
	

	/**
	 * Bayesian status values. validateBayesian moves a profile from LEARNING to ENABLED once the
	 * ham and spam corpus counts together exceed the learning curve.
	 */
	public static final int BAYESIAN_LEARNING = 1;
	public static final int BAYESIAN_DISABLED = 2;
	public static final int BAYESIAN_ENABLED = 3;
	
	/**
	 * Actions for a message larger than the profile's max size. With DO_NOTHING, scoreEmail falls
	 * through the size check and scores the message as usual.
	 */
	public static final byte MESA_DO_NOTHING = 0;
	public static final byte MESA_REJECT = 1;
	public static final byte MESA_BYPASS_RULES = 2;
	/**
	 * Footer exception files. shouldAddFooter reads each one lazily, once per profile instance;
	 * later edits to a file are not picked up until a new profile is built.
	 */
	private static final String footerExceptionsToFile = AppConfig.getConfigPath() + "footerExceptionsTo.dat";
	private static final String footerExceptionsFromFile = AppConfig.getConfigPath() + "footerExceptionsFrom.dat";
	/**
	 * Holds a copy of each message while it is scored, plus Exception-LCID.eml files for failed
	 * scorings. The static initializer deletes and recreates it each time the class loads.
	 */
	public static final String PROCESSING_MSG_PATH = AppConfig.getDataDirectoryPath() + "ProcessingMessages" +TGlob.FILE_SEP; 
	public static final String LEFTOVER_MSG_PATH = AppConfig.getDataDirectoryPath() + "LeftOverMessages" +TGlob.FILE_SEP;  
	/**
	 * DNS server handed to DNSLookup for both the MX check in validateDomain and the RBL lookups;
	 * setDnsName changes it for all profiles.
	 */
	private static String dnsServer = "";
	
	/**
	 * Raised in the constructor and lowered in finalize, so it counts profile objects not yet
	 * reclaimed by the garbage collector rather than configured profiles.
	 */
	private static int profileCount = 0;
	private int profileId;

	/**
	 * Holds every rule list and setting this class reads; setDataHolder replaces it without
	 * rebuilding the Bayesian manager, sender history or alerts.
	 */
	private RulesDataHolder dataHolder;
	/**
	 * Keyed by listener.toString(), so a second listener with the same string replaces the first,
	 * and removeStatusListener needs the same string.
	 */
	private HashMap statusListeners;
	/**
	 * Null until shouldAddFooter first runs; after that an empty set means the file was absent or
	 * empty.
	 */
	private HashSet footerExceptionsToSet = null;
	private HashSet footerExceptionsFromSet = null;
	/**
	 * Serialises the counter updates and classification in scoreEmail. These locks are String
	 * literals, so the JVM interns them, and any code that synchronises on the same literal text
	 * shares the monitor.
	 */
	private String scoringLock = "Used for synchronization";
	/**
	 * Serialises saveProfile so that sorting, Bayesian trimming and persistence of one profile do
	 * not overlap.
	 */
	private String saveLock = "Used for synchronization of save operation";
	private EventSink eventSink;
	private BayesianManager bayesianManager = null;
	/**
	 * Cleared when the rules could not be read from the master or from local persistence, or when
	 * the constructor catches a VelroniaException; exposed through isValid.
	 */
	private boolean valid = true;
	/**
	 * Obtained only in the scanning programs for profile ids other than 0 and 99; learnFromSender
	 * returns early when it is null.
	 */
	private SenderHistoryCollection senderHistory = null;
	private ProfileAlert profileAlert;
	/**
	 * Serialises MAILLOG insert and post calls and the fingerprint record call across threads
	 * scoring for this profile.
	 */
	private String dbLock = "ForDBConnection";

	/********************************************************************
	 * Constructor
	 ********************************************************************/
	public RulesProfile(int profileId){
		// Profile ids 0 and 99 get no master fetch, no Bayesian manager, no scheduling, no sender
		// history, no event sink and no alerts; all other ids get whatever their program allows.
		try {
				this.profileId = profileId;
				dataHolder = new RulesDataHolder(profileId);
				statusListeners = new HashMap(5);


				LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "About to read data for profile number " + profileId);

				boolean dataReadSuccess = false;
				// On a cluster slave whose master answers, the profile XML is fetched from the
				// master first; if readFromString fails, the code falls back to local persistence
				// below.
				if (AppConfig.getInstance().isClusterSlaveEnabled() && 
						(profileId != 0 && profileId != 99) &&  
						SlaveFacade.getInstance().isMasterAlive()) {

					// Try to read from master server, if the slave is active
					String slaveData =  SlaveFacade.getInstance().fetchProfileFromMaster(profileId);
					if (dataHolder.readFromString(slaveData)) {
						dataReadSuccess = true;
						LoggingFW.log(Level.INFO_INT, this, "Data successfully read from the master server for profile id " + profileId);

					}
				} 


				//
				// Reading from the master server was not done or not successful. Read the data ourselves.
				if (!dataReadSuccess) {
					// Local read; on success it only logs the rule counts, and on failure valid
					// ends up false through dataReadSuccess.
					if (dataHolder.readFromPersistence()){
						dataReadSuccess = true;
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total rules for attachments: " + dataHolder.getAttachmentFilters().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total rules for email body: " + dataHolder.getBodyFilters().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total rules for email subject: " + dataHolder.getSubjectFilters().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total rules for email sender: " + dataHolder.getSenderFilters().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total rules for email header: " + dataHolder.getHeaderFilters().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total rules for custom filter: " + dataHolder.getCustomFilters().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total RBL Servers: " + dataHolder.getRBLServers().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total blacklisted domains: " + dataHolder.getBlackListedDomains().size());
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Total whitelisted domains: " + dataHolder.getWhiteListedDomains().size());

						// The web program places the possible spam threshold one below the score
						// threshold. With a threshold of 50 it becomes 49, so only a score of
						// exactly 49 is classed as possible junk.
						if (AppConfig.CURRENT_PROG == AppConfig.PROG_WEB_XEAMS) {
							this.dataHolder.setPossibleSpamThreshold(this.dataHolder.getScoreThreshold() - 1);
						}
					}
					else{
						// Only logs; the constructor itself does not stop the process, and the
						// caller learns of the failure through isValid.
						LoggingFW.log(Level.FATAL_INT, this, "Could not read rules. " + SMFrontResourceHandler.getProductName() + " will exit now");
					}
				}
				valid = dataReadSuccess;

			// Built after the data is read, because the manager needs the Bayesian min and max
			// string lengths. No manager exists in the control panel or for ids 0 and 99, so
			// methods that use it without a null check must only be called on other profiles.
			if (AppConfig.CURRENT_PROG != AppConfig.PROG_CONTROL_PANEL && profileId != 99 && profileId != 0) {
				// The data holder must be ready
				if (AppConfig.getInstance().isSharedBayesian()) {
					// Share it
					this.bayesianManager  = BayesianManager.getShared(dataHolder.getBayesianMinStringLength(),dataHolder.getBayesianMaxStringLength());
				}
				else {
					// Create a private one
					this.bayesianManager  = new BayesianManager(this.profileId, dataHolder.getBayesianMinStringLength(),dataHolder.getBayesianMaxStringLength());
				}
			}

			// The data holder must be ready
			if (AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS  || AppConfig.CURRENT_PROG == AppConfig.PROG_POP_XEAMS ) {
				// Registration lets the scheduler call runScheduledTask, which saves the profile
				// when its data holder is dirty.
				if (profileId != 0 && profileId != 99) {
					ScheduledTaskManager.getInstance().register(this);
					this.senderHistory = SenderHistoryManager.getInstance().getCollection(profileId);					
					// Instantiate event sink
					String eventSinkClassName = dataHolder.getEventSinkClassName();
					if (eventSinkClassName != null && eventSinkClassName.trim().length() != 0) {
						try {
							// The event sink class is loaded by name and built with its
							// no-argument constructor. Any failure, or a class that does not
							// implement EventSink, is only logged; eventSink stays null and
							// scoreEmail skips both hooks.
							Object eventSinkObject = Class.forName(eventSinkClassName).newInstance(); 
							if (eventSinkObject instanceof EventSink) {
								this.eventSink  = (EventSink)eventSinkObject;
							}
							else {
								LoggingFW.log(Level.ERROR_INT, this, "The class " +  eventSinkClassName + " does not implement the EventSink interface. Cannot register it as an event sink");
							}
						}
						catch (Exception e){
							LoggingFW.log(Level.ERROR_INT, this, "Unable to load event sink class. " + e.getMessage());
						}
					}
					this.profileAlert = new ProfileAlert(profileId);			
				}
			}


		}
		catch (VelroniaException e){
			// Any VelroniaException raised above marks the profile invalid; objects already
			// created before the exception are kept.
			valid = false;
			LoggingFW.log(Level.ERROR_INT, this, "Could not read rules for profile " + profileId + ". " + e.getMessage(), e);
		}

		// Synchronises on the interned literal "Something", which finalize also uses, so the
		// increment and decrement of profileCount do not interleave.
		synchronized ("Something"){
			RulesProfile.profileCount++;
		}
	}

	/**
	 * Null is ignored; the filter is appended through the data holder's list for attachment
	 * filters.
	 */
	public void addAttachmentFilter(AttachmentFilter filter){
		if (filter == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_ATTACHMENT, filter);
	}

	public void addBlackListDomain(String domain){
		if (domain == null || domain.trim().length() == 0){ return; }
		// The domain is trimmed before it is stored, and null or blank input is ignored.
		this.dataHolder.addToSet(RulesDataHolder.HS_BLACKLISTDOMAIN, domain.trim());
	}

	public void addBlackListedIP(String ip) {
		if (ip == null || ip.trim().length() == 0){ return; }
		if (ip != null) { this.dataHolder.addToSet(RulesDataHolder.HS_BLACKLISTIP, ip.trim()); }
	}

	public void addBodyFilter(BodyFilter filter){
		if (filter == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_BODY, filter);
	}

	/**
	 * Matching goes through CountryFilter.equals via indexOf. A filter that is already listed has
	 * its all-IP flag and score overwritten in place; a new one is appended.
	 */
	public void addCountryFilter(CountryFilter filter) {
		if (filter == null){ return; }
		List list = dataHolder.getAppropriateList(RulesDataHolder.FT_COUNTRIES);
		int pos = list.indexOf(filter);
		if (pos >= 0) {
			CountryFilter exFilter = (CountryFilter) list.get(pos);
			exFilter.setAllIP(filter.isAllIP());
			exFilter.setScore(filter.getScore());
		}
		else {
			list.add(filter);
		}
		// The list was changed directly instead of through addToList, so the holder is told
		// separately that its data changed.
		setDataDirty();
	}

	public void addCustomFilter(CustomFilter filter){
		if (filter == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_CUSTOM, filter);
	}

	public void addHeaderFilter(HeaderFilter filter){
		if (filter == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_HEADER, filter);
	}

	public void addRBLServer(RBLServer server){
		if (server == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_RBLSERVER, server);
	}

	public void addSenderFilter(SenderFilter filter){
		if (filter == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_SENDER, filter);
	}

	public void addStatusListener(EmailStatusListener listener){
		// The key is listener.toString(), so registering a listener whose string equals an
		// existing one replaces it.
		statusListeners.put(listener.toString(), listener);
		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "A status listener is added to Rules Profile. Size = " +statusListeners.size());
	}

	public void addSubjectFilter(SubjectFilter filter){
		if (filter == null){ return; }
		dataHolder.addToList(RulesDataHolder.FT_SUBJECT, filter);
	}

	public void addTrustedIP(String ip){
		if (ip == null){ return; }
		// The duplicate check is an exact string comparison, because trusted IPs are kept in a
		// list rather than a set.
		if (this.dataHolder.getTrustedIPs().contains(ip)) { return; }	// Don't add it if it is already there
		dataHolder.addToList(RulesDataHolder.FT_TRUSTED_IP, ip);
	}

	public void addWhiteListedIP(String ip) {
		if (ip == null || ip.trim().length() == 0){ return; }
		if (ip != null) { this.dataHolder.addToSet(RulesDataHolder.HS_WHITELISTIP, ip.trim()); }
	}

	/**
	 * Returns the honeypot score stored for the sender IP. It returns 0 when the IP is blank or
	 * whitelisted, during shutdown, when no pool connection is available, when the IP is not
	 * captured, or on any error. The recipients are first passed to checkForHoneyPotEmail together
	 * with the profile id and IP.
	 */
	private int checkHoneyPot(EmailMsgHolder msgHolder, StringBuffer emailReason) {
		//
		// White listed IPs are not checked
		if (msgHolder.getSenderIP().trim().length() >0 && matchesWithWildcard(msgHolder.getSenderIP(), dataHolder.getWhiteListedIP()) ) { return 0; }
		if (msgHolder.getSenderIP().trim().length() == 0) { return 0; }
		if (EngineStarter.shutdownInProgress) { return 0; }
		int retVal = 0;
		Connection conn = null;
		// A connection taken from the pool; the finally block returns it on every path after this
		// point.
		try { conn = ConnectionPool.getInstance().getConnection(); }
		catch (SQLException e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); return 0; }
		try {
			ExHONEYPOTEMAILCollection honeypotEmails = new ExHONEYPOTEMAILCollection(conn);
			honeypotEmails.checkForHoneyPotEmail(msgHolder.getRecipients(), this.profileId, msgHolder.getSenderIP());
			ExHONEYPOTIP honeypotIP = new ExHONEYPOTIP(conn);
			boolean honeyPoted = honeypotIP.fetchByIP(msgHolder.getSenderIP());
			if (!honeyPoted) { return 0; }
			// The points come from the honeypot IP row itself, not from the profile settings.
			retVal = honeypotIP.getSCORE();
			RulesProfile.formatReason(emailReason, retVal, "Sender's IP address was captured by the honey pot.");
		}
		catch (Exception e){ LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); return 0; }
		finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return retVal;
	}

	@Override
	public void finalize(){
		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Finalizing profile number: " + profileId);
		synchronized ("Something"){
			RulesProfile.profileCount--;
		}
	}


	/**
	 * Determine if the footer should be added to the message.
	 */

	private boolean shouldAddFooter(FormattedEmail email, EmailMsgHolder msgHolder){

		if (AppConfig.CURRENT_PROG != AppConfig.PROG_XEAMS) { return false; }
		if (!msgHolder.isUserAuthenticated() && dataHolder.isFooterSkipForNonAuthUsers() && msgHolder.getMessageSource() == MessageSource.MS_PROXY_SERVER ) { return false; }
		if (msgHolder.getMessageSource() == MessageSource.MS_STAGING_SERVER && dataHolder.isFooterEnabledStaging() && msgHolder.getRecipients() != null) {
			for (int i=0; i<msgHolder.getRecipients().size(); i++) {
				String recipient = (String)msgHolder.getRecipients().get(i);
				if (dataHolder.isFooterSkipForLocalDomains() && DomainRoutingManager.getInstance().isValidDomain(recipient)) { return false; }
			}
		}
		if (msgHolder.getMessageSource() == MessageSource.MS_STAGING_SERVER && !dataHolder.isFooterEnabledStaging()) { return false; }
		if (msgHolder.getMessageSource() == MessageSource.MS_PROXY_SERVER && !dataHolder.isFooterEnabledProxy()) { return false; }

		try {
			// True only when an exception file was loaded now, or a set loaded earlier is
			// non-empty.
			boolean skipExceptionsExist = false;	// Set to true if any footer exceptions are configured
			// On the first call the file is read into the set. If the file does not exist, the set
			// stays empty and is never read again for this profile.
			if (footerExceptionsToSet == null) {
				this.footerExceptionsToSet = new HashSet(11);
				File footerExceptionsTo = new File(footerExceptionsToFile);
				if (footerExceptionsTo.exists()) {
					TGlob.fillSetWithFileEntries(this.footerExceptionsToSet , footerExceptionsTo);
					skipExceptionsExist = true;
				}
			}
			else {
				if (footerExceptionsToSet.size() > 0) { skipExceptionsExist = true; }
			}

			if (footerExceptionsFromSet == null) { 
				this.footerExceptionsFromSet = new HashSet(11);
				File footerExceptionsFrom = new File(footerExceptionsFromFile);
				if (footerExceptionsFrom.exists()) {
					TGlob.fillSetWithFileEntries(this.footerExceptionsFromSet , footerExceptionsFrom);
					skipExceptionsExist = true;
				}
			}
			else {
				if (footerExceptionsFromSet.size() > 0) { skipExceptionsExist = true; }
			}

			// With no exception entries at all the footer is always added.
			if (!skipExceptionsExist) { return true; }			
			// An ALL_USERS entry in either file turns off footers for every message of this
			// profile.
			if (footerExceptionsFromSet.contains("ALL_USERS") || footerExceptionsToSet.contains("ALL_USERS")) { return false; }

			String fromHeader = email.getFrom();

			if (fromHeader != null) {
				for (Iterator fromIter = footerExceptionsFromSet.iterator(); fromIter.hasNext(); ) {
					String rule = (String)fromIter.next();
					// Each From rule is a case-insensitive substring test; the rule "sales"
					// matches any From header containing "Sales".
					if (fromHeader.toLowerCase().indexOf(rule.toLowerCase()) >= 0) { return false; }
				}
			}

			String[] toAddress = email.getAllRecipients();
			// Without recipient headers no footer is added.
			if (toAddress == null) { return false; }
			// Inner loop is for exceptions list
			for (int i=0; i<toAddress.length; i++) {
				for (Iterator toIter = footerExceptionsToSet.iterator(); toIter.hasNext(); ) {
					String rule = (String)toIter.next();
					if (toAddress[i] != null && toAddress[i].toLowerCase().indexOf(rule.toLowerCase()) >= 0) { return false; }
				}
			}
			// Reached only when no From rule and no recipient rule matched.
			return true;
		} catch (Exception e) { }

		// Reached only when the try block above threw.
		return false;
	}

	public Vector getAttachmentFilters(){
		return dataHolder.getAttachmentFilters();
	}

	public int getBayesianAutoShrinkOccurrenceCount() {
		return this.dataHolder.getBayesianAutoShrinkOccurrenceCount();
	}

	public int getBayesianAutoShrinkWordCount() {
		return this.dataHolder.getBayesianAutoShrinkWordCount();
	}

	public int getBayesianGraduationCurve () {
		return this.dataHolder.getBayesianGraduationCurve();
	}

	/**
	 * Dereferences bayesianManager without a check, so it needs a profile that has a manager; the
	 * same holds for the other corpus getters below.
	 */
	public long getBayesianHamCorpusCount() {
		return this.bayesianManager.getHamCorpus().getCorpusCount();
	}

	public long getBayesianHamWordCount() {
		return this.bayesianManager.getHamCorpus().getWordCount();
	}

	public int getBayesianInterestingWordCount(){
		return this.dataHolder.getBayesianInterestingWordCount();
	}

	public int getBayesianLearningCurve(){
		return this.dataHolder.getBayesianLearningCurve();
	}

	public BayesianManager getBayesianManager() {
		return this.bayesianManager;
	}
	public int getBayesianMaxRepeat(){
		return this.dataHolder.getBayesianMaxRepeat();
	}

	public int getBayesianMaxStringLength(){
		return this.dataHolder.getBayesianMaxStringLength();
	}

	public int getBayesianMinStringLength(){
		return this.dataHolder.getBayesianMinStringLength();
	}

	public int getBayesianScoreInXeams(){
		return this.dataHolder.getBayesianScoreInXeams();
	}

	public long getBayesianSpamCorpusCount() {
		return this.bayesianManager.getSpamCorpus().getCorpusCount();
	}
	public long getBayesianSpamWordCount () {
		return this.bayesianManager.getSpamCorpus().getWordCount();
	}
	public int getBayesianStatus(){
		return this.dataHolder.getBayesianStatus();
	}

	public Iterator getBlackListedDomain(){
		return this.dataHolder.getBlackListedDomains().iterator();
	}
	public Iterator getBlackListedIP(){
		return this.dataHolder.getBlackListedIP().iterator();
	}

	public int getBlackListedIPCount() {
		return this.dataHolder.getBlackListedIP().size();
	}
	public Set getBlackListedIPSet() {
		return this.dataHolder.getBlackListedIP();
	}

	public Vector getBodyFilters(){
		return dataHolder.getBodyFilters();
	}
	public int getContentWeight(){
		return this.dataHolder.getContentWeight();
	}

	public List getCountryFilters() {
		return this.dataHolder.getCountryFilters();
	}

	public Vector getCustomFilters(){
		return this.dataHolder.getCustomFilters();
	}

	
	public String getDataInXML(){
		return this.dataHolder.saveToString();
	}
	
	public int getDeletionThreshold(){
		return this.dataHolder.getDeletionThreshold();
	}

	public int getDomainValidationWeight(){
		return this.dataHolder.getDomainValidationWeight();
	}

	/**
	 * Packs the three junk-marker footer settings into one bean; setFooterForJunkMarker unpacks
	 * the same three fields.
	 */
	public HolderForJunkMarkerInFooter getFooterForJunkMarker() {
		HolderForJunkMarkerInFooter retVal = new HolderForJunkMarkerInFooter();
		retVal.setUseFooter(this.dataHolder.isUseFooterToMarkMessage());
		retVal.setFooterHost(this.dataHolder.getFooterHostForMarkMessages());
		retVal.setFooterMessage(this.dataHolder.getFooterMessageForMarkMessages());
		return retVal;
	}
	
	/**
	 * With header set, the ad text is framed by dashed lines for appending as a disclaimer.
	 * Without it, the bare text is returned, which scoreEmail searches for in the body.
	 */
	private static String getXeamsAdText(boolean header){
		String adText = "Powered by Xeams. Visit xeams.com for more information";
		if (header) { return "------------------------------------------------------\r\n" + adText + "\r\n------------------------------------------------------"; }
		else { return adText; }
		
	}
	
	
	public String getFooterMessage(){
		return this.dataHolder.getFooterMessage();
	}

	public List getForwarders(){
		return this.dataHolder.getForwarders();
	}

	public int getGreyAreaThreshold(){
		return dataHolder.getPossibleSpamThreshold();
	}

	public Vector getHeaderFilters(){
		return dataHolder.getHeaderFilters();
	}

	public int getIpWeight(){
		return this.dataHolder.getIpWeight();
	}
	public MailAction getMailAction() {
		return dataHolder.getMailAction();
	}

	public long getMaxEmailSize() {
		return this.dataHolder.getMaxEmailSize();
	}

	public byte getMaxEmailSizeAction() {
		return this.dataHolder.getMaxEmailSizeAction();
	}

	// Retention
	private static int getRetentionDays(int emailType){
		if (emailType == RulesProfile.SPAM){ return AppConfig.getInstance().getNumDaysToHoldJunkMessages(); }
		else if (emailType == RulesProfile.GOOD){ return AppConfig.getInstance().getNumDaysToHoldGoodMessages(); }
		else if (emailType == RulesProfile.POSSIBLE_SPAM){ return AppConfig.getInstance().getNumDaysToHoldPossibleJunk(); }
		return -1;
	}

	public List getProfileAlertHolders() { 
		// Null when no ProfileAlert exists, which is every case except the scanning programs with
		// profile ids other than 0 and 99.
		if (profileAlert == null) { return null; }
		return profileAlert.getDataHolders(); 
	}
	public int getProfileId(){
		return this.profileId;
	}

	public int getProfileVersion(){
		return this.dataHolder.getProfileVersion();
	}

	public Vector getRBLServers(){
		return dataHolder.getRBLServers();
	}

	/**
	 * Returns the number of Received headers. It returns 0 for null text, -2 when none are present
	 * and -1 when parsing fails; none of these exceeds the loop limit in isSpam.
	 */
	private int countReceivedHeaders(String headerText) {
		if (headerText == null) { return 0; }
		try {
			InternetHeaders intHeader = new InternetHeaders(TGlob.strToInputStream(headerText));
			String[] receivedHeaders = intHeader.getHeader("Received");
			if (receivedHeaders == null) { return -2; }
			else { return receivedHeaders.length; }
		}
		catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to parse headers. " + headerText + ". Error: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Name under which the scheduler lists this profile's task.
	 */
	public String getScheduledTaskName() { return "Rules Engine - profile id = " + this.profileId; }
	public int getScoreThreshold(){
		return this.dataHolder.getScoreThreshold();
	}

	public Vector getSenderFilters(){
		return dataHolder.getSenderFilters();
	}
	/**
	 * Needs senderHistory, which exists only for scanning-program profiles with ids other than 0
	 * and 99.
	 */
	public List getSenderHistoryRecords() { return senderHistory.getAllRecords(); }
	public int getSenderHistoryScore() { return this.dataHolder.getSenderHistoryScore(); }
	public SPFFilter getSpfFilter() { return this.dataHolder.getSpfFilter(); }
	public Iterator getStatusListeners(){
		return statusListeners.values().iterator();
	}
	public Vector getSubjectFilters(){
		return this.dataHolder.getSubjectFilters();
	}
	public List getTrustedIPList(){
		return this.dataHolder.getTrustedIPs();
	}
	public int getUserBuddyEnemyScore() {
		return this.dataHolder.getUserBuddyEnemyScore();
	}
	public int getWhiteBlackListScore() {
		return this.dataHolder.getWhiteBlackListScore();
	}

	public Iterator getWhiteListedIP(){
		return  this.dataHolder.getWhiteListedIP().iterator();
	}
	public int getWhiteListedIPCount() {
		return this.dataHolder.getWhiteListedIP().size();
	} 
	static {
		// The class-load time becomes serverRunningSince for every profile.
		RulesProfile.serverRunningSince = System.currentTimeMillis(); // Initialize

		// Create folders for deleted emails, possible spams, and good emails
		File spamDir = null, possibleDir = null, goodDir = null;


		// The folder path comes from the system property when set, otherwise from the default
		// above. getAbsolutePath fixes a relative value against the working directory.
		RulesProfile.spamFolderPath = System.getProperty("deletedEmailsDir", RulesProfile.spamFolderPath);
		spamDir = new File(RulesProfile.spamFolderPath);
		if (!spamDir.exists()){
			// mkdir creates only the last path element and its result is not checked, so the
			// parent directory must already exist.
			spamDir.mkdir();
		}
		RulesProfile.spamFolderPath = spamDir.getAbsolutePath();


		RulesProfile.possibleSpamFolderPath = System.getProperty("possibleEmailsDir", "PossibleSpams");
		possibleDir = new File(RulesProfile.possibleSpamFolderPath);
		if (!possibleDir.exists()){
			possibleDir.mkdir();
		}
		RulesProfile.possibleSpamFolderPath = possibleDir.getAbsolutePath();

		RulesProfile.goodFolderPath = System.getProperty("goodEmailsDir", RulesProfile.goodFolderPath);
		goodDir = new File(RulesProfile.goodFolderPath);
		if (!goodDir.exists()){
			goodDir.mkdir();
		}
		RulesProfile.goodFolderPath = goodDir.getAbsolutePath();
		
		File prDir = null;
		try {
			// Removes the whole processing folder, which clears copies left by a previous run;
			// errors are ignored, and the folder is recreated below.
			DirectoryIO.delete(new File(RulesProfile.PROCESSING_MSG_PATH));
		}
		catch (Exception e) {}
		prDir = new File (RulesProfile.PROCESSING_MSG_PATH );
		if (!prDir.exists()) { prDir.mkdir(); }
		

		LoggingFW.log(Level.INFO_INT, "com.velronia.xeams.rulesengine", "Good folder is: " + RulesProfile.goodFolderPath);
		LoggingFW.log(Level.INFO_INT, "com.velronia.xeams.rulesengine", "Spam folder is: " + RulesProfile.spamFolderPath);
		LoggingFW.log(Level.INFO_INT, "com.velronia.xeams.rulesengine","Possible spam folder is: " + RulesProfile.possibleSpamFolderPath);

	}
	/**
	 * Builds the name PROFILE_SCORE_DATE_LCID, where the profile part is TGlob.intToStr(profileId,
	 * 5). For score 42, date string D and lcid 1007 the name ends in "_42_D_1007". An lcid of 0 or
	 * less is replaced by the next number of the "RulesProfile" sequence.
	 */
	public static String calculateEmailFileName(int profileId, int score, int lcid, String dateStr){
		if (lcid <= 0) { lcid = SequenceGenerator.getInstance().nextNumber("RulesProfile"); }
		return  TGlob.intToStr(profileId, 5) +"_" +score +"_" + dateStr + "_" + lcid;
	}
	/**
	 * Appends one line "points;explanation\r\n" to the buffer. formatReason(buf, 25, "Bulk
	 * message.") adds "25;Bulk message.\r\n". The line is also returned, so a null buffer is
	 * allowed. saveEmailFile writes the final score to the .rsn file in the same format.
	 */
	public static String formatReason(StringBuffer reason, int points, String explanation){
		String retVal = points + ";" + explanation + "\r\n";
		if (reason != null) { reason.append(retVal); }
		
		return retVal;
	}

	public static String getDnsName() {return dnsServer; }

	/**
	 * A type other than SPAM, GOOD or POSSIBLE_SPAM is logged with a new Throwable to capture the
	 * caller's stack, and "" is returned.
	 */
	public static String getFolderName(int emailType){
		if (emailType == RulesProfile.SPAM) { return RulesProfile.spamFolderPath; }
		else if (emailType == RulesProfile.GOOD){ return RulesProfile.goodFolderPath; }
		else if (emailType == RulesProfile.POSSIBLE_SPAM){ return RulesProfile.possibleSpamFolderPath; }
		else{
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.rulesengine", "Invalid email type specified while fetching folder name for a type: " + emailType, new Throwable());
		}
		return "";
	}

	public static String getFolderName(int emailType, String dateStr){
		return getFolderName(emailType, dateStr, false);
	}

	/**
	 * Gives the dated subfolder for a type. createIfMissing uses mkdir, which needs the base
	 * folder that the static initializer creates.
	 */
	public static String getFolderName(int emailType, String dateStr, boolean createIfMissing){
		String fileName = "";
		if (emailType == RulesProfile.SPAM) { fileName = RulesProfile.spamFolderPath +TGlob.FILE_SEP +dateStr; }
		else if (emailType == RulesProfile.GOOD){ fileName = RulesProfile.goodFolderPath + TGlob.FILE_SEP + dateStr; }
		else if (emailType == RulesProfile.POSSIBLE_SPAM){ fileName = RulesProfile.possibleSpamFolderPath + TGlob.FILE_SEP +dateStr ; }
		else{
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.rulesengine", "Invalid email type specified while fetching file name", new Throwable());
			return "";
		}

		if (createIfMissing) {
			File file = new File(fileName);
			if (! file.exists()) { 
				boolean created = file.mkdir();
				if (!created) { LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.rulesengine", "Unable to create a directory " + fileName); }
			}
		}
		return fileName; 
	}

	/**
	 * Returns an integer interpretation of a MessageType
	 */
	public static int getMessageTypeInt(String eventType) {
		// Case-insensitive one-letter codes; a blank, null or unknown letter means all types.
		if (eventType == null || eventType.trim().length() == 0) { return ALL_MESSAGE_TYPES; }
		else if (eventType.equalsIgnoreCase("g")) { return GOOD; }
		else if (eventType.equalsIgnoreCase("p")) { return POSSIBLE_SPAM; }
		else if (eventType.equalsIgnoreCase("s")) { return SPAM; }
		else { return ALL_MESSAGE_TYPES; }
	}
	
	/**
	 * Returns a Message Type string
	 */
	public static String getMessageTypeStr(int msgType) {
		// The inverse of getMessageTypeInt for the three stored types; every other code gives "O",
		// which is what MAILLOG records for RESTORED messages.
		if (msgType == SPAM) { return "S"; }
		else if (msgType == POSSIBLE_SPAM) { return "P"; }
		else if (msgType == GOOD) { return "G"; }
		else { return "O"; }
	}
	public static int getTotalGoodCountForAllProfiles(){
		return RulesProfile.totalGoodCount;
	}

	public static int getTotalPossibleCountForAllProfiles(){
		return RulesProfile.totalPossibleCount;
	}

	public static int getTotalProfiles(){
		return profileCount;
	}
	public static int getTotalSpamCountForAllProfiles(){
		return RulesProfile.totalSpamCount;
	}

	public static void setDnsName(String enteredIP) { RulesProfile.dnsServer = enteredIP; }

	/********************************************************************
	 * Control and Data processing methods
	 *
	 ********************************************************************/


	public boolean handleAliases(byte[] bytes, String recipient, String origFileName, int msgSource){
		// A one-recipient holder with saveMetrics set, because handleAliasRecipients does nothing
		// without it.
		EmailMsgHolder msgHolder = new EmailMsgHolder(bytes);
		ArrayList recipients = new ArrayList(1);
		recipients.add(recipient);
		msgHolder.setRecipients(recipients);
		msgHolder.setSaveMetrics(true);

		try {
			List savedRecipients = new ArrayList(10);
			// The return is true when the recipient was replaced by its aliases and no Self entry
			// kept it, so the caller can skip delivering to it.
			boolean skip = RulesProfile.handleAliasRecipients(msgHolder, savedRecipients, false);
			// Save the aliased version of the recipient
			if (AppConfig.getInstance().getServerType() == AppConfig.ST_HYBRID || AppConfig.getInstance().getServerType() == AppConfig.ST_STAND_ALONE) {
				// Local repositories are written only on hybrid and stand-alone servers, once for
				// each alias address collected.
				for (int i=0; i<savedRecipients.size(); i++) { saveEmailToUser(bytes, (String)savedRecipients.get(i), origFileName, msgSource); }
			}
			return skip;

		}
		catch (Exception e) { 
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
		return false;
	}
	/**
	 * Replaces recipients by their registered aliases. For recipients [a, b], where a maps to [x,
	 * Self] and b maps to [y], copies go to x and y at once, b is removed and a stays. sendList
	 * becomes {x, y}, plus a when addRecipients is set, and the method returns false because a
	 * remains.
	 */
	private static boolean handleAliasRecipients(EmailMsgHolder msgHolder, List sendList, boolean addRecipients) {
		// A message checked without an envelope (the connector's) has no recipients
		if (!msgHolder.isSaveMetrics() || msgHolder.getRecipients() == null) { return false; }

		boolean altered = false;
		HashSet recipients = new HashSet(11);
		// Existing sendList entries are kept by seeding the set with them; the set also removes
		// duplicate addresses.
		recipients.addAll(sendList);	// This list is where recipients would be added to save to the local repository
		List toRemove = new ArrayList();

		for (int i=0; i<msgHolder.getRecipients().size(); i++) {
			String  orgRecipient = (String)msgHolder.getRecipients().get(i);
			List aliases = AliasRegistry.getInstance().getAliases(orgRecipient);
			if (aliases == null || aliases.size() <= 0) { continue; }

			//
			// Look for "Self"
			boolean containsSelf = false;
			// A Self entry means the original address keeps its own copy; it is removed from the
			// alias list before the aliases are delivered.
			for (int j=0; j<aliases.size(); j++) { if (((String)aliases.get(j)).equalsIgnoreCase("Self")) { containsSelf = true; aliases.remove(j); } }
			String aliasLog = "AliasHandler";
			LoggingFW.log(Level.DEBUG_INT, aliasLog, "-------------- " + msgHolder.getLcid() +" -------------");
			LoggingFW.log(Level.DEBUG_INT, aliasLog, "Handing aliases for " + orgRecipient);

			altered = true;		// Recipient list has been altered
			recipients.addAll(aliases);
			// Aliases are delivered here through the staging worker, before the caller does
			// anything with the remaining recipients.
			SmtpStagingWorker.sendToFinalDestination(aliases, msgHolder.getRawEmail(), msgHolder);

			if (!containsSelf) { toRemove.add(orgRecipient); }
		}
		String aliasLog = "AliasHandler";
		if (altered) {
			LoggingFW.log(Level.DEBUG_INT, aliasLog, "Recipients BEFORE modification: " + TGlob.listToCSV(msgHolder.getRecipients())); }
		// Drops the originals that were fully replaced by aliases.
		msgHolder.getRecipients().removeAll(toRemove);	// Remove the recipients that were replaced by their aliases

		boolean finished = false;
		// An empty recipient list tells the caller that nothing is left to deliver.
		if (msgHolder.getRecipients().size() == 0) {
			finished = true;
		}
		
		// The list is rebuilt from the HashSet, so the original order is lost and duplicates are
		// gone.
		sendList.clear();
		sendList.addAll(recipients);
		if (addRecipients) { sendList.addAll(msgHolder.getRecipients()); }
		if (altered) {
			LoggingFW.log(Level.DEBUG_INT, aliasLog, "Recipients AFTER modification: " + TGlob.listToCSV(msgHolder.getRecipients())); 
			LoggingFW.log(Level.DEBUG_INT, aliasLog, "Added recipients for local repository: " + TGlob.listToCSV(sendList));
			LoggingFW.log(Level.DEBUG_INT, aliasLog, "Skip remaining recipients: " + finished);
		}
		return finished;
	}

	public boolean handleMailingList(byte[] bytes, String recipient, String origFileName, int msgSource) {
		// Same setup as handleAliases; saveMetrics must be set or handleMailingListRecipients
		// returns at once.
		EmailMsgHolder msgHolder = new EmailMsgHolder(bytes);
		ArrayList recipients = new ArrayList(1);
		recipients.add(recipient);
		msgHolder.setRecipients(recipients);
		msgHolder.setSaveMetrics(true);

		
		try {
			List savedRecipients = new ArrayList(10);
			// The return is true when at least one recipient was a mailing list that was expanded
			// and delivered.
			boolean altered = RulesProfile.handleMailingListRecipients(msgHolder, savedRecipients);
			if (AppConfig.getInstance().getServerType() == AppConfig.ST_HYBRID || AppConfig.getInstance().getServerType() == AppConfig.ST_STAND_ALONE) {
				for (int i=0; i<savedRecipients.size(); i++) { saveEmailToUser(bytes, (String)savedRecipients.get(i), origFileName, msgSource); }
			}
			return altered;

		}
		catch (Exception e) { 
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
		return false;

	}
	/**
	 * Expands recipients that are mailing lists. For recipients [L, z], where L has members [m1,
	 * m2, m3], the list becomes [m1, z, m2, m3], the headers are rewritten and one delivery goes
	 * to all four. The loop re-reads the size on each pass, so appended members are examined too,
	 * and a member that is itself a list is expanded as well.
	 */
	private static boolean handleMailingListRecipients(EmailMsgHolder msgHolder, List sendList) {
		// A message checked without an envelope (the connector's) has no recipients
		if (!msgHolder.isSaveMetrics() || msgHolder.getRecipients() == null) { return false; }

		boolean altered = false;
		HashSet recipients = new HashSet(11);
		recipients.addAll(sendList);	// This list is where recipients would be added to save to the local repository

		for (int i=0; i<msgHolder.getRecipients().size(); i++) {
			String  orgRecipient = (String)msgHolder.getRecipients().get(i);
			MailingList list = MailingListManager.getInstance().getMailingList(orgRecipient);
			// Lists that are unknown or have no members leave the recipient as it is.
			if (list == null || list.getEmails().size() <= 0) { continue; }
			if (!list.isAcceptAnonymously()) {
				String fromEmail = msgHolder.getSenderEmail();
				// A list that refuses anonymous mail needs the sender among its members. The
				// sender is lowercased for the contains test, so members must be stored in lower
				// case to match.
				if (fromEmail == null || fromEmail.trim().isEmpty() || !list.getEmails().contains(fromEmail.toLowerCase())) { continue; }
			}

			// The list address is replaced in place by the first member and the rest are appended,
			// so the recipient count grows by members minus one.
			msgHolder.getRecipients().set(i, (String)list.getEmails().get(0));
			recipients.add(((String)list.getEmails().get(0)).toLowerCase());
			for (int j=1; j<list.getEmails().size(); j++) {
				msgHolder.getRecipients().add((String)list.getEmails().get(j));
				recipients.add(((String)list.getEmails().get(j)).toLowerCase());
			}
			if (list.isModifyReplyToAddress()) {
				msgHolder.replaceHeader("Reply-To", list.getReplyToAddress(), true);
			}
			// Sender is always set to the list address; Reply-To is replaced only when the list
			// asks for it.
			msgHolder.replaceHeader("Sender", list.getListAddress(), true);
			// Two tracking headers are put in front of the current header, carrying the list id
			// and the list address.
			String mailingListHeader = "X-SM_TRACK_RETURN: XML" + list.getListId() + "\r\nX-SM_MAILING_LIST: "  + list.getListAddress() + "\r\n" + msgHolder.getMessageHeader();
			msgHolder.alterMessageHeader(mailingListHeader);
			altered = true;		// Recipient list has been altered
			if (LoggingFW.isDebugEnabled("MAILING_LIST")) { LoggingFW.log(Level.DEBUG_INT, "MAILING_LIST", "[MessageSent                ] From: " + msgHolder.getSenderEmail() + ", LCID: " + msgHolder.getLcid()); }
		}
		sendList.clear();
		sendList.addAll(recipients);
		// One delivery covers the whole altered recipient list, including recipients that were not
		// lists.
		if (altered) { SmtpStagingWorker.sendToFinalDestination(msgHolder.getRecipients(), msgHolder.getRawEmail(), msgHolder); }
		return altered;
	}
	public boolean hasBayesianGraduated(){
		// Graduation happens when the ham and spam corpus counts together exceed the curve. With a
		// curve of 1000, 600 ham and 401 spam give 1001, so learning stops.
		if (this.bayesianManager.getHamCorpus().getCorpusCount() + this.bayesianManager.getSpamCorpus().getCorpusCount() > this.dataHolder.getBayesianGraduationCurve()) { return true; }
		return false;
	}
	
	/**
	 * Inserts the MAILLOG row before scoring; isSpam updates its score, type, time and file name
	 * afterwards. It returns null during shutdown or on any failure, and isSpam then skips the
	 * update.
	 */
	private ExMAILLOG logEmailToDatabase(EmailMsgHolder msgHolder) {
		
		if (EngineStarter.shutdownInProgress) { return null; }
		Connection conn = null;
		try { conn = ConnectionPool.getInstance().getConnection(); }
		catch (SQLException e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); return null; }
		
		// Insert the record now; its score is updated once processing completes
		ExMAILLOG mailLog = new ExMAILLOG(conn);

		try {
			String headerStr = null;
			
			// The header is parsed only so that a parse failure is logged; the row is built
			// without it.
			try { headerStr = msgHolder.getMessageHeader(); }
			catch (Exception e) { LoggingFW.log(Level.ERROR_INT, this, "Unable to parse headers. Header string = " + headerStr );  }
			mailLog.setDATASIZE(new Integer (msgHolder.getRawEmail().length));
			mailLog.setDATEADDED(new Timestamp(System.currentTimeMillis()));
			mailLog.setLCID(new Integer(msgHolder.getLcid()));
			mailLog.setPROFILEID(new Integer(this.profileId));
			mailLog.setSENDERIP(msgHolder.getSenderIP());
			// Insert calls are serialised by dbLock, and shutdown is checked again inside the lock
			// so no insert starts once shutdown has begun.
			synchronized(dbLock) { 
				if (EngineStarter.shutdownInProgress) { return null; }
				mailLog.insert(); 
			}
		}
		catch  (SQLException e) {
			// On insert failure the row with the same LCID is fetched, so the log shows both the
			// attempted and the stored values.
			String msg = "Unable to insert into MailLog table. Error: " + e.getMessage() + ". \r\n\r\nTrying to Insert:\r\n" + mailLog.getDebugString() ;
			try {
				if (mailLog.fetchByPk(mailLog.getLCID())) {
					msg = msg + "\r\n\r\nExisting record in DB:\r\n" + mailLog.getDebugString();
				}
			} catch (SQLException e1) {
				LoggingFW.log(Level.ERROR_INT, this, e1.getMessage(), e1);
			}
			LoggingFW.log(Level.ERROR_INT, this, msg, e);  
			mailLog = null;
		}
		catch (Exception e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); mailLog = null; }
		finally { ConnectionPool.getInstance().returnConnection(conn); }
		return mailLog;
	}
	
	
	
	public boolean isAutoLearnSender() { return this.dataHolder.isAutoLearnSender(); }

	public boolean isBayesianAutoShrinkEnabled() { return this.dataHolder.isBayesianAutoShrinkEnabled(); }

	public boolean isBypassAuthenticatedUsers(){
		return dataHolder.isBypassAuthenticatedUsers();
	}

	public boolean isBypassSenderFilterIfMatchesReceipient() {
		return dataHolder.isBypassSenderFilterIfMatchesReceipient();
	}

	public boolean isDirty() {
		return dataHolder.isDirty();
	}
	/**
	 * Exact set lookup with no wildcard, unlike the IP lists.
	 */
	public boolean isDomainBlackListed(String domain){
		if (dataHolder.getBlackListedDomains() == null){ return false; }
		return dataHolder.getBlackListedDomains().contains(domain);
	}

	public boolean isDomainWhiteListed(String domain){
		if (dataHolder.getWhiteListedDomains() == null){ return false; }
		return dataHolder.getWhiteListedDomains().contains(domain);
	}

	public boolean isFilteringEnabled() {
		return this.dataHolder.isFilteringEnabled();
	}
	public boolean isFooterEnabledProxy(){ return this.dataHolder.isFooterEnabledProxy(); }

	public boolean isFooterEnabledStaging(){ return this.dataHolder.isFooterEnabledStaging(); }


	public boolean isFooterSkipForLocalDomains(){return this.dataHolder.isFooterSkipForLocalDomains();}

	public boolean isFooterSkipForNonAuthUsers(){ return this.dataHolder.isFooterSkipForNonAuthUsers(); }
	
	// True when more than 40 percent of the characters are digits
	private static boolean isMostlyDigits(String str) {
		// Counts ASCII digits. For "a1b2c3d4e5" the limit is 10*40/100 = 4 and the count is 5, so
		// the result is true. An empty string gives limit 0 and count 0, so the result is false.
		char[] array = str.toCharArray();
		int digitCount = 0;
		for (int  i=0, len = str.length(); i<len; i++) { if (array[i] >= '0' && array[i] <= '9') { digitCount++; } }
		int digitLimit = str.length()*40/100;
		if (digitCount > digitLimit) { return true; } else { return false; }
	}

	/**
	 * Local means the domain taken from the envelope sender is one that StagingServerConfig
	 * reports as local.
	 */
	private static boolean isLocalSender(EmailMsgHolder msgHolder) {
		
		String domainName = TGlob.extractDomainFromEmail(msgHolder.getSenderEmail());
		return StagingServerConfig.getInstance().isLocalDomain(domainName);
	}

	/**
	 * The checks below reject messages before any scoring. Each sets the deletion threshold as the
	 * score and SPAM as the type and returns true. Otherwise the result of scoreEmail is returned,
	 * possibly raised to true by alias or mailing-list handling.
	 */
	public boolean isSpam(EmailMsgHolder msgHolder, EmailCheckResult result) {
		
		//
		// First, check the message header for the too big marker and the overall size
		String header = msgHolder.getMessageHeader();
		// Either an upstream marker header or a raw size above the global maximum triggers a 552
		// refusal text in the SMTP error buffer.
		if (header.indexOf("X-TOOBIGTOHANDLE: true") >= 0 || msgHolder.getRawEmail().length > AppConfig.getInstance().getMaxEmailSize()) { 
			LoggingFW.log(Level.INFO_INT, this, "An email with a large attachment rejected. Sender: " + msgHolder.getSenderEmail() + ", Recipients: " + msgHolder.getRecipientsAsStrings());
			result.setFinalScore(dataHolder.getDeletionThreshold());
			result.setMsgType(RulesProfile.SPAM);	// Just reject it
			result.getSmtpErrorMsg().append("552 The size of your e-mail message exceeds the maximum acceptable threshold. " + AppConfig.getInstance().getSynaManPlug());
			result.setTsAfterParse(System.currentTimeMillis());
			long messageSize = msgHolder.getRawEmail().length;
			// When an X-ORG_MESSAGE_SIZE header exists, its number replaces the raw length in the
			// log; a value that cannot be parsed keeps the raw length.
			if (header.indexOf("X-ORG_MESSAGE_SIZE: ") >= 0) {
				try { messageSize = Long.parseLong(PatternUtil.extractGroup(header, "X-ORG_MESSAGE_SIZE: (([\\d]*))", 1, 2)); } catch (NumberFormatException nfe) {}
			}
			LoggingFW.log(Level.ERROR_INT, "LargeEmail", "Someone tried sending a large email and was denied. Message size = " + TGlob.formatFileSize(messageSize) + ". Details: Sender: " + msgHolder.getSenderEmail() + ", Recipient: " + msgHolder.getRecipientsAsStrings());
			return true;
		}
		// forwardCopies puts this header on the copies it queues; any message carrying it is
		// classed as junk without scoring.
		if (header.indexOf("X-SMSentToDevNull: ") >= 0) {
			LoggingFW.log(Level.INFO_INT, this, "X-SMSentToDevNull header found. Sending to devnull. Sender: " + msgHolder.getSenderEmail() + ", Recipients: " + msgHolder.getRecipientsAsStrings());
			result.setFinalScore(dataHolder.getDeletionThreshold());
			result.setMsgType(RulesProfile.SPAM);	// Just reject it
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}

		int receivedHeaderCount = countReceivedHeaders(header);
		// The limit comes from the max.received.header.allowed property, default 25. The negative
		// codes from countReceivedHeaders never exceed it.
		if (receivedHeaderCount > Integer.parseInt(System.getProperty("max.received.header.allowed", "25"))) {
			LoggingFW.log(Level.INFO_INT, this, "An email encountered with more than 30 received headers. Possible loop. " + header);
			result.setFinalScore(dataHolder.getDeletionThreshold());
			result.setMsgType(RulesProfile.SPAM);	// Just reject it
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}


		try { 
			// Renames the worker thread to the LCID so that log lines from this scoring carry it;
			// the name is not restored afterwards.
			Thread.currentThread().setName("LCID_" + msgHolder.getLcid());
		} catch (SecurityException e) {}
		
		ExMAILLOG mailLog = null;
		String fileName = null;
		// Simulations get no MAILLOG row, no processing copy and no recipient tracking, and
		// fileName stays null.
		if (msgHolder.getMessageSource() != MessageSource.MS_SIMULATION) {
			mailLog = logEmailToDatabase(msgHolder);
			// An empty name means no processing copy was made; the cleanup below only deletes a
			// non-empty name.
			if (!AppConfig.getInstance().isSaveProcessingEmails()) { fileName = ""; }
			else { 
				File dir = new File(RulesProfile.PROCESSING_MSG_PATH);
				if (!dir.exists()) { dir.mkdir(); }
				fileName = RulesProfile.PROCESSING_MSG_PATH + msgHolder.getLcid() + "_" +System.currentTimeMillis()  +".eml"; 
				TGlob.saveBytesToFile(fileName, msgHolder.getRawEmail());
			}
			
			RecipientTracker.getInstance().trackRecipients(msgHolder.getRecipients(), msgHolder.getRawEmail());

		}


		// Wrapper in a try and catch block
		long start = System.currentTimeMillis();
		boolean retVal = true;
		try {
			// If scoring throws, retVal stays true and the result keeps whatever was set before
			// the exception. The message is kept as Exception-LCID.eml in the processing folder,
			// and the cleanup below does not remove that file.
			retVal = scoreEmail(msgHolder, result);
		}
		catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			TGlob.saveBytesToFile(PROCESSING_MSG_PATH + "Exception-" + msgHolder.getLcid() + ".eml" , msgHolder.getRawEmail());
		}
		long time = System.currentTimeMillis() - start;
		
		// During shutdown the MAILLOG update and all post-processing are skipped.
		if (EngineStarter.shutdownInProgress) { return false; }
		// The labelled block lets a failed connection skip the update with break while the rest of
		// the method still runs.
		updateLog:
		if (mailLog != null) {
			Connection conn = null;
			try { conn = ConnectionPool.getInstance().getConnection(); }
			catch (SQLException e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); break updateLog; }

			ExMAILLOG updatedMailLog = new ExMAILLOG(conn);
			try {
				int processingtime = (int)time;

				String msgType = getMessageTypeStr(result.getMsgType());
				// The row is fetched again by LCID with a new object on a new pool connection,
				// because the insert's connection was already returned.
				if (updatedMailLog.fetchByPk(new Integer(msgHolder.getLcid()))){
					updatedMailLog.setPROCESSINGTIME(new Integer(processingtime));
					updatedMailLog.setSCORE(new Integer(result.getFinalScore()));
					updatedMailLog.setMSGTYPE(msgType);
					// The local file name is the one saveEmailFile appended; it is empty when the
					// message was not saved.
					updatedMailLog.setLOCALFILENAME(result.getLocalFileName().toString());
					synchronized(this.dbLock) { updatedMailLog.post(); }
				}
			}
			
			catch (SQLException e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); }
			catch (Exception e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); }
			finally { ConnectionPool.getInstance().returnConnection(conn); }
		}
		//
		// Post processing
		if (msgHolder.getMessageSource() != MessageSource.MS_SIMULATION && msgHolder.isSaveMetrics()){

			// Check if the email is a deleted, good, possible spam, or a restored one
			if (result.getMsgType() == RulesProfile.GOOD || result.getMsgType() == RulesProfile.SPAM || result.getMsgType() == RulesProfile.POSSIBLE_SPAM || result.getMsgType() == RulesProfile.RESTORED ){
				// RESTORED messages are indexed and stored as GOOD.
				int adjustedType = result.getMsgType();
				if (adjustedType == RulesProfile.RESTORED) { adjustedType = RulesProfile.GOOD; }	// A restored message is indexed as a good message
				// Retention is looked up with the unadjusted type, so RESTORED gets -1 and is
				// indexed; only a retention of 0 skips indexing.
				if (RulesProfile.getRetentionDays(result.getMsgType()) != 0) {
					SearchQueue.getInstance().addEmail(TGlob.calculateDateString(), result.getLocalFileName().toString(), this.profileId, adjustedType, msgHolder.getSenderIP(), msgHolder.getRecipientsAsStrings());
				}


				List recipients = new ArrayList(20);
				// Aliases and mailing lists are handled only for GOOD messages; either one can
				// raise retVal to true.
				if (result.getMsgType() == RulesProfile.GOOD) {
					boolean altered = RulesProfile.handleAliasRecipients(msgHolder, recipients, true);
					if (altered) { retVal = true; }
					altered = RulesProfile.handleMailingListRecipients(msgHolder, recipients);
					if (altered) { retVal = true; }
				}
				
				//
				// Store to the user repository as well
				if (EngineStarter.shutdownInProgress) { return false; }
				// Hybrid and stand-alone servers copy saved messages into local user folders.
				// Addresses produced by alias or list handling are used when there are any;
				// otherwise every envelope recipient is used.
				if ((AppConfig.getInstance().getServerType() == AppConfig.ST_HYBRID || AppConfig.getInstance().getServerType() == AppConfig.ST_STAND_ALONE) && result.getLocalFileName().length() > 0 && RulesProfile.getRetentionDays(result.getMsgType()) != 0) {
					if (recipients.size() != 0) {
						for (int i=0; i<recipients.size(); i++) { saveEmailToUser(msgHolder.getRawEmail(), (String)recipients.get(i), result.getLocalFileName().toString(), adjustedType);  }
					}
					else {
						saveToUserRepository(msgHolder, result.getLocalFileName().toString(),adjustedType);
					}
				}
				

			}
			// Processing is complete; remove the temporary copy of the message
			if (fileName != null && fileName.length() > 0) {
				File fileToDelete = new File(fileName);
				fileToDelete.delete();
			}


			//
			// Append links to mark the message as junk or good
			if (!RulesProfile.isLocalSender(msgHolder) && dataHolder.isUseFooterToMarkMessage() && result.getModifiedBody() == null) {
				FormattedEmail email = new FormattedEmail(msgHolder.getRawEmail());
				boolean isHtml = email.isBodyInHtml();

				//
				// Add link to click for Junk and click for Good
				String footerMessage = dataHolder.getFooterMessageForMarkMessages();
				StringBuffer markJunkStr = new StringBuffer(), markGoodStr = new StringBuffer(), allLinks = new StringBuffer();
				String webRoot = "";
				
				// A secure port above 1 selects https and that port; otherwise http and the plain
				// web port are used.
				if (AppConfig.getInstance().getSecureWebServerPort() > 1) { webRoot = "https://"; }
				else { webRoot = "http://"; }
				
				webRoot = webRoot + dataHolder.getFooterHostForMarkMessages()  +":";
				if (AppConfig.getInstance().getSecureWebServerPort() > 1) { webRoot = webRoot + AppConfig.getInstance().getSecureWebServerPort(); }
				else { webRoot = webRoot + AppConfig.getInstance().getWebServerPort(); }

				// The link carries the stored file name, profile id and message type; "s" or "g"
				// is appended to the ma parameter to pick the action.
				String actualLink = webRoot + "/FrontController?operation=mbeu&f=" + result.getLocalFileName() + "&chkBayesian=1&pr=" + this.profileId + "&mt=" + result.getMsgType() + "&ma=";
				if (isHtml) {
					markJunkStr.append("<a href='" + actualLink + "s'>here to mark email as junk</a>.");
					markGoodStr.append("<a href='" + actualLink + "g'>here to mark email as good</a>.");
				}
				else {
					markJunkStr.append("here " + actualLink + "s to mark email as junk.");
					markGoodStr.append("here "+ actualLink + "g to mark email as good.");
				}
				// GOOD messages get the junk link, SPAM messages get the good link, and every
				// other type gets both.
				if (result.getMsgType() == RulesProfile.GOOD){
					allLinks.append("Click " + markJunkStr.toString());
				}
				else if (result.getMsgType() == RulesProfile.SPAM){
					allLinks.append("Click " + markGoodStr.toString());
				}
				else{
					allLinks.append("Click " + markJunkStr.toString() + " \r\n OR\r\n" + markGoodStr.toString());
				}

				Hashtable htTable = new Hashtable(3);
				htTable.put("ACTUAL_LINK", allLinks.toString());

				// The link text replaces the ACTUAL_LINK token of the configured footer template
				// through TGlob.replaceToken.
				footerMessage = TGlob.replaceToken(footerMessage, htTable);

				byte[] remBytes = email.getRawMessageWithDisclaimer(footerMessage); 
				if (remBytes != null && remBytes.length > 1 ) {
					result.setModifiedBody(remBytes);
				}
			}

			// The ad is appended only when nothing else changed the body and the message did not
			// already contain the ad text.
			if (AppConfig.getInstance().isXeamsAdEnabled() && result.getModifiedBody() == null && !result.isXeamsAdExists()) {
				FormattedEmail email = new FormattedEmail(msgHolder.getRawEmail());
				byte[] remBytes = email.getRawMessageWithDisclaimer(RulesProfile.getXeamsAdText(true));
				if (remBytes != null && remBytes.length > 1) { result.setModifiedBody(remBytes); }
			}
		}
		
		return retVal;
	}
	
	/**
	 * Computes the score and type into result. Early rejections return true, passes without
	 * scoring (bypass size action, expired license, challenge response, subscription result
	 * 2000002, bypass header) return false, and a full scoring returns what the MailAction
	 * decides.
	 */
	private boolean scoreEmail(EmailMsgHolder msgHolder, EmailCheckResult result){

		ReportCollector collector = null;
		
		// Report collection happens only in the main program; every collector call below checks
		// for null.
		if (AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS){
			collector = ReportCollectorManager.getInstance().getCollector(this.profileId);
		}

		
		
		if (EngineStarter.shutdownInProgress) { return false; }
		
		
		// Global size limit, using a 554 refusal text.
		if (msgHolder.getRawEmail().length > AppConfig.getInstance().getMaxEmailSize()){
			result.setFinalScore(dataHolder.getDeletionThreshold());
			result.setMsgType(RulesProfile.SPAM);	// Just reject it
			result.getSmtpErrorMsg().append("554 The size of your e-mail message exceeds the maximum acceptable threshold.");
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}

		// Profile size limit. REJECT refuses like the global limit. BYPASS saves the message
		// unscored as GOOD with score 0 and returns false. DO_NOTHING continues with scoring.
		if (msgHolder.getRawEmail().length > this.dataHolder.getMaxEmailSize()) {
			if (this.dataHolder.getMaxEmailSizeAction() == MESA_REJECT) {
				result.setFinalScore(dataHolder.getDeletionThreshold());
				result.setMsgType(RulesProfile.SPAM);	// Just reject it
				result.getSmtpErrorMsg().append("554 The size of your e-mail message exceeds the maximum acceptable threshold specified by our company policies.");
				result.setTsAfterParse(System.currentTimeMillis());
				return true;
			}
			else if (this.dataHolder.getMaxEmailSizeAction() == MESA_BYPASS_RULES) {
				result.setFinalScore(0);
				result.setMsgType(RulesProfile.GOOD);	// Let it through without parsing
				result.getReason().append("Message is larger than max parsing size and action is set to bypass. " + SMFrontResourceHandler.getProductName() + " did NOT parse this message for junk." );
				result.setTsAfterParse(System.currentTimeMillis());
				LoggingFW.log(Level.INFO_INT, this, "A message sent from " + msgHolder.getSenderEmail() + "(" + msgHolder.getSenderIP() + ") exceeds the parsing message threshold (" + msgHolder.getRawEmail().length + " bytes). " + SMFrontResourceHandler.getProductName() + " will allow it without checking it");
				saveEmailFile(msgHolder.getRawEmail(), result.getReason().toString(), 0, result.getLocalFileName(), msgHolder.getLcid(), RulesProfile.GOOD);
				return false;
			}
		}


		// In honeypot mode an X-SMOrgIP header supplies the sender IP. The text after its first
		// space is used when it is a valid IP, so every later IP check uses that address.
		if (AppConfig.getInstance().isHoneyPot()) {
			String head = msgHolder.getMessageHeader();
			String orgMessageHeader= PatternUtil.findMatch(head, "X-SMOrgIP: .*");
			if (orgMessageHeader != null && orgMessageHeader.length() > 0) {
				String orgIP = orgMessageHeader.substring(orgMessageHeader.indexOf(" ")+1);
				if (TGlob.isValidIP(orgIP)) { 
					msgHolder.setSenderIP(orgIP);
				}
			}
		}

		
		
		// These are kept apart because the LDAP score decides whether recipients are reported, and
		// the Bayesian score is added late and only under a condition.
		int score = 0, bayesianScore = 0, ldapScore = 0;
		StringBuffer bayesianScoreReason = new StringBuffer(512); 

		List customFilterHits = new ArrayList(64);


		result.setTsBeforeParse(System.currentTimeMillis());

		// Always decode base64
		result.getPerfTime()[EmailCheckResult.PI_PRE_FORMATTED_OBJ_CREATE] = System.currentTimeMillis();
		LoggingFW.perf(1, this, "Message Formatting");
		File licFile = null;
		// Parses the raw message together with its envelope data; the later checks read headers,
		// body and relay IPs from this object.
		FormattedEmail email = new FormattedEmail(msgHolder.getRawEmail(), msgHolder.getHelloCommand(), msgHolder.getSenderIP(), msgHolder.getSenderEmail(), msgHolder.getRecipients(), true);
		LoggingFW.perf(0, this, "Message Formatting");
		result.getPerfTime()[EmailCheckResult.PI_POST_FORMATTED_OBJ_CREATE] = System.currentTimeMillis();
		if (EngineStarter.shutdownInProgress) { return false; }

		// The web program skips the license check. Without a license file timeLeft stays 60, and
		// the check passes.
		if (AppConfig.CURRENT_PROG != AppConfig.PROG_WEB_XEAMS) {
				//
				// Check for the license expiration
				licFile = new File(Registrar.getLicFile());
				int timeLeft = 60;
				if (licFile.exists()) {
					IjazatNama unlocker = new IjazatNama();
					timeLeft = unlocker.readFile();
					// A value of 0 or below becomes -10000, so a result of exactly 0 also fails
					// the timeLeft < 0 test below.
					if (timeLeft <= 0) { timeLeft = -10000; }
				}
	
				// On expiry the message is saved and passed as GOOD with the reason "License
				// expired". When isDheeth holds, a notice built by TGlob.unGarber is appended as a
				// disclaimer.
				if (timeLeft < 0) {
					LoggingFW.log(Level.WARN_INT, this,  TGlob.unGarber("kh`ld rhgs jbdgb snm kkhv dmhfmd rdktQ .cmtne mnhs`lqnemh drmdbhk nM"));
					StringBuffer sb = new StringBuffer(1024);
					if (AppConfig.getInstance().isDheeth()) {
						sb.append(TGlob.padString("", 80, '-'));
						sb.append("\n\rlnb.rjqnvsdm`sh.vvv//9ossg shrhu mnhs`lqnemh dqnl qnE");
						sb.append("\n\r.drmdbhk cds`cot m` qne lnb.rjqnvsdm`sh?rdk`r s` smdlsq`odc rdk`r");
						sb.append("\n\r'rjqnvsdM @SH sb`smnb dr`dkO .rdrtqhu cm` l`or srmh`f` cdqdskhe SNM r`v");
						sb.append("\n\r kh`ld rhgs sktrdq ` r` cm` cdqhowd r`g kk`grq`L l`oR qne drmdbhk qtnX");
						sb.append("\n\r" + TGlob.padString("", 80, '-')); 
						sb.append("\n\r" + "\n\r");
						byte[] remBytes = email.getRawMessageWithDisclaimer(TGlob.unGarber(sb.toString()));
						if (remBytes != null && remBytes.length > 1 ) { result.setModifiedBody(remBytes); }
					}
					result.setMsgType(GOOD);
					result.getReason().append("License expired");
					saveEmailFile(msgHolder.getRawEmail(), result.getReason().toString(), 0, result.getLocalFileName(), msgHolder.getLcid(), RulesProfile.GOOD);
					return false;
	
				}
		}

		/**
		 * We need to log NDR Details, if the log flag is enabled
		 */
		try { logNdrDetails (email); }
		catch (Exception e) { LoggingFW.log(Level.ERROR_INT, this, "Unable to log an NDR Log. " + e.getMessage() , e );}
		/**
		 * Check if this is a challenge - response
		 */
		boolean isResponse = processChallengeResponse(email, result, this);
		// A challenge response ends scoring; the result keeps type CHALLENGE_RESPONSE, with no
		// score and no saved file.
		if (isResponse) { return false; }

		/**
		 * Subscribe or unsubscribe to the mailing list
		 */
		
		if (EngineStarter.shutdownInProgress) { return false; }
		int dueToSubscription = handleMailingSubscriptions(msgHolder, email);
		// A handled subscription request is discarded with its code as the score and returns true.
		if (dueToSubscription == 1000001) { 
			result.setMsgType(DISCARD);
			result.setFinalScore(dueToSubscription);
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}
		if (dueToSubscription == 2000002) { 
			result.setMsgType(GOOD);
			result.setFinalScore(0);
			result.setTsAfterParse(System.currentTimeMillis());
			return false;
		}
		

		// Only reached when the code is neither value above, so scoring starts from that return
		// value.
		score = dueToSubscription;
		String bypassHeader = email.getFirstHeader("X-BYPSHEADER");

			//
			// Check if the email can bypass our checking
			if (bypassHeader != null) {
				try {
					int xHeader = Integer.parseInt(bypassHeader);
					// A numeric bypass header divisible by JavaMailWrapper.bypassModulus marks the
					// message RESTORED, saves it as good and ends scoring; non-numeric values are
					// ignored.
					if (xHeader % JavaMailWrapper.bypassModulus == 0) {
						result.setMsgType(RESTORED);
						result.setTsAfterParse(System.currentTimeMillis());
						result.getReason().append("Message received from another Xeams server.");
						saveEmailFile(msgHolder.getRawEmail(), result.getReason().toString(), 0, result.getLocalFileName(), msgHolder.getLcid(), RulesProfile.GOOD);
						return false;
					}
				}
				catch (NumberFormatException e) {}
			}


			result.getPerfTime()[EmailCheckResult.PI_PRE_EVENTSINK_ENTER] = System.currentTimeMillis();
			if (this.eventSink != null) { 
				// The event sink's entry hook adds its points before the built-in checks run.
				score += this.eventSink.handleEntry(email, this, msgHolder.getLcid());
			}
			result.getPerfTime()[EmailCheckResult.PI_POST_EVENTSINK_ENTER] = System.currentTimeMillis();
			if (EngineStarter.shutdownInProgress) { return false; }
			
			//
			// See if the email has the XeamsAD in it. If yes, set this boolean as true and don't add our message again
			boolean foundXeamsAdInMessage = email.getMainBody().indexOf(getXeamsAdText(false)) > 0;
			result.setXeamsAdExists(foundXeamsAdInMessage);

			//
			// Collect the message fingerprint
			MessageFingerprint fp = null;
			int scoreFromFp = 0;
			// Fingerprints are taken only when filtering is enabled and the sender is not local.
			// Bulk points are added when the occurrence count exceeds the bulk count and the
			// average score exceeds the bulk score threshold; with 10 and 50, a fingerprint seen
			// 11 times averaging 60 qualifies.
			if (dataHolder.isFilteringEnabled() && !RulesProfile.isLocalSender(msgHolder)) {
				fp = new MessageFingerprint();
				fp.analyze(email);
				try {
					ExFINGERPRINT fingerP = fp.getFingerprint();
					if (fingerP.getOccurCountInt() > this.dataHolder.getBulkCount() && fingerP.getAvgScoreInt() > this.dataHolder.getBulkScoreThreashold()) {
						scoreFromFp = this.dataHolder.getBulkScore();
						RulesProfile.formatReason(result.getReason(), scoreFromFp, "Bulk message.");
						score += scoreFromFp;
					}
				} catch (VelroniaException e) { LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e); }

			}
			
			int alertScore = 0;
			if (dataHolder.isFilteringEnabled() && this.profileAlert != null) {
				// Profile alerts may add points and may write to result themselves.
				alertScore = this.profileAlert.processAlerts(email, result);
				score += alertScore; 
			}


			//
			// If enabled in rules
			// If enabled by license configuration
			boolean ldapEnabled = System.getProperty("ldap.scoring.enabled", "false").equals("true");
			if (ldapEnabled && dataHolder.isFilteringEnabled() && AppConfig.getInstance().isLdapLookupRequired() && AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS) {
				result.getPerfTime()[EmailCheckResult.PI_PRE_LDAP] = System.currentTimeMillis();
				// 
				// First authentication, then relay, then ldap
				if (!msgHolder.isUserAuthenticated() && !msgHolder.isRelay() && !validateRecipientsInLdap(msgHolder.getRecipients(), result.getReason())) {
					ldapScore = AppConfig.getInstance().getLdapScore();
					score += ldapScore;
				}
				result.getPerfTime()[EmailCheckResult.PI_POST_LDAP] = System.currentTimeMillis();
			}

			if (EngineStarter.shutdownInProgress) { return false; }

			int ipListScore = 0;
			if (dataHolder.isFilteringEnabled()) {
				// Kept in ipListScore as well, because any IP-list or country hit turns off the
				// Bayesian stage below.
				ipListScore = checkSenderIpLists(email, result.getReason(),  msgHolder.getSenderIP(), msgHolder.isSaveMetrics(), collector);
				score += ipListScore;

			}
			if (dataHolder.isFilteringEnabled()) {
				int countryScore = this.checkCountryFilters(email, result.getReason(), msgHolder.getSenderIP());
				score += countryScore;
				ipListScore += countryScore;
			}

			// Authenticated senders lose 1000 points. With a bypass threshold of -100, a score of
			// 0 becomes -1000, so every stage gated on reaching that threshold is skipped.
			if (dataHolder.isFilteringEnabled() && isBypassAuthenticatedUsers() && msgHolder.isUserAuthenticated() && msgHolder.isSaveMetrics()) {
				// This was an authenticated email. Let it pass and deduct some score
                score = score - 1000;
                RulesProfile.formatReason(result.getReason(), -1000, "Sender has been authenticated by SMTP server.");
                AuthenticatedUserTracker.getInstance().addAnEmail(msgHolder.getAuthenticatedUserName());                
            }

			if (EngineStarter.shutdownInProgress) { return false; }

			
			
			
			result.getPerfTime()[EmailCheckResult.PI_PRE_USERRULES] = System.currentTimeMillis();
			if (dataHolder.isFilteringEnabled()) { score+= this.checkUserBuddyEnemyLists(email, result.getReason(), msgHolder); }
			result.getPerfTime()[EmailCheckResult.PI_POST_USERRULES] = System.currentTimeMillis();
			result.getPerfTime()[EmailCheckResult.PI_PRE_CUSTOM] = System.currentTimeMillis();

			// Custom filters run only while the score is at or above the bypass threshold.
			if (dataHolder.isFilteringEnabled() &&  score >= this.dataHolder.getBypassThreashold()) {
				LoggingFW.perf(1, this, "Total Custom Validation");
				score += runCustomFilters(msgHolder, email, result.getReason(), customFilterHits, collector, msgHolder.getMessageSource());
				LoggingFW.perf(0, this, "Total Custom Validation");
			}
			// ***********************************************************************
			// This is content validation in the rules
			// ***********************************************************************
			result.getPerfTime()[EmailCheckResult.PI_POST_CUSTOM] = System.currentTimeMillis();
			if (dataHolder.isFilteringEnabled() &&  this.dataHolder.getContentWeight() > 0 && score >= this.dataHolder.getBypassThreashold()) {
				LoggingFW.perf(1, this, "Content Validation");
				// The content score is scaled by the content weight as a percentage. A content
				// score of 50 at weight 80 adds 40; integer division truncates, so 50 at weight 33
				// adds 16.
				score += (this.validateContent(email, result.getReason(), result, msgHolder.isSaveMetrics(), collector) * this.dataHolder.getContentWeight())/100;
				LoggingFW.perf(0, this, "Content Validation");
			}
			// ***********************************************************************
			// Baysian 
			// ***********************************************************************
			result.getPerfTime()[EmailCheckResult.PI_PRE_BAYESIAN] = System.currentTimeMillis();
			// Skip the bayesian analysis when the sender's IP matched a white/black list or a country filter
			if (dataHolder.isFilteringEnabled() && score >= this.dataHolder.getBypassThreashold() && ipListScore == 0) { bayesianScore = validateBayesian(email, bayesianScoreReason, result, msgHolder.isSaveMetrics()); }
			result.getPerfTime()[EmailCheckResult.PI_POST_BAYESIAN] = System.currentTimeMillis();

			// ***********************************************************************
			// SPF check
			// ***********************************************************************
			result.getPerfTime()[EmailCheckResult.PI_PRE_SPF] = System.currentTimeMillis();
			// SPF runs in the main program only. When the sender IP is empty and relay IPs exist,
			// the first cleaned relay IP is checked instead.
			if (dataHolder.isFilteringEnabled() && this.dataHolder.getSpfFilter()!= null && this.dataHolder.getSpfFilter().isEnabled() && score >= this.dataHolder.getBypassThreashold() && AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS) {
				String spfIP = msgHolder.getSenderIP();
				if (spfIP == null || (spfIP.length() == 0 && email.relayServerIPCleaned().size()>0)) {
					spfIP = ((String)email.relayServerIPCleaned().get(0)).toString();
				}
				SPFResult resultSpf =  this.dataHolder.getSpfFilter().performSPFCheck(msgHolder.getSenderEmail(), spfIP, result, email);
				if (resultSpf != null) { score += resultSpf.getScore(); }
			}
			result.getPerfTime()[EmailCheckResult.PI_POST_SPF] = System.currentTimeMillis();
				
			if (EngineStarter.shutdownInProgress) { return false; }
			
			// ***********************************************************************
			// Domain validation and IP validation
			// ***********************************************************************
			if (dataHolder.isFilteringEnabled() &&  this.dataHolder.getDomainValidationWeight() > 0 && score < this.dataHolder.getScoreThreshold() && score >= 0){
				LoggingFW.perf(1, this, "Domain Validation");
				result.getPerfTime()[EmailCheckResult.PI_PRE_MX_RECORD] = System.currentTimeMillis();
				int domainScore = this.validateDomain(email, result.getReason());
				result.getPerfTime()[EmailCheckResult.PI_POST_MX_RECORD] = System.currentTimeMillis();
				if (domainScore > 0 && msgHolder.isSaveMetrics() && collector != null) {collector.addFilterCount("No MX Record Found", ReportCollector.FT_MXRECORDFILTER);}
				
				score += domainScore;
				LoggingFW.perf(0, this, "Domain Validation");
			}

			int rblScore = 0;
			// RBL checks run while the score is below three times the threshold (below 150 for a
			// threshold of 50) and at or above the bypass threshold. The result is scaled by the
			// IP weight as a percentage.
			if (dataHolder.isFilteringEnabled() &&  this.dataHolder.getIpWeight() > 0 && score < this.dataHolder.getScoreThreshold()*3 && score >= this.dataHolder.getBypassThreashold()){
				LoggingFW.perf(1, this, "IP Validation");
				result.getPerfTime()[EmailCheckResult.PI_PRE_RBL] = System.currentTimeMillis();
				rblScore = checkRblServers( email, result.getReason(), msgHolder.getSenderIP(), msgHolder.isSaveMetrics(), collector);
				result.getPerfTime()[EmailCheckResult.PI_POST_RBL] = System.currentTimeMillis();

				LoggingFW.perf(0, this, "IP Validation");

				score += (rblScore * this.dataHolder.getIpWeight())/100;
			}
			// The honeypot is checked whenever filtering is on, whatever the score.
			if (dataHolder.isFilteringEnabled()) {
				// ************************************************************************
				// Check for honey pot
				int honeyScore = checkHoneyPot(msgHolder, result.getReason()); 
				score += honeyScore;
			}

			// The Bayesian score counts when there was no RBL hit or when it is positive. With RBL
			// 30 and Bayesian -20, the -20 and its reason are dropped.
			if (rblScore == 0 || bayesianScore > 0) {
				result.getReason().append(bayesianScoreReason.toString());
				score += bayesianScore;
			}
			
			
			if (EngineStarter.shutdownInProgress) { return false; }
			result.getPerfTime()[EmailCheckResult.PI_PRE_EVENTSINK_EXIT] = System.currentTimeMillis();
			if (this.eventSink != null) { 
				// The exit hook returns the score to use, replacing the total instead of adding to
				// it.
				score = this.eventSink.handleExit(email, score, this, msgHolder.getLcid());
			}
			result.getPerfTime()[EmailCheckResult.PI_POST_EVENTSINK_EXIT] = System.currentTimeMillis();
			
			// ***********************************************************************
			// Wrap up here
			// ***********************************************************************
			result.getPerfTime()[EmailCheckResult.PI_PRE_THREADLOCK] = System.currentTimeMillis();
			int type = 0;


			// Score at or above the threshold gives SPAM, at or above the possible threshold gives
			// POSSIBLE_SPAM, and anything else gives GOOD. With 50 and 30: 50 is junk, 35 is
			// possible junk and 29 is good.
			synchronized(this.scoringLock) {
				if (score >= this.dataHolder.getScoreThreshold()) {
					type = RulesProfile.SPAM;
					RulesProfile.totalSpamCount ++;
					this.totalSpamCountForProfile ++;
					if (msgHolder.isSaveMetrics() && collector != null) {  
						collector.incSpamCount(); 
						if (msgHolder.getSenderIP().length() > 0) { collector.addSpammersIP(msgHolder.getSenderIP()); }
					}

				}
				else if (score >= this.dataHolder.getPossibleSpamThreshold() ){
					type = RulesProfile.POSSIBLE_SPAM;
					if (msgHolder.isSaveMetrics() && collector != null) {  collector.incPossibleSpamCount(); }
					RulesProfile.totalPossibleCount ++;
					this.totalPossibleCountForProfile ++;
				}
				else{
					RulesProfile.totalGoodCount ++;
					this.totalGoodCountForProfile ++;
					if (msgHolder.isSaveMetrics() && collector != null) { collector.incGoodCount(); }
					type = RulesProfile.GOOD;
				}
			}
			result.getPerfTime()[EmailCheckResult.PI_POST_THREADLOCK] = System.currentTimeMillis();
			
			// Send on status/monitor report

			result.getPerfTime()[EmailCheckResult.PI_PRE_FINALPREP] = System.currentTimeMillis();

			msgHolder.setFinalScore(score);
			String emailSubject = null;
			// Live updates show the subject, followed by the profile id and recipients when
			// configured and when envelope recipients exist.
			if (!AppConfig.getInstance().isIncludeRecipientInLiveUpdate()  || msgHolder.getRecipients() == null) { emailSubject = email.getSubject(); }
			else {
				List recs = msgHolder.getRecipients();
				if (recs.size() == 1) {
					emailSubject = email.getSubject() +TGlob.LINE_SEP + "Profile ID: " +this.profileId + ", Recipient: " +(String)recs.get(0);
				}
				else  {
					StringBuffer recipientsList = new StringBuffer();
					for (int i=0; i<recs.size(); i++) { recipientsList.append((String)recs.get(i) + ", "); }
					emailSubject = email.getSubject() +TGlob.LINE_SEP + "Profile ID: " +this.profileId + ", Recipients: " + recipientsList.toString();
				}
			}
			if (EngineStarter.shutdownInProgress) { return false; }
			result.getPerfTime()[EmailCheckResult.PI_PRE_MONITOR_CREATION] = System.currentTimeMillis();
			EngineMonitor monitor = new EngineMonitor(emailSubject, result.getReason().toString(), type, score, RulesProfile.totalGoodCount, RulesProfile.totalSpamCount, RulesProfile.totalPossibleCount, this.profileId, RulesProfile.serverRunningSince);
			result.getPerfTime()[EmailCheckResult.PI_POST_MONITOR_CREATION] = System.currentTimeMillis();
			result.getPerfTime()[EmailCheckResult.PI_PRE_MONITOR_LOG] = System.currentTimeMillis();
			// Listeners and the email log file receive the outcome only for messages that save
			// metrics.
			if (msgHolder.isSaveMetrics()) {
				this.notifyStatusListeners(monitor);

				// Log to a file on the hard disk
			String fileName = AppConfig.getInstance().getEmailLogFileName();
			if (fileName != null && fileName.length() != 0){
					StringBuffer buff = new StringBuffer(1024);
					buff.append("-------------------------------------------------").append(TGlob.LINE_SEP);
					buff.append(TGlob.formatDate(System.currentTimeMillis()));
					if (monitor.getStatus() == RulesProfile.SPAM) {	buff.append(" [SPAM] Subject: ");	}
					else if (monitor.getStatus() == RulesProfile.GOOD) {
						buff.append(" [NORMAL] Subject: ");
					}
					else{
						buff.append(" [POSSIBLE SPAM] Subject: ");
					}
					buff.append(monitor.getSubject()).append(TGlob.LINE_SEP);
					buff.append("Reason: ").append(monitor.getSpamReason()).append(TGlob.LINE_SEP);
					buff.append("Total Score = ").append(monitor.getScore()).append(TGlob.LINE_SEP);
					try { LogFileWriter.getInstance().writeLog(buff.toString(), fileName); }
					catch (VelroniaException e) { LoggingFW.log(Level.WARN_INT, this, e.getMessage()); }
			}
			}
			result.getPerfTime()[EmailCheckResult.PI_POST_MONITOR_LOG] = System.currentTimeMillis();
			result.getPerfTime()[EmailCheckResult.PI_PRE_FILESAVE] = System.currentTimeMillis();
				
			if (type == RulesProfile.SPAM){
				if (msgHolder.isSaveMetrics()) {
					// saveEmailFile leaves out junk scoring above the deletion threshold. Spam is
					// learned only when the score without Bayesian reaches the threshold. With a
					// threshold of 50, a score of 70 and a Bayesian score of 25 give 45, so
					// nothing is learned.
					saveEmailFile(msgHolder.getRawEmail(), result.getReason().toString(), score, result.getLocalFileName(), msgHolder.getLcid(), RulesProfile.SPAM);	
					if (score - bayesianScore >= this.dataHolder.getScoreThreshold() && this.dataHolder.getBayesianStatus() != RulesProfile.BAYESIAN_DISABLED && !this.hasBayesianGraduated()){
						this.bayesianManager.getSpamCorpus().learn(email.getBayesianBody());
					}
				}
			}
			else if (type == RulesProfile.POSSIBLE_SPAM){
				if (msgHolder.isSaveMetrics()) { saveEmailFile(msgHolder.getRawEmail(), result.getReason().toString(), score, result.getLocalFileName(), msgHolder.getLcid(), RulesProfile.POSSIBLE_SPAM); } 
			}
			else{
				if (msgHolder.isSaveMetrics()) {
					saveEmailFile(msgHolder.getRawEmail(), result.getReason().toString(), score, result.getLocalFileName(), msgHolder.getLcid(), RulesProfile.GOOD);
					// Ham is learned only when the score without the Bayesian part is below 10,
					// Bayesian is not disabled and the corpus has not graduated.
					if (score - bayesianScore < 10 && this.dataHolder.getBayesianStatus() != RulesProfile.BAYESIAN_DISABLED  &&  !this.hasBayesianGraduated() ) {
						this.bayesianManager.getHamCorpus().learn(email.getBayesianBody());
					}
				}
				 
				// Footers go only on GOOD messages that pass shouldAddFooter and have a non-empty
				// configured footer; the ad is appended to the footer when enabled.
				if (shouldAddFooter(email, msgHolder) && this.dataHolder.getFooterMessage() != null && this.dataHolder.getFooterMessage().length() > 0) { 
					String footerMessage = dataHolder.getFooterMessage();
					if (AppConfig.getInstance().isXeamsAdEnabled()) {
						footerMessage = footerMessage + "\r\n\r\n" + RulesProfile.getXeamsAdText(true);
					}
					byte[] modifiedBody = email.getRawMessageWithDisclaimer(footerMessage); 
					if (modifiedBody != null && modifiedBody.length > 1 ) {
						result.setModifiedBody(modifiedBody);
					}
				}
			}



			// Forwarding to configured destinations happens only in the main program.
			if (AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS){ forwardCopies(msgHolder, type); }
			result.getPerfTime()[EmailCheckResult.PI_POST_FILESAVE] = System.currentTimeMillis();
			if (msgHolder.isSaveMetrics() && collector != null) {
				collector.addFilterCount(String.valueOf(score), ReportCollector.FT_SCORE_DISTRIBUTION);
				collector.setScore(score);
				collector.addMessageHistory(type);
				if (result.getLocalFileName().length() > 0) {
					int progLevel = AppConfig.CURRENT_PROG;
				}
				// Recipients are reported only when LDAP added no points; without envelope
				// recipients, the header recipients are used.
				if (ldapScore <= 0) {
					if (msgHolder.getRecipients() == null) {
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Writing RFC 822 Recipients rather than SMTP communication recipients to report");
						collector.addRecipients(email.getAllRecipients(), type, result.getLocalFileName().toString());
					}
					else {
						collector.addRecipients(msgHolder.getRecipients(), type, result.getLocalFileName().toString());
					}
				}
				logCustomFilterHits(result, customFilterHits, type);
			}

			
			result.setFinalScore(score);
			result.setMsgType(type);
			result.setTsAfterParse(System.currentTimeMillis());
	
			
			// The fingerprint is recorded with the final score minus its own bulk points, so bulk
			// points do not raise the stored average; the record call runs under dbLock.
			if (fp != null && msgHolder.getMessageSource() != MessageSource.MS_SIMULATION ) {
				synchronized (this.dbLock) {
					int occurrencescore = result.getFinalScore() - scoreFromFp;
					fp.record(occurrencescore, 1);
				}
			}
				result.getPerfTime()[EmailCheckResult.PI_PRE_MAILACTION] = System.currentTimeMillis();
				// The MailAction gets the message as a String built with the platform default
				// charset, and its return becomes the result of scoreEmail.
				boolean keepProcessing = dataHolder.getMailAction().takeAction(email, result, new String(msgHolder.getRawEmail()) , this.dataHolder.getDeletionThreshold());
				result.getPerfTime()[EmailCheckResult.PI_POST_MAILACTION] = System.currentTimeMillis();

				// Sender learning runs after classification so that it can use the final type.
				learnFromSender(msgHolder, email, result);	
				result.getPerfTime()[EmailCheckResult.PI_POST_FINALPREP] = System.currentTimeMillis();
			return keepProcessing;
	}

	/**
	 * Restores a message whose file name is given in the subject of a challenge response.
	 * Returns true if the subject marks the message as a challenge response.
	 */
	private static boolean processChallengeResponse(FormattedEmail email, EmailCheckResult result, RulesProfile profile) {
		// Once the marker is found, this returns true on every path, so scoreEmail stops even when
		// the file cannot be restored.
		String subject = email.getSubject();
		if (subject == null || subject.trim().length() == 0) { return false; }
		int pos = email.getSubject().indexOf(MSG_RESTORE_SUBJECT);
		if (pos < 0) { return false; }

		result.setMsgType(CHALLENGE_RESPONSE);
		result.setTsAfterParse(System.currentTimeMillis());
		String restoreFileName = subject.substring(pos + MSG_RESTORE_SUBJECT.length());
		// The date folder is parsed from the requested file name, so the name alone decides which
		// dated subfolders are searched.
		String dateStr = MessageFileHolder.parseFileDate(restoreFileName);
		if (restoreFileName == null || restoreFileName.length() == 0) {
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Wanted to restore a messaage due to challenge response but the file name was null");
			return true;
		}
		if (!isInsideMessageFolder(SPAM, dateStr, restoreFileName) || !isInsideMessageFolder(POSSIBLE_SPAM, dateStr, restoreFileName) || !isInsideMessageFolder(GOOD, dateStr, restoreFileName)) {
			LoggingFW.log(Level.WARN_INT, profile, "Wanted to restore " + restoreFileName + " as a result of response to a challenge, but the file name is not valid");
			return true;
		}

		// The file is looked for in the spam, possible spam and good folders in that order.
		// Passing true to getFolderName creates missing date folders during the search.
		File restoreFile = new File(getFolderName(SPAM, dateStr, true) + "/" + restoreFileName);
		int currentType = SPAM;
		if (!restoreFile.exists()) {
			restoreFile = new File(getFolderName(POSSIBLE_SPAM, dateStr, true) + "/" + restoreFileName);
			currentType = POSSIBLE_SPAM;
		}
		if (!restoreFile.exists()) {
			restoreFile = new File(getFolderName(GOOD, dateStr, true) + "/" + restoreFileName);
			currentType = GOOD;
		}
		if (!restoreFile.exists()) {
			LoggingFW.log(Level.WARN_INT, profile, "Wanted to restore " + restoreFileName + " as a result of response to a challenge, but file is not found");
			return true;
		}

		LoggingFW.log(Level.INFO_INT, "ChallengeResponse", "Challenge response succeeded. File name = " + restoreFileName);
		// The stored file is queued again with no explicit recipient, and a file not in the good
		// folder is then moved there through MessageMover.
		profile.resubmitFile(restoreFile.getAbsolutePath());
		if (currentType != GOOD) {
			MessageMover mover = new MessageMover();
			mover.moveMessage(restoreFileName, currentType, GOOD, profile.profileId);
		}
		LoggingFW.log(Level.INFO_INT, "ChallengeResponse", "Challenge response restore succeeded. File " + restoreFileName + " restored. ");
		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Wanted to restore a messaage due to challenge response but the file name was null");
		return true;
	}

	private static boolean isInsideMessageFolder(int emailType, String dateStr, String name) {
		try {
			// Canonical paths resolve "." and ".." segments and links, so a name that climbs out
			// of the type folder gives a path outside the base.
			String base = new File(getFolderName(emailType)).getCanonicalPath();
			String target = new File(getFolderName(emailType, dateStr) + "/" + name).getCanonicalPath();
			// The separator is added so that a sibling folder such as Spam2 is not taken as being
			// inside Spam.
			return target.startsWith(base + File.separator);
		}
		catch (IOException e) { return false; }
	}
	
	/**
	 * Checks a raw message and decides if it is spam or not.
	 * 
	 * @param emailBody raw message
	 * @param result holds the result of the check
	 * @return
	 */
	public boolean isSpam(String emailBody, EmailCheckResult result){
		// Web check: no envelope recipients, metrics saved and an unauthenticated sender. The text
		// is turned into bytes with the platform default charset.
		EmailMsgHolder msgTrans = new EmailMsgHolder();
		msgTrans.setMessageSource(MessageSource.MS_WEB_XEAMS);
		msgTrans.setRawEmail(emailBody.getBytes());
		msgTrans.setRecipients(null);
		msgTrans.setSaveMetrics(true);
		msgTrans.setUserAuthenticated(false);
		return this.isSpam(msgTrans, result);
	}

	public boolean isSpam(String emailBody, EmailCheckResult result, boolean logTransaction){
		EmailMsgHolder msgTrans = new EmailMsgHolder();
		// A simulation is never logged to MAILLOG, and it saves files and metrics only when
		// logTransaction is set.
		msgTrans.setMessageSource(MessageSource.MS_SIMULATION);
		msgTrans.setRawEmail(emailBody.getBytes());
		msgTrans.setRecipients(null);
		msgTrans.setSaveMetrics(logTransaction);
		msgTrans.setSenderIP("");
		msgTrans.setUserAuthenticated(true);

		
		return this.isSpam(msgTrans, result);
	}
	public boolean isSpam(String rawBody, StringBuffer reason, StringBuffer modifiedBody){
		EmailCheckResult mResult = new EmailCheckResult();
		
		EmailMsgHolder msgTrans = new EmailMsgHolder();
		// Connector check: it has no envelope, so alias, list, buddy-list and LDAP handling that
		// need recipients do nothing.
		msgTrans.setMessageSource(MessageSource.MS_EXCHANGE_CONNECTOR);
		// Each message gets a fresh LCID, the key of its MAILLOG row
		msgTrans.setLcid(SequenceGenerator.getInstance().nextNumber("XeamsLCID"));
		msgTrans.setRawEmail(rawBody.getBytes());
		msgTrans.setRecipients(null);
		msgTrans.setSaveMetrics(true);
		msgTrans.setSenderIP("");
		msgTrans.setUserAuthenticated(true);


		boolean retVal = this.isSpam(msgTrans, mResult);
		// A challenge response counts as true for this caller, even though isSpam returned false
		// for it.
		if (mResult.getMsgType() == CHALLENGE_RESPONSE) { retVal = true; }
		// reason receives the modified subject from the result, not the scoring reason text.
		reason.append(mResult.getModifiedSubject());
		// one character a byte, as the subject is read from the message
		if (mResult.getModifiedBody() != null) { modifiedBody.append(new String(mResult.getModifiedBody(), java.nio.charset.StandardCharsets.ISO_8859_1)); }
		return retVal;
	}
	

	
	public boolean isUserBuddyEnemyListEnabled() {
		return this.dataHolder.isUserBuddyEnemyListEnabled();
	}
	
	public boolean isValid() { return this.valid; }
	
	/**
	 * Returns true when there are no recipients, when any recipient is cached as valid or found in
	 * LDAP, or when LDAP cannot be reached. The reason line is written only when no recipient
	 * exists, and it lists the invalid ones.
	 */
	private boolean validateRecipientsInLdap(List recipients, StringBuffer reason) {
		if (recipients == null || recipients.size() == 0) { return true; }
		boolean foundAUser = false;
		boolean multipleInvalidUsers = false;
		StringBuffer invalidUsers = new StringBuffer(512);

		for (int i=0; i<recipients.size(); i++) {
			String user = (String)recipients.get(i);
			if (user == null || user.length() == 0) { continue; }

			// One cached valid recipient ends the check at once, whatever the other recipients
			// are.
			if (ValidUserCache.getInstance().isValidUser(user)) { return true;}
			if (ValidUserCache.getInstance().isInValidUser(user)) { 
				if (invalidUsers.length() == 0) { invalidUsers.append(user); } 
				else { 
					invalidUsers.append(", " + user);
					multipleInvalidUsers = true;
				}
				continue; 
			}

			try {
				boolean found = false;
				// The first branch passes the fixed port 389 to UserLookupByEmailForEx55;
				// otherwise LdapAuthenticator is used with the same configured host and
				// credentials.
				if (AppConfig.getInstance().isIsExchange55()) { 
					found = UserLookupByEmailForEx55.validateUser(
							user,
							AppConfig.getInstance().getLdapRootName(), 
							AppConfig.getInstance().getLdapServerHost(), 
							AppConfig.getInstance().getLdapUser(), 
							AppConfig.getInstance().getLdapPwd(),
							389
					);
				}
				else {
					LdapAuthenticator authenticator = new LdapAuthenticator(user);
					found = authenticator.authenticate(
							AppConfig.getInstance().getLdapRootName(), 
							AppConfig.getInstance().getLdapUser(), 
							AppConfig.getInstance().getLdapPwd(), 
							AppConfig.getInstance().getLdapServerHost());
				}
				if (found) {
					foundAUser = true;
					ValidUserCache.getInstance().addValidUser(user);
				}
				else { 
					ValidUserCache.getInstance().addInValidUser(user); 
					if (invalidUsers.length() == 0) { invalidUsers.append(user); } 
					else { 
						invalidUsers.append(", " + user);
						multipleInvalidUsers = true;
					}
				}
				
			} catch (VelroniaException e) { 
				LoggingFW.log(Level.WARN_INT, this, "Could not connect to the LDAP Server to authenticate user name. " + e.getMessage()); 
				// An unreachable LDAP server counts the recipient as found, so a directory outage
				// adds no points.
				foundAUser = true;	// Cannot reach the authentication source; assume the user exists
			}
		}

		if (!foundAUser) {
			if (multipleInvalidUsers) { 
				RulesProfile.formatReason(reason, AppConfig.getInstance().getLdapScore(), "Recipients <b>" + invalidUsers.toString() + "</b> do not exist.");
			}
			else {  
				RulesProfile.formatReason(reason, AppConfig.getInstance().getLdapScore(), "Recipient <b>" + invalidUsers.toString() + "</b> does not exist.");
			}
		}
		return foundAUser;
	}
	
	
	
	
	
	private void learnFromSender(EmailMsgHolder msgTrans, FormattedEmail email, EmailCheckResult emailResult) {
		
		
		// Without metrics, for example in simulations, nothing is learned.
		if (!msgTrans.isSaveMetrics()) {  return; }	// Dont risk learning

		if (msgTrans.getSenderEmail() == null || msgTrans.getSenderEmail().trim().length() == 0) { return; }
		
		boolean trustedSender = false;
		if (msgTrans.isUserAuthenticated()) { trustedSender = true; }
		
		//
		// Add the recipients of an authenticated message from a local domain to the sender's buddy list
		if (msgTrans.isUserAuthenticated() && msgTrans.getSenderEmail() != null && StagingServerConfig.getInstance().isLocalDomain(TGlob.extractDomainFromEmail(msgTrans.getSenderEmail()))) {
			User localUser = UserManager.getInstance().getUser(msgTrans.getSenderEmail());
			if (localUser != null && localUser.isRestrictIncomingToFriendsOnly() && localUser.isAddOutboundRecipientsToWhiteList()) {
				boolean saveUserInfo = false;
				for (int i=0; i<msgTrans.getRecipients().size(); i++) {
					if (!msgTrans.getSenderEmail().equalsIgnoreCase((String)msgTrans.getRecipients().get(i))) {
						//
						// Add this recipient to the buddy list
						if (!localUser.isBuddy((String)msgTrans.getRecipients().get(i))) { 
							LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Adding " + (String)msgTrans.getRecipients().get(i) + " to the buddy list of " + msgTrans.getSenderEmail() + ". Email is outbound and User object is configured to automatically append to buddy list.");
							localUser.addEmailToBuddyList((String)msgTrans.getRecipients().get(i));
							saveUserInfo = true;
						}
					}
				}
				if (saveUserInfo)  { UserManager.getInstance().saveUserInfo(); }
			}
		}
		

		
		// Sender-history learning needs auto-learn enabled and a sender history collection.
		if (!dataHolder.isAutoLearnSender()) { return; }	// Rules engine is not in sender learning mode
		if (senderHistory == null) { return; }	// Does not have a collection
		
		if (!trustedSender) {
			List internalHosts = new ArrayList(50);
			internalHosts.addAll(dataHolder.getTrustedIPs());
			if (AppConfig.getInstance().isStagingServerEnabled() && !StagingServerConfig.getInstance().isOpenRelay()) {
				internalHosts.addAll(StagingServerConfig.getInstance().getRelayHost());
			}
			
			// Unauthenticated senders are also trusted when their IP matches a trusted IP or, on a
			// staging server that is not an open relay, a relay host; "*" wildcards apply.
			trustedSender = matchesWithWildcard(msgTrans.getSenderIP(), internalHosts);
		}
		if (trustedSender) { 
			//
			// Outbound email
			if (msgTrans.getRecipients() != null) {
				for (int i=0; i<msgTrans.getRecipients().size(); i++) { 
					// For trusted senders, each recipient outside the sender's domain whose domain
					// is not routed locally is recorded as an outbound ham address.
					if (!isSameDomain(email, ((String)msgTrans.getRecipients().get(i)).toString())) {
						if (!DomainRoutingManager.getInstance().isValidDomain(((String)msgTrans.getRecipients().get(i)).toString())) {
							senderHistory.addOutboundHam(((String)msgTrans.getRecipients().get(i)).toString());
						}
					}
				}
			}			
		}
		else if (!isSameDomain(email, null)) { 
			//
			// Must be an inbound message

			if (emailResult.getMsgType() == RulesProfile.SPAM) { senderHistory.addInboundSpam(email.getFromEmail()); }
			else if (emailResult.getMsgType() == RulesProfile.POSSIBLE_SPAM) { senderHistory.addInboundPossibleSpam(email.getFromEmail()); }
			else { senderHistory.addInboundHam(email.getFromEmail()); }
			
		}
	}
	
	private static void logNdrDetails(FormattedEmail email) {
		// Works only on NDRs, and only when the SMTP_NDR_LOG debug category is enabled.
		if (!email.isNDR()) { return; }
		if (!LoggingFW.isDebugEnabled("SMTP_NDR_LOG")) { return; }
		EmailBodyBytes allMimeParts = new EmailBodyBytes(email.getOriginalRawMessage());
		String header = allMimeParts.getMessageHeader();
		String[] regexes = new String[1];
		regexes[0] = "[^ ><\\s:;\"!#$%&*()]*@[^ ><\\s\":;!#$%&*()]*";
		String[] recipients = email.getAllRecipients();
		if (recipients == null || recipients.length == 0) { return; }
		List allEmails = new ArrayList(20);
		// Collects every address-like token in the original header, leaving out the message's own
		// recipients, and counts them in lower case.
		PatternUtil.findAllMatches(header, regexes, allEmails);
		HashMap emailOccurCount = new HashMap(11);
		for (int i=0; i<allEmails.size(); i++) {
			RegexMatch match = (RegexMatch)allEmails.get(i);
			String emailMatch = match.getMatchedString();
			if (emailMatch == null || emailMatch.length() == 0) { continue; }
			
			boolean matchesRecipient = false;
			for (int j=0; j<recipients.length; j++) { if (emailMatch.equalsIgnoreCase(recipients[j])) { matchesRecipient = true; }}
			if (matchesRecipient) { continue; }
			Integer count = (Integer)emailOccurCount.get(emailMatch.toLowerCase());
			if (count == null) { emailOccurCount.put(emailMatch.toLowerCase(), new Integer(1)); }
			else {
				emailOccurCount.put(emailMatch.toLowerCase(), new Integer(count.intValue() + 1));
			}
		}
		String finalEmail = "";
		int finalCount = 0;
		Set keys = emailOccurCount.keySet();
		for (Iterator iter=keys.iterator(); iter.hasNext(); ) {
			String key = (String)iter.next();
			Integer count = (Integer)emailOccurCount.get(key);
			// The most frequent address wins. On a tie, the strict greater-than keeps whichever
			// came first in HashMap iteration.
			if (count != null && count.intValue() > finalCount) {
				finalEmail = key;
				finalCount = count.intValue();
			}
		}
		regexes[0] = "subject: [^\\r\\n]*";
		List subjectList = new ArrayList(5);
		PatternUtil.findAllMatches(header, regexes, subjectList);
		String subject = "";
		if (subjectList.size() > 0) {
			// The last match of the subject pattern is used.
			RegexMatch match = (RegexMatch)subjectList.get(subjectList.size() -1);
			subject = match.getMatchedString();
		}
		
		// Logs one line: INBOUND, the first recipient, the chosen address and the subject match,
		// separated by "|".
		LoggingFW.log(Level.DEBUG_INT, "SMTP_NDR_LOG", "INBOUND|" + recipients[0] + "|" + finalEmail + "|" + subject);
	}	
	
	private void notifyStatusListeners(EngineMonitor monitor){
		EmailStatusListener remListener = null;

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Will notify listeners. Size = " + statusListeners.size());
		}
		for (Iterator iter = statusListeners.values().iterator(); iter.hasNext(); ) {
			EmailStatusListener listener = (EmailStatusListener)iter.next();
			// Disabled listeners are skipped. A listener with more than 15 failures ends the loop.
			// Only the last listener noted this way is removed, and the removal happens after the
			// loop because removing during HashMap iteration would throw
			// ConcurrentModificationException.
			if (!listener.isEnabled()) { remListener = listener; continue; }
			listener.processEmail(monitor);
			if (listener.getFailureCount() > 15) { remListener = listener; break; }
		}

		if (remListener != null) {
			removeStatusListener(remListener);
		}

	}

	/**
	 * Forwards copies of the message to the destinations configured in the profile's forwarders.
	 */
	private void forwardCopies(EmailMsgHolder msgTrans, int emailStatus){

		
		byte[] rawMsg = msgTrans.getRawEmail();
		List recipients = msgTrans.getRecipients();
		if (recipients == null || recipients.size() == 0) { return; }
		// Works on a byte copy, so changing the header does not alter the raw message that the
		// caller still uses.
		byte[] newCopy = new byte[msgTrans.getRawEmail().length];
		System.arraycopy(msgTrans.getRawEmail(), 0, newCopy, 0, msgTrans.getRawEmail().length);
		EmailBodyBytes localMsg = new EmailBodyBytes(newCopy);
		// Each forwarded copy gets its new headers put in front of this saved header, so headers
		// from earlier forwarders do not pile up.
		String orgHeader = localMsg.getMessageHeader();	// The forwarding headers are prepended to this header
		for (int i=0, max = dataHolder.getForwarders().size(); i<max; i++) {
			ForwarderHolder fwHolder = (ForwarderHolder)dataHolder.getForwarders().get(i);
			for (int j=0; j<recipients.size(); j++) {
				String recipient = (String)recipients.get(j);
				String toCheck = fwHolder.getRecipientString();
				String exception = "SomeInvalidStringAndEmailAddress";
				// A recipient rule may take the form "pattern BUTNOT exception". "a BUTNOT b"
				// gives pattern "a" and exception "b"; the character just before BUTNOT is
				// dropped.
				int butnotPos = toCheck.indexOf("BUTNOT");	
				if (butnotPos >= 0) {	// We found the keyword
					exception= toCheck.substring(butnotPos + "BUTNOT".length()).trim();
					toCheck = toCheck.substring(0, butnotPos-1).trim();
				}
				
				// Forward if the recipient matches and the message type is accepted by the forwarder
				if (PatternUtil.matches(recipient, toCheck) && !PatternUtil.matches(recipient, exception)
						&& ((fwHolder.getMsgType() == RulesProfile.GOOD && emailStatus == RulesProfile.GOOD) || fwHolder.getMsgType() == 7)){
					// The copy carries the devnull header that isSpam treats as junk, and the
					// destination server header names the forwarder's target.
					localMsg.alterMessageHeader("X-SMSentToDevNull: Accept and ignore this message\r\nX-SMDestinationServer: " + fwHolder.getForwardTo() +"\r\n" + orgHeader);
					SmtpQueue.getInstance().pushInQueue(localMsg, recipient);
				}
			}
		}
		
		
		
	}
	/**
	 * The first recipient whose subscription or unsubscription request is handled returns 1000001,
	 * which scoreEmail turns into DISCARD. Requests that were not handled are passed over, and 0
	 * is returned when nothing was handled.
	 */
	private static int handleMailingSubscriptions(EmailMsgHolder msgHolder, FormattedEmail email) {
		//
		// Check if the recipient list contains a subscription address
		List allRecipients = msgHolder.getRecipients();
		if (allRecipients == null) { return 0; }
		for (int i=0; i<allRecipients.size(); i++) {
			if (MailingListManager.getInstance().isEmailForSubscription((String)msgHolder.getRecipients().get(i))){
				LoggingFW.log(Level.DEBUG_INT, "MailingListManager", "Subscription verification received for: " + msgHolder);
				if (MailingListManager.getInstance().handleSubscriptionRequest(msgHolder.getRecipients(), email, ((String)msgHolder.getRecipients().get(i)).toLowerCase())) { return 1000001; }
			}
			if (MailingListManager.getInstance().isEmailForUnsubscription((String)msgHolder.getRecipients().get(i))) {
				if (MailingListManager.getInstance().handleUnsubscriptionRequest(msgHolder.getRecipients(), email, ((String)msgHolder.getRecipients().get(i)).toLowerCase())) { return 1000001; }
			}
		}
		return 0;
	}
	public void removeAllBlackListedDomains(){
		this.dataHolder.clearBlackListedDomains();
	}
	public void removeAllBlackListedIPs(){
		this.dataHolder.clearBlackListedIP();
	}
	public void removeAllWhiteListedIPs() {
		this.dataHolder.clearWhiteListedIP();
	}
	public void removeAttachmentFilter(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_ATTACHMENT, index);
	}
	public void removeBlackListDomain(String domain){
		this.dataHolder.removeSet(RulesDataHolder.HS_BLACKLISTDOMAIN, domain);
	}
	public void removeBlackListedIP(String ip){
		this.dataHolder.removeSet(RulesDataHolder.HS_BLACKLISTIP, ip);
	}
	public void removeBodyFilter(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_BODY, index);
	}
	public void removeCountryFilter(int index) {
		this.dataHolder.removeFilter(RulesDataHolder.FT_COUNTRIES, index);
	}
	public void removeCustomFilter(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_CUSTOM, index);
	}
	public void removeHeaderFilter(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_HEADER, index);
	}
	public void removeRBLServer(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_RBLSERVER, index);
	}
	
	public void removeSenderFilter(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_SENDER, index);
	}
	
	public void removeStatusListener(EmailStatusListener listener){
		// Removal uses the same toString key as addStatusListener.
		statusListeners.remove(listener.toString());
	}
	public void removeSubjectFilter(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_SUBJECT, index);
	}
	public void removeTrustedIP(int index){
		this.dataHolder.removeFilter(RulesDataHolder.FT_TRUSTED_IP, index);
	}

	public void removeWhiteListedDomain(String domain) {
		this.dataHolder.removeSet(RulesDataHolder.HS_WHITELISTDOMAIN, domain);
	}
	public void removeWhiteListedIP(String ip) {
		this.dataHolder.removeSet(RulesDataHolder.HS_WHITELISTIP, ip);
	}
	private void resubmitFile(String fileName) {
		
		try {
			
			byte[] rawBytes = TGlob.readFileToBytes(fileName);
			// Queues the stored bytes with a null recipient; read errors are only logged.
			SmtpQueue.getInstance().pushInQueue(new EmailBodyBytes(rawBytes), null);
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
		}
		
	}
	public void runScheduledTask(boolean rebootOrExiting) {

		if (AppConfig.CURRENT_PROG != AppConfig.PROG_CONTROL_PANEL && AppConfig.CURRENT_PROG != AppConfig.PROG_WEB_XEAMS && AppConfig.CURRENT_PROG != AppConfig.PROG_WEB_SITE) {
			// Saves dirty rules on schedule, except in the control panel, web and web site
			// programs, on reboot or exit, and for profile 0.
			if (!rebootOrExiting && profileId != 0) { saveProfile(); }
		}
	}

	private void logCustomFilterHits(EmailCheckResult resultObj, List reports, int emailType) {
		// Runs only in-house. It writes one line per custom filter hit, "file|name|ms|type|date",
		// to Reports/ID_DATE.cfl, and skips every line when the message was not saved.
		if (!AppConfig.getInstance().isInHouse()) { return; }
		String fileName = "Reports/" + this.profileId + "_" + TGlob.calculateDateString() + ".cfl";

		for (int i=0; i<reports.size(); i++){
			if (resultObj.getLocalFileName().length() == 0) { continue; }
			String logStr = resultObj.getLocalFileName() +"|" + ((String)reports.get(i)).toString() +"|" + emailType + "|" + TGlob.formatDate(System.currentTimeMillis());
			try { LogFileWriter.getInstance().writeLog(logStr, fileName); }
			catch (VelroniaException e) { LoggingFW.log(Level.WARN_INT, this, "Unable to write custom filter log. " + e.getMessage() ); }
		}
	}
	/**
	 * Writes the message as .eml and its reasons as .rsn in the dated folder of its type, and
	 * appends the base name plus .eml to the caller's buffer. The buffer must start empty, because
	 * the date folder is parsed from its whole content.
	 */
	private void saveEmailFile(byte emailBody[], String reason, int score, StringBuffer fileName, int lcid, int emailType){
		
		String genReason = reason;
		if (genReason == null || genReason.trim().length() == 0) { genReason = ""; }

		// Don't save it if its above the deletion score and is a spam type
		if (score > dataHolder.getDeletionThreshold() && emailType == RulesProfile.SPAM) { return; }

		LoggingFW.perf(1, this, "Saving Email File");
		String baseName = calculateEmailFileName(this.profileId, score, lcid, TGlob.calculateDateString());
		fileName.append(baseName).append(".eml");	
		String newFileName = RulesProfile.getFolderName(emailType, MessageFileHolder.parseFileDate(fileName.toString()), true) + TGlob.FILE_SEP + baseName;
		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Saving a good email to " + newFileName + ".eml");

		// With zero retention the name is still appended but nothing is written.
		if (RulesProfile.getRetentionDays(emailType) != 0) {
			boolean success = TGlob.saveBytesToFile(new File(newFileName + ".eml") , emailBody);
			if (!success){
				LoggingFW.log(Level.ERROR_INT, this, "Unable to save deleted email to the Junk folder");
			}

			// The .rsn ends with the final score in formatReason's format; a score of 42 adds
			// "42;Final Score".
			success = TGlob.saveToFile(new File(newFileName + ".rsn"), genReason + TGlob.LINE_SEP + score + ";Final Score");
			if (!success){
				LoggingFW.log(Level.ERROR_INT, this, "Unable to save deleted email to the Junk folder");
			}
		}
		LoggingFW.perf(0, this, "Saving Email File");
	}
	public String saveEmailFileForUser(byte[] emailBody, int emailType, String reason) {
		int lcid = SequenceGenerator.getInstance().nextNumber("XeamsLCID");
		StringBuffer fileName = new StringBuffer(64);
		// The type is passed as the score argument and the file is stored in the good folder; the
		// reason is prefixed with "type;".
		this.saveEmailFile(emailBody, emailType + ";" + reason + TGlob.LINE_SEP , emailType ,fileName , lcid, RulesProfile.GOOD); 
		return fileName.toString();
	}

	/**
	 * Saves the profile if it has been modified
	 * @return true if the profile is clean or successfully saved.
	 */
	public boolean saveProfile(){
		// A clean holder returns true without writing anything.
		if (!dataHolder.isDirty()) { 
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Data holder for profile " + this.profileId + " is clean. No need to save."); 
			return true; 
		} 
		else {
			boolean retVal = false;

			synchronized(this.saveLock){
				//
				// Sort lists
				this.sortAllFilters();
				
				
				int totalWordLimit = 0;
				// In the main program, with auto-shrink on, the Bayesian database is trimmed when
				// ham and spam words together exceed the limit. With a limit of 100000 and 120000
				// words, trim runs with the occurrence count.
				if (this.dataHolder.isBayesianAutoShrinkEnabled() && AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS) { 
					totalWordLimit = getBayesianManager().getHamCorpus().getWordCount() +  getBayesianManager().getSpamCorpus().getWordCount();
					if (totalWordLimit > dataHolder.getBayesianAutoShrinkWordCount() ) {
						LoggingFW.log(Level.INFO_INT, this, "Trimming bayesian database automatically as total words in the database are " + totalWordLimit + " an max words before trimming is set to " + dataHolder.getBayesianAutoShrinkWordCount());
						long start1 = System.currentTimeMillis();
						this.getBayesianManager().trim(dataHolder.getBayesianAutoShrinkOccurrenceCount());
						long finish1 = System.currentTimeMillis();
						totalWordLimit = getBayesianManager().getHamCorpus().getWordCount() +  getBayesianManager().getSpamCorpus().getWordCount();
						LoggingFW.log(Level.INFO_INT, this, "It took " + (finish1-start1) +" milliseconds to trim the database and the size has been reduced to " + totalWordLimit);
					}
				}
				
				// On a cluster master, slaves are notified only after a successful save.
				retVal = dataHolder.saveToPersistence();
				if (retVal) { 
					if (AppConfig.getInstance().isClusterMasterEnabled()) {
						long currentTime = 0;
						if (LoggingFW.isDebugEnabled(this)) { 
							LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Notifying remote slave servers about profile update. Profile ID = " +profileId); 
							currentTime = System.currentTimeMillis();
						}
						int totalNotified = MasterFacade.getInstance().notifySlavesAboutProfileChange(this.dataHolder);
						if (LoggingFW.isDebugEnabled(this)) { 
							LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Notification to remote slaves completed in " + (System.currentTimeMillis() -currentTime) +" and " + totalNotified + " were notified"); 
						}
					}
				}
			}	// End of synchronized

			return retVal;
		}
	}
	/**
	 * Needs profileAlert, which exists only for scanning-program profiles with ids other than 0
	 * and 99.
	 */
	public void saveProfileAlerts() { this.profileAlert.saveData(); }

	/**
	 * Save this email to the recipient's repository
	 */
	private static void saveEmailToUser(byte[] email, String recipient, String fileName, int emailType) {
		// Looks the user up by the given identifier first, then by email address.
		User localUser = UserManager.getInstance().getUser(recipient);
		if (localUser == null) { 
			localUser = UserManager.getInstance().getUserByEmail(recipient);
		}
		if (localUser != null) {
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Saving " + fileName + " to " + localUser.getEmail());
			localUser.getFolders().saveEmail(fileName, email, emailType, true);
			return;
		} 
		else {
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Unable to find a user identified by " + recipient );
		}
	}
	
	/**
	 * Save this email to the repository of every recipient
	 */
	public void saveToUserRepository(EmailMsgHolder msgHolder, String fileName, int emailType) {
		
		// A message checked without an envelope (the connector's) has no recipients
		if (msgHolder.getRecipients() == null) { return; }
		//
		// Save only once per user
		HashSet emails = new HashSet();
		for (int i=0; i<msgHolder.getRecipients().size(); i++) {
			String addr = (String)msgHolder.getRecipients().get(i);
			User localUser = UserManager.getInstance().getUser(addr);
			if (localUser == null) { localUser = UserManager.getInstance().getUserByEmail(addr); }
			if (localUser != null) {
				if (!emails.contains(localUser)) {
					LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Saving " + fileName + " to " + localUser.getEmail());
					localUser.getFolders().saveEmail(fileName, msgHolder.getRawEmail(), emailType, true);
					emails.add(localUser);
				}
			} 
			else {
				LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Unable to find a user identified by " + addr );
			}
		}
		emails.clear();
	}
	public int searchBodyFilters(StringBuffer reason, boolean saveMetrics, int score, String emailBody, String emailBodyLwr, ReportCollector collector){

		BodyFilter bFilter;
		for (int i=0; i<dataHolder.getBodyFilters().size(); i++){
			bFilter = (BodyFilter)dataHolder.getBodyFilters().get(i);
			// A filter with a positive expiration time in the past is skipped, and 0 means it
			// never expires. Preprocessors are left to checkBodyPreProcessors.
			if (bFilter.getExpirationDate() > 0 && bFilter.getExpirationDate() < System.currentTimeMillis()) { continue; }
			if (bFilter.isPreProcessor()) { continue; }
			int savePoint = score;
			score = applyFilterOperator( emailBody, emailBodyLwr, score, bFilter, bFilter.isMatchCase()); 
			// A change in the running score marks a hit; the difference is the filter's weight,
			// which is reported and counted.
			if (savePoint != score) {
				if (saveMetrics && collector != null) { collector.addFilterCount(bFilter.getValue(), ReportCollector.FT_BODY); }
				RulesProfile.formatReason(reason, score - savePoint, "Email body "+  bFilter.getOperatorString() + " <b>" + bFilter.getValueForReasonStr()  + "</b>");
				
				
			}
		}
		return score;
	}
	private static boolean matchesWithWildcard(String toCheck, Collection toMatch) {
		if (toMatch.contains(toCheck)) { return true; }
		
		StringTokenizer stk = new StringTokenizer(toCheck, ".", true);
		StringBuffer sb = new StringBuffer(20);
		while (stk.hasMoreElements()) {
			String token = (String)stk.nextElement();
			sb.append(token);
			if (toMatch.contains(sb.toString() + "*")) { return true; }
		}
		return false;
	}
	private int applyContentFilter(String emailContent, int score, ContentFilter filter, boolean matchCase)
	{

		// Builds the lowercase form itself, for callers that do not keep one.
		return applyFilterOperator(emailContent, emailContent.toLowerCase(), score, filter, matchCase);

	}
	/**
	 * Adds the filter weight when the operator matches. CONTAINS and EQUALS use the original text
	 * with their own case handling. The other operators use the lowercased text and value unless
	 * the filter matches case. An unknown operator leaves the score unchanged.
	 */
	private int applyFilterOperator(String body, String lwrBody, int score, ContentFilter filter, boolean matchCase){
		if (body == null) { body = ""; }

		String toMatch = body;
		String filterValue;
		
		if (matchCase)  { filterValue = filter.getValue(); }
		else {
			filterValue = filter.getValue().toLowerCase();
			toMatch = lwrBody;
		}
		switch(filter.getOperator())
		{
		case ContentFilter.OPP_CONTAINS:
			// CONTAINS supports " AND " conditions through matchesExpression.
			if (matchesExpression(body, filter.getValue(), matchCase)) {
				score += filter.getWeight();
			}
			break;
		case ContentFilter.OPP_STARTS_WITH:
			if (toMatch.startsWith(filterValue)) {
				score += filter.getWeight();
			}
			break;
		case ContentFilter.OPP_ENDS_WITH:
			if (toMatch.endsWith(filterValue)) {

				score += filter.getWeight();
			}
			break;
		case ContentFilter.OPP_DOES_NOT_CONTAIN:
			if (toMatch.indexOf(filterValue) == -1) {
				score += filter.getWeight();
			}
			break;
		case ContentFilter.OPP_IS_BLANK:
			if (toMatch.trim().length() == 0) {
				score += filter.getWeight();
			}
			break;
		case ContentFilter.OPP_EQUALS:
			if (matchCase) {
				if (body.equals(filter.getValue())) { score += filter.getWeight(); }
			}
			else {
				if (body.equalsIgnoreCase(filter.getValue())) { score += filter.getWeight(); }
			}
			break;
		case ContentFilter.OPP_REGEX:
			// Regex runs are registered with LoopTracker so that a long-running pattern can be
			// traced, and they are removed afterwards.
			String handle1 = LoopTracker.getInstance().addToken("Regex - " + filterValue, false);
			if (PatternUtil.matches(toMatch, filterValue)) {
				score += filter.getWeight();
			}
			LoopTracker.getInstance().removeToken(handle1);
			
			break;
		case ContentFilter.OPP_WORD:
			String handle = LoopTracker.getInstance().addToken("Contains Word - " + filterValue, false);
			// The value is wrapped in \b boundaries without quoting, so "free" matches "free gift"
			// but not "freedom", and regex characters in the value keep their meaning.
			if (PatternUtil.matches(toMatch, "\\b" + filterValue + "\\b")) { score += filter.getWeight(); }
			LoopTracker.getInstance().removeToken(handle);
			break;
		// Operator 60 adds the weight when more than 40 percent of the characters are digits.
		case 60:
			if (RulesProfile.isMostlyDigits(toMatch)) {
				score += filter.getWeight();
			}
			break;
		default: break;
		} 

		return score;
	}
	/**
	 * With another address, compares the sender's domain with that address's domain. Without one,
	 * it is true when any header recipient, lowercased, has the sender's domain.
	 */
	private static boolean isSameDomain(FormattedEmail email, String theOtherEmail) {
		boolean retVal = false;

		String sender = email.getFromEmail();
		if (theOtherEmail != null) {
			String senderDomain = email.extractDomain(sender);
			String theOtherDomain = email.extractDomain(theOtherEmail);
			if (senderDomain.equals(theOtherDomain)){ return true; }
			else { return false; }
		}
		String[] recipients;
		recipients = email.getAllRecipients();
		if (recipients == null) { return false; }
		for (int i=0 ; i<recipients.length; i++){
			String recipient = recipients[i].toLowerCase();
			String senderDomain = email.extractDomain(sender);
			String recipientDomain = email.extractDomain(recipient);
			if (senderDomain.equals(recipientDomain)){
				retVal = true;
				break;
			}
		}
		return retVal;

	}
	public void setAutoLearnSender(boolean autoLearn) { this.dataHolder.setAutoLearnSender(autoLearn); }


	public void setBayesianAutoShrinkEnabled(boolean flag) { this.dataHolder.setBayesianAutoShrinkEnabled(flag); }
	public void setBayesianAutoShrinkOccurrenceCount(int val) { this.dataHolder.setBayesianAutoShrinkOccurrenceCount(val); }
	public void setBayesianAutoShrinkWordCount(int val) { this.dataHolder.setBayesianAutoShrinkWordCount(val); }
	public void setBayesianGraduationCurve(int bayesianGraduationCurve){
		this.dataHolder.setBayesianGraduationCurve(bayesianGraduationCurve);
	}
	public void setBayesianInterestingWordCount(int val){ this.dataHolder.setBayesianInterestingWordCount(val); }
	public void setBayesianLearningCurve(int bayesianLearningCurve){
		this.dataHolder.setBayesianLearningCurve(bayesianLearningCurve);
	}
	public void setBayesianMaxRepeat(int val) { this.dataHolder.setBayesianMaxRepeat(val); }
	public void setBayesianMaxStringLength(int val){ this.dataHolder.setBayesianMaxStringLength(val); }

	public void setBayesianMinStringLength(int val){ this.dataHolder.setBayesianMinStringLength(val); }
	public void setBayesianScoreInXeams(int bayesianScoreForXeams){
		this.dataHolder.setBayesianScoreInXeams(bayesianScoreForXeams);
	}
	public void setBayesianStatus(int status){ this.dataHolder.setBayesianStatus(status); }
	public void setBypassAuthenticatedUsers(boolean flag){
		this.dataHolder.setBypassAuthenticatedUsers(flag);
	}

	public void setBypassSenderFilterIfMatchesReceipient(boolean flag) {
		this.dataHolder.setBypassSenderFilterIfMatchesReceipient(flag);
	}


	public void setContentWeight(int weight){
		this.dataHolder.setContentWeight(weight);
	}

	public void setDataDirty(){
		// Writes the current auto-learn value back through the holder's setter; the value does not
		// change, so the only effect is whatever else that setter does.
		this.dataHolder.setAutoLearnSender(this.dataHolder.isAutoLearnSender());
	}

	public void setDataHolder(RulesDataHolder holder){
		// Swaps the whole rule set; the Bayesian manager, sender history and alerts built in the
		// constructor are kept.
		this.dataHolder = holder;
	}
	public void setDeletionThreshold(int deletScore) { 
		this.dataHolder.setDeletionThreshold(deletScore);
	}
	public void setDomainValidationWeight(int weight){
		this.dataHolder.setDomainValidationWeight(weight);
	}
	public void setFilteringEnabled(boolean flag){
		this.dataHolder.setFilteringEnabled(flag);
	}
	public void setFooterEnabledProxy(boolean flag){ this.dataHolder.setFooterEnabledProxy(flag); }

	public void setFooterEnabledStaging(boolean flag){ this.dataHolder.setFooterEnabledStaging(flag); }

	public void setFooterForJunkMarker(HolderForJunkMarkerInFooter holder) {
		this.dataHolder.setUseFooterToMarkMessage(holder.isUseFooter());
		this.dataHolder.setFooterHostForMarkMessages(holder.getFooterHost());
		this.dataHolder.setFooterMessageForMarkMessages(holder.getFooterMessage());		
	}
	public void setFooterMessage(String footer){
		this.dataHolder.setFooterMessage(footer);
	}
	public void setFooterSkipForLocalDomains(boolean flag){this.dataHolder.setFooterSkipForLocalDomains(flag);}

	public void setFooterSkipForNonAuthUsers(boolean flag){this.dataHolder.setFooterSkipForNonAuthUsers(flag);}
	public void setGreyAreaThreshold(int greyThreshold){
		// The grey area threshold is stored as the possible spam threshold.
		this.dataHolder.setPossibleSpamThreshold(greyThreshold);

	}
	public void setIpWeight(int weight){
		this.dataHolder.setIpWeight(weight);
	}
	public void setMaxEmailSize(long size) { this.dataHolder.setMaxEmailSize(size); }
	public void setMaxEmailSizeAction(byte action) { this.dataHolder.setMaxEmailSizeAction(action); }
	public void setProfileVersion(int profileVersion){
		this.dataHolder.setProfileVersion(profileVersion);
	}

	public void setScoreThreshold(int scoreThreshold){
		this.dataHolder.setScoreThreshold(scoreThreshold);
	}

	public void setUserBuddyEnemyListEnabled(boolean flag) {
		this.dataHolder.setUserBuddyEnemyListEnabled(flag);
	}
	public void setUserBuddyEnemyScore(int score) { this.dataHolder.setUserBuddyEnemyScore(score); }
	public void setWhiteBlackListScore(int score) {
		this.dataHolder.setWhiteBlackListScore(score);
	}

	// Substring match; " AND " separates conditions that must all match
	private boolean matchesExpression(String from, String filterValue, boolean matchCase) {
		
		int andPos;
		boolean retVal = true;
		// All " AND " parts must match. "cheap AND pills" needs both substrings. A value that
		// starts with " AND " is treated as a plain substring, because the position must be above
		// 0.
		if ((andPos = filterValue.indexOf(" AND ")) > 0) {
			String[] conditions = filterValue.split(" AND ");
			for (int i=0; i<conditions.length; i++) { 
				retVal = retVal & matchesExpression(from, conditions[i], matchCase);
			}
		} 
		else {
			if (!matchCase) {
				if (from.toLowerCase().indexOf(filterValue.toLowerCase()) >= 0) { retVal = true; }
				else { retVal = false; } 
			}
			else {
				if (from.indexOf(filterValue) >= 0) { retVal = true; }
				else { retVal = false; }
			}
		}
		return retVal;
	}
	public void sortAllFilters(){
		// Sorts five of the filter lists by their natural order before saving; country, custom and
		// RBL lists keep their order.
		Collections.sort(this.dataHolder.getAttachmentFilters());
		Collections.sort(this.dataHolder.getBodyFilters());
		Collections.sort(this.dataHolder.getSubjectFilters());
		Collections.sort(this.dataHolder.getSenderFilters());
		Collections.sort(this.dataHolder.getHeaderFilters());

	}
	public int validateBayesian(byte[] msg) {
		//
		// Need to extract the body from the email.. Exclude the attachments
		FormattedEmail email = new FormattedEmail(msg);
		String emailBody = email.getBayesianBody();
		
		BayesianClassifier bayesian = bayesianManager.createClassifier(dataHolder.getBayesianInterestingWordCount(), dataHolder.getBayesianMaxRepeat(), dataHolder.getBayesianMinStringLength());
		// Full-scale score from the classifier value v. With v = 0.75, bsfd is 25 and the score is
		// 50; v = 0.5 gives 0 and v = 1 gives 100.
		double hamProbability = bayesian.classify(emailBody);
		double bsfd = hamProbability - 0.5;
		bsfd = bsfd * 100;  // in the range of [-50, 50]
		int bayesianScore    = (int) ((bsfd * 100) / 50); // so the score should be in the range of [-100, 100]
		return bayesianScore; 
	}

	public int validateBayesian(FormattedEmail email, StringBuffer reason, EmailCheckResult result, boolean saveMetrics) {
		// Profiles without a manager get no Bayesian score.
		if (bayesianManager == null) { return 0; }

		BayesianClassifier bayesian = bayesianManager.createClassifier(dataHolder.getBayesianInterestingWordCount(), dataHolder.getBayesianMaxRepeat(), dataHolder.getBayesianMinStringLength());
		
		if (this.dataHolder.getBayesianStatus() == BAYESIAN_LEARNING){

			// In learning mode the profile switches itself to enabled once both corpus counts
			// together exceed the learning curve; the same message is then scored below.
			if (this.dataHolder.getBayesianStatus() == BAYESIAN_LEARNING) {
				long mailCount = bayesianManager.getHamCorpus().getCorpusCount() + bayesianManager.getSpamCorpus().getCorpusCount();
				if (mailCount > this.dataHolder.getBayesianLearningCurve()) { this.dataHolder.setBayesianStatus(BAYESIAN_ENABLED); }
			}

		}
		int retVal = 0;

		//
		// Only run the analysis when the bayesian filter is enabled
		if (this.dataHolder.getBayesianStatus() == BAYESIAN_ENABLED){

			String stringToParse = email.getBayesianBody();

			String body = email.getTrimmedBody();
			if (body == null){
				body = "";
			}


			// Not enough text for a meaningful analysis
			if (email.getTrimmedBody().length() < 10 || body.trim().length() < 10) {
				return 0;
			}

			double hamProbability = bayesian.classify(stringToParse);
			double bsfd = hamProbability - 0.5;
			bsfd = bsfd * 100;  // in the range of [-50, 50]
			// Scaled to the configured Bayesian score. With v = 0.8 and a setting of 40, bsfd is
			// 30, the score is 24 and the reported percentage is 60% junk; v = 0.2 gives -24 and
			// 60% good.
			int bayesianScore    = (int) ((bsfd * this.dataHolder.getBayesianScoreInXeams()) / 50);

			retVal = bayesianScore;
			int percentage = (int) (bsfd * 100 / 50);

			if (percentage > 0)	{ RulesProfile.formatReason(reason, bayesianScore, "Baysian analysis suggests there is a  <b>" + percentage + "%</b> chance this message is junk."); }
			else { RulesProfile.formatReason(reason, bayesianScore, "Baysian analysis suggests there is a  <b>" + (-1*percentage) + "%</b> chance this message is good."); }

			//
			// Log Bayesian details
			if (!saveMetrics) {
				// The word breakdown is added only when metrics are not saved, as in simulations.
				Object[][] interesting = bayesian.getInterestingWords();
				RulesProfile.formatReason(reason, 0, "------- Break down of Baysian analysis starts --------");
				for (int i=0; i<interesting.length; i++) {
					if (interesting[i][0] == null) { continue; }
					RulesProfile.formatReason(reason, 0, TGlob.fixHtmlString(interesting[i][0] + " = " + interesting[i][1]));
				}

				RulesProfile.formatReason(reason, 0, "------- Break down of Baysian analysis ends --------");
			}
		}

		return retVal; 
	}
	private int checkSenderIpLists(FormattedEmail email,  StringBuffer reason, String trustedSenderIP, boolean saveMetrics, ReportCollector collector) {

		//
		// Check if the trusted sender IP address is white or black listed
		if (trustedSenderIP.length() > 0 && matchesWithWildcard(trustedSenderIP, this.dataHolder.getWhiteListedIP()) ) {
			// This is a white listed IP
			RulesProfile.formatReason(reason, -1 * this.dataHolder.getWhiteBlackListScore(), "Sender's IP <b>" +trustedSenderIP + "</b> is white listed");
			if (saveMetrics && collector != null) { collector.addFilterCount(trustedSenderIP, ReportCollector.FT_WHITELISTIP); }
			return -1 * this.dataHolder.getWhiteBlackListScore();
		}

		if (trustedSenderIP.length() > 0 && matchesWithWildcard(trustedSenderIP, this.dataHolder.getBlackListedIP()) ) {
			// This is a black listed IP
			RulesProfile.formatReason(reason, this.dataHolder.getWhiteBlackListScore(), "Sender's IP <b>" +trustedSenderIP+ "</b> is black listed");
			if (saveMetrics && collector != null) { collector.addFilterCount(trustedSenderIP, ReportCollector.FT_BLACKLISTIP); }
			return this.dataHolder.getWhiteBlackListScore();

		}


		List relayIPs = email.relayServerIPCleaned(); 
		int score = 0;
		for (int i=0; i<relayIPs.size(); i++) {
			String relayIP = (String)relayIPs.get(i);

			// Each relay IP may add for a blacklist hit and subtract for a whitelist hit. With a
			// list score of 100, two blacklisted relays give 200, and one relay on both lists nets
			// 0.
			if (relayIP != null && matchesWithWildcard(relayIP.trim(), this.dataHolder.getBlackListedIP()) ){
				score += this.dataHolder.getWhiteBlackListScore(); 
				RulesProfile.formatReason(reason, this.dataHolder.getWhiteBlackListScore(), "Sender's IP <b>" + relayIP + "</b> is black listed");
				if (saveMetrics && collector != null) { collector.addFilterCount(relayIP.trim(), ReportCollector.FT_BLACKLISTIP); }
			}
			if (relayIP != null && matchesWithWildcard(relayIP.trim(), this.dataHolder.getWhiteListedIP())) {
				score += -1 * this.dataHolder.getWhiteBlackListScore();
				RulesProfile.formatReason(reason, -1 * this.dataHolder.getWhiteBlackListScore(), "Sender's IP <b>" + relayIP + "</b> is white listed");
				if (saveMetrics && collector != null) { collector.addFilterCount(relayIP.trim(), ReportCollector.FT_WHITELISTIP); }
			}
		}
		return score;
	}
	private int checkBodyPreProcessors(FormattedEmail email,  StringBuffer reason, boolean saveMetrics,  ReportCollector collector){
		int score = 0;

		// Preprocessor filters see the main body; the regular body filters then see the trimmed
		// body for HTML mail or the main body otherwise.
		String body = email.getMainBody();
		if (body == null) { 
			return score; 
		}
		String emailBodyLwr = body.toLowerCase(); 

		BodyFilter bFilter;
		LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", body);
		for (int i=0; i<dataHolder.getBodyFilters().size(); i++){
			bFilter = (BodyFilter)dataHolder.getBodyFilters().get(i);
			if (bFilter.getExpirationDate() > 0 && bFilter.getExpirationDate() < System.currentTimeMillis()) { continue; }
			if (!bFilter.isPreProcessor()) { continue; }
			int tmpScore = score;
			score = applyFilterOperator( body, emailBodyLwr, score, bFilter, bFilter.isMatchCase()); 
			if (tmpScore != score) {
				if (saveMetrics && collector != null) { collector.addFilterCount(bFilter.getValue(),  ReportCollector.FT_BODY); }
				RulesProfile.formatReason(reason, score - tmpScore, "Found <b>" + bFilter.getValueForReasonStr() + "</b> in email body.");

			}
		}

		String emailBody = null;
		if (email.isBodyInHtml()) {
			emailBody = email.getTrimmedBody();
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Email body has HTML tags");
		}
		else { 
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Email body does NOT have HTML tags");
			emailBody = email.getMainBody();
		}
		
		score = this.searchBodyFilters(reason, saveMetrics, score, emailBody, emailBody.toLowerCase(), collector);
		return score;
	
	}

	public int validateContent(FormattedEmail email,  StringBuffer reason, EmailCheckResult result, boolean saveMetrics, ReportCollector collector) {

		int score = 0;

		try {
			result.getPerfTime()[EmailCheckResult.PI_PRE_ATTACHMENT] = System.currentTimeMillis();

				int savePoint = score;
				// Attachment filters are run against every attachment
				List attachments = email.getAttachments();
				// Each active attachment filter is applied to the text of every attachment, so one
				// filter can add its weight once per matching attachment.
				for (int i = 0; i<this.dataHolder.getAttachmentFilters().size(); i++) {
					AttachmentFilter filter = (AttachmentFilter)this.dataHolder.getAttachmentFilters().get(i);
					if (filter.getExpirationDate() > 0 && filter.getExpirationDate() < System.currentTimeMillis()) { continue; }
					for (int j=0; j<attachments.size(); j++) {
						String attachmentText = ((EmailAttachment)attachments.get(j)).toString();
						savePoint = score;
						score = applyContentFilter(attachmentText, score, filter, filter.isMatchCase());
						if (savePoint != score) { 
							if (saveMetrics && collector != null) { collector.addFilterCount(filter.getValue(), ReportCollector.FT_ATTACHMENT);  }
							RulesProfile.formatReason(reason, score - savePoint, "Attachment " + filter.getOperatorString() + " <b>" + filter.getValueForReasonStr() + "</b>");
						}
					}
				}


			result.getPerfTime()[EmailCheckResult.PI_POST_ATTACHMENT] = System.currentTimeMillis();
			
			int filterScore = 0;
			// Stop early once the score is strongly good
			if (score < -1000) { return score; }

			result.getPerfTime()[EmailCheckResult.PI_PRE_SENDER] = System.currentTimeMillis();
			score = score + checkSenderFilters(email, reason, saveMetrics, collector);
			result.getPerfTime()[EmailCheckResult.PI_POST_SENDER] = System.currentTimeMillis();
			if (score < -1000) { return score; }


			result.getPerfTime()[EmailCheckResult.PI_PRE_SUBJECT] = System.currentTimeMillis();
			score = score +  checkSubjectFilters(email, reason, saveMetrics, collector);
			result.getPerfTime()[EmailCheckResult.PI_POST_SUBJECT] = System.currentTimeMillis();
			if (score < -1000) { return score; }

			result.getPerfTime()[EmailCheckResult.PI_PRE_HEADER] = System.currentTimeMillis();
			filterScore = this.checkHeaderFilters(email, reason, saveMetrics, collector);
			score = score + filterScore;
			result.getPerfTime()[EmailCheckResult.PI_POST_HEADER] = System.currentTimeMillis();
			if (score < -1000) { return score; }


			
			result.getPerfTime()[EmailCheckResult.PI_PRE_BODY] = System.currentTimeMillis();
			filterScore = this.checkBodyPreProcessors(email, reason, saveMetrics, collector);
			score = score + filterScore;
			result.getPerfTime()[EmailCheckResult.PI_POST_BODY] = System.currentTimeMillis();


		}
		catch (Exception e){
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			// Any exception discards the partial content score and returns 0.
			return 0;
		}
		return score;
	}

	private int checkCountryFilters(FormattedEmail email, StringBuffer reason, String trustedSenderIP) {
		int countryScore = 0;
		//
		// Country lookup module not initialized
		if (!IP2CountryLookup.isInitialized() ) { return 0; }
		List relayIPs = email.relayServerIPCleaned();
		for (int i=0; i<relayIPs.size(); i++) {
			String relayIP = (String)relayIPs.get(i);
			if (relayIP == null) { continue; }
			String countryCode = null;
			try { countryCode = IP2CountryLookup.getInstance().getCountryCode(relayIP); }
			catch (InvalidInputException e) { continue; }
			// Only two-letter codes are looked up; failed or odd lookups are skipped.
			if (countryCode == null || countryCode.length() != 2) { continue; }
			// See if a filter exists for this country
			CountryFilter tmpFilter = new CountryFilter(); 
			tmpFilter.setCountryCode(countryCode);
			// Matching uses CountryFilter.equals on a temporary filter that has only the country
			// code set.
			int pos = this.getCountryFilters().indexOf(tmpFilter);
			if (pos == -1) { continue; }
			tmpFilter = (CountryFilter)this.getCountryFilters().get(pos);
			if (tmpFilter == null) { continue; }
			// An all-IP filter scores every relay from that country; otherwise only the relay
			// equal to the sender IP scores. Two relays in a country scored 20 under an all-IP
			// filter give 40.
			if (tmpFilter.isAllIP() || relayIP.equals(trustedSenderIP)) {
				countryScore += tmpFilter.getScore();
				RulesProfile.formatReason(reason, tmpFilter.getScore(), "Message received from <b>" + tmpFilter.getCountry() + "</b>");
			}
		}
		return countryScore;
	}

	/**
	 * Checks the domain of the SMTP sender against the black list and its MX record.
	 */
	private int validateDomain(FormattedEmail email, StringBuffer reason) {
		// Uses the domain of the SMTP MAIL FROM address; an empty or missing domain scores 0.
		String domain = JavaMailWrapper.extractDomain(email.getSmtpMailFrom());
		if (domain == null || domain.isEmpty()) { return 0; }
		if (this.isDomainBlackListed(domain)) {
			// A blacklisted domain scores the threshold plus 26, 76 for a threshold of 50, which
			// alone makes the message junk from a score of 0.
			RulesProfile.formatReason(reason, this.dataHolder.getScoreThreshold() + 26, "Domain <b>" + domain + "</b> is black listed.");
			return this.dataHolder.getScoreThreshold() + 26;
		}
		String mxRecord = DNSLookup.getInstance().lookupMX(dnsServer, domain);
		// A missing MX record adds the domain validation weight itself as points, not as a
		// percentage.
		if (mxRecord.equals("NOTFOUND")) {
			RulesProfile.formatReason(reason, this.dataHolder.getDomainValidationWeight(), "No MX record found for <b>" + domain + "</b>");
			return this.dataHolder.getDomainValidationWeight();
		}
		return 0;
	}

 	/**
 	 * Runs the enabled custom filters and returns their total score.
 	 */
	private int runCustomFilters(EmailMsgHolder msgHolder,  FormattedEmail email, StringBuffer emailReason, List customFilterHits, ReportCollector collector, byte msgSource){
		int score = 0;
		

		boolean saveMetrics = msgHolder.isSaveMetrics();
		int lcid = msgHolder.getLcid();
		MessageDetail msgDetail = new MessageDetail();
		msgDetail.setMessageSource(msgSource);
		msgDetail.setSenderIP(msgHolder.getSenderIP());
		msgDetail.setSenderIsAuthenticated(msgHolder.isUserAuthenticated());
		msgDetail.setLcid(msgHolder.getLcid());
		// The whitelist test here is an exact contains, without the "*" wildcards the IP list
		// checks accept.
		if (this.dataHolder.getWhiteListedIP() != null) { msgDetail.setSenderIPWhiteListed(this.dataHolder.getWhiteListedIP().contains(msgHolder.getSenderIP()));  }
		// A sender may relay when the staging server is an open relay or the sender IP is listed
		// among its relay hosts.
		if (StagingServerConfig.getInstance().getRelayHost() != null) { msgDetail.setSenderAllowedToRelay(StagingServerConfig.getInstance().isOpenRelay() || StagingServerConfig.getInstance().getRelayHost().contains(msgHolder.getSenderIP())); }

		if (msgHolder.getSenderEmail() != null) {
			// SPF trust is looked up for the sender's lowercased domain.
			msgDetail.setTrustedBySpf(SpfTrustedDomains.getInstance().isTrusted(JavaMailWrapper.extractDomain(msgHolder.getSenderEmail().toLowerCase())));
		}
		for (int i=0; i<dataHolder.getCustomFilters().size(); i++){
			
			CustomFilter filter = (CustomFilter)dataHolder.getCustomFilters().get(i);
			if (!filter.isEnabled()) { continue; }
			try{
			
				String handle = null;

				// Track movement of this email in infinite loop detection method
				long start = System.currentTimeMillis();
				// The LoopTracker token records the filter and message, so a filter that hangs can
				// be identified; it is removed after the filter returns.
				handle = LoopTracker.getInstance().addToken("Custom Filter - " +filter.getFilterName() + ", subject: " + email.getSubject() + ", from: " + email.getFrom() + ", IP: " + email.getSendersIP(), false);
				LoggingFW.perf(1, this, filter.getFilterName());
				int filterScore = 0;
				try {
					// An exception inside a filter counts as 0 points for that filter only.
					filterScore = filter.parseMessage(email, emailReason, this, msgDetail);
				}
				catch (Exception e) {
					LoggingFW.log(Level.ERROR_INT, this, "Error occurred while processing custom filter. " + e.getMessage(), e);
				}
				LoggingFW.perf(0, this, filter.getFilterName());
				
				LoopTracker.getInstance().removeToken(handle);
				long totalTime = System.currentTimeMillis() -start;
				if (totalTime > 1 * 60 * 1000  && AppConfig.getInstance().isInHouse()) {
					LoggingFW.log(Level.WARN_INT, this, "Custom filter, " + filter.getFilterName()+ ", took more than 30 seconds to process. It took " + totalTime + " milliseconds. LCID = " + lcid );
				}
				
			
			
				LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "New score for custom filter " + filter.getFilterName() + " is " + filterScore);
				score += filterScore;
				
				//
				// Record the hit if metrics are to be saved
				if (filterScore != 0 && saveMetrics && collector != null) {
					collector.addFilterCount(filter.getFilterName(), ReportCollector.FT_CUSTOMFILTER);
					// Hits are kept as "name|milliseconds" for logCustomFilterHits.
					customFilterHits.add(filter.getFilterName() + "|" +totalTime );
				}
					
			}
			catch (Exception e){
				// Errors in a custom filter must not affect the other filters
				LoggingFW.log(Level.ERROR_INT, this, "Error occurred while processing custom filter. " + e.getMessage(), e);
			}

		}
		return score;
	}

	private int checkHeaderFilters(FormattedEmail email,  StringBuffer reason, boolean saveMetrics,  ReportCollector collector) {
		int score = 0;
		// ************************************************************************************
		// Header filter
		// ************************************************************************************
		HeaderFilter hFilter;
		for (int i=0; i<dataHolder.getHeaderFilters().size(); i++){
			hFilter = (HeaderFilter)dataHolder.getHeaderFilters().get(i);
			if (hFilter.getExpirationDate() > 0 && hFilter.getExpirationDate() < System.currentTimeMillis()) { continue; }
			String bcc = "", cc = "", to = "", contentType = "";

			// The header part picks which header is read; several values are joined with ";".
			if (hFilter.getHeaderPart() == HeaderFilter.HPART_BCC) { bcc = email.getHeader("Bcc", ";"); }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_CC) { cc = email.getHeader("Cc", ";"); }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_TO) { to = email.getHeader("To", ";"); }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_CONTENT_TYPE) { contentType = email.getHeader("Content-Type", ";"); }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_CUSTOM_HEADER){
				// Custom header filters use a copy, so the stored filter value keeps its "Name:
				// value" form. "X-Mailer: bulk" reads the X-Mailer header and matches it against
				// "bulk".
				HeaderFilter newHeader = new HeaderFilter();
				newHeader.copy(hFilter);
				hFilter = newHeader;
				String value = newHeader.getValue();
				try{
					int colonPos = value.indexOf(":");
					// A value without a colon after the first character is skipped.
					if (colonPos <= 0){
						LoggingFW.log(Level.WARN_INT, this, "A custom header is NOT in expected format. Colon is missing. " + value) ;
						continue;
					}
					String token = value.substring(0, colonPos);
					value = value.substring(colonPos+1).trim();
					hFilter.setValue(value);
					contentType = email.getHeader(token, ";");
				}
				catch (Exception e){LoggingFW.log(Level.WARN_INT, this, "Unable to handle a custom header. " + value); }
			} // Custom header
			else{ LoggingFW.log(Level.WARN_INT, this, "Invalid Header part"); }

			String compareStr = "";
			if (hFilter.getHeaderPart() == HeaderFilter.HPART_TO) { compareStr = to; }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_CC) { compareStr = cc; }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_BCC) { compareStr = bcc; }
			else if (hFilter.getHeaderPart() == HeaderFilter.HPART_CONTENT_TYPE) { compareStr = contentType;}
			else { compareStr = contentType; }
			if (compareStr == null){
				compareStr = "";
			}
			int temScore = score;
			score = applyContentFilter(compareStr, score, hFilter, hFilter.isMatchCase());
			if (score != temScore) {
				if (saveMetrics && collector != null) { collector.addFilterCount(hFilter.getValue(),  ReportCollector.FT_HEADER); }
				RulesProfile.formatReason(reason, score - temScore, "Field "+  hFilter.getHeaderPartStr() + ": " + hFilter.getOperatorString() + " <b>" + hFilter.getValueForReasonStr() + "</b> in email header.");
			}

		}
		return score;
	}
	/**
	 * Checks the sender filters and stores the report in the reason buffer
	 */
	private int checkSenderFilters(FormattedEmail email,  StringBuffer reason, boolean saveMetrics, ReportCollector collector){
		// *************************************************************************************
		// Sender Filter
		// *************************************************************************************
		int score = 0;
		String fromEmail = email.getFromEmail(); // This is the FROM: email
		String name = email.getFromName();
		String smtpMailFrom = email.getSmtpMailFrom(); // This is the smtpMailFrom
		
		boolean sendersAreSame = true;
		if (smtpMailFrom != null && smtpMailFrom.trim().length() != 0 && ! fromEmail.equalsIgnoreCase(smtpMailFrom)) {
			sendersAreSame = false;
		}
		
		//
		// Sender history score
		if (AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS) {
			// In the main program sender history sets the starting score from the From address, or
			// from MAIL FROM when the two differ and From has no history.
			SenderHistoryHolder historyHolder = this.senderHistory.getHistoryHolder(fromEmail);
			if (historyHolder == null && !sendersAreSame) { historyHolder = this.senderHistory.getHistoryHolder(smtpMailFrom); }
			if (historyHolder != null) {
				score = historyHolder.calculateScore(this.dataHolder.getSenderHistoryScore(), AppConfig.getInstance().getSenderHistoryMinCount());
				RulesProfile.formatReason(reason, score, "Outbound message were sent to <b>" + fromEmail + "</b> in the past.");
			}
		}
		
		//
		// Bypass the sender filters if the sender is one of the recipients
		String[] recipients;
		if (this.dataHolder.isBypassSenderFilterIfMatchesReceipient()) {
			recipients = email.getAllRecipients();	//To:, CC:, or BCC:
			if (recipients != null) {
				for (int i=0; i<recipients.length; i++) {
					String rec = recipients[i];
					// If the From address appears in any header recipient, case-insensitively, the
					// method returns 0 and drops the history score too.
					if (rec != null && rec.toLowerCase().indexOf(fromEmail.toLowerCase()) >= 0) { return 0; }
				}
			}
		}
		
		String emailFrom = email.getFrom(); // This is the from header

		SenderFilter sFilter;
		for (int i=0; i<dataHolder.getSenderFilters().size(); i++){
			sFilter = (SenderFilter)dataHolder.getSenderFilters().get(i);
			if (sFilter.getExpirationDate() > 0 && sFilter.getExpirationDate() < System.currentTimeMillis()) { continue; }
			int tmpScore = score;
			// One filter may add its weight up to three times: once for the From address, once for
			// a different MAIL FROM, and once for a display name not contained in the address. A
			// weight of 10 hitting both addresses adds 20.
			score = applyContentFilter(fromEmail, score, sFilter, sFilter.isMatchCase());

			if (!sendersAreSame) { score = applyContentFilter(smtpMailFrom, score, sFilter, sFilter.isMatchCase()); }
			if (name!=null && fromEmail.indexOf(name) == -1){
				score = applyContentFilter(name, score, sFilter, sFilter.isMatchCase());
			}
			if (score != tmpScore) {
				if (saveMetrics && collector != null) { collector.addFilterCount(sFilter.getValue(), ReportCollector.FT_SENDER); }
				RulesProfile.formatReason(reason, score - tmpScore, "Sender "+  sFilter.getOperatorString() + " <b>" + sFilter.getValueForReasonStr() + "</b>");
			}
			else if (emailFrom != null && emailFrom.length() > 0){
				tmpScore = score;
				if (sFilter.getValue().startsWith("mjord")) {
					System.out.println("Hello");
				}

				score = applyContentFilter(emailFrom, score, sFilter, sFilter.isMatchCase());

				if (score != tmpScore) {
					if (saveMetrics && collector != null) { collector.addFilterCount(sFilter.getValue(), ReportCollector.FT_SENDER); }
					RulesProfile.formatReason(reason, score - tmpScore, "Sender "+  sFilter.getOperatorString() + " <b>" + sFilter.getValueForReasonStr() + "</b>");
				}			
			}
		}

		return score;
	}

	private int checkSubjectFilters(FormattedEmail email,  StringBuffer reason, boolean saveMetrics, ReportCollector collector){
		int score = 0;
		// **************************************************************************************
		// Lets do subject filters now
		if (email.getSubject() == null){ return 0; }

		SubjectFilter sFilter;
		for (int i=0; i<dataHolder.getSubjectFilters().size(); i++){
			sFilter = (SubjectFilter)dataHolder.getSubjectFilters().get(i);
			if (sFilter.getExpirationDate() > 0 && sFilter.getExpirationDate() < System.currentTimeMillis()) { continue; }
			int tmpScore = score;
			// Every unexpired subject filter is applied in turn, and the weights of all matching
			// filters add up.
			score = applyContentFilter(email.getSubject(), score, sFilter, sFilter.isMatchCase());
			if (score != tmpScore) {
				if (saveMetrics && collector != null) { collector.addFilterCount(sFilter.getValue(), ReportCollector.FT_SUBJECT); }
				RulesProfile.formatReason(reason, score - tmpScore, "Subject "+  sFilter.getOperatorString() + " <b>" + sFilter.getValueForReasonStr() + "</b>");
			}

		}
		return score;
	}

	private int checkUserBuddyEnemyLists(FormattedEmail email,  StringBuffer emailReason, EmailMsgHolder msgHolder) {
		if (AppConfig.CURRENT_PROG != AppConfig.PROG_XEAMS) { return 0; }
		String sender = email.getFromEmail();
		int score = 0;
		// Without envelope recipients there are no user lists to consult.
		if (msgHolder.getRecipients() == null) { return 0; }
		for (int i=0; i<msgHolder.getRecipients().size(); i++) {
			String orgRecipient = (String)msgHolder.getRecipients().get(i);
			User user = UserManager.getInstance().getUser(orgRecipient);
			if (user == null) { user = UserManager.getInstance().getUserByEmail(orgRecipient); }
			if (user == null) {
				continue;
			}
			
			// Unauthenticated mail to a user who accepts friends only adds points unless the
			// sender is a buddy. Otherwise buddies subtract and enemies add, and both can apply.
			// Three users listing the sender as an enemy at 20 each give 60.
			if (!msgHolder.isUserAuthenticated() && user.isRestrictIncomingToFriendsOnly()) {
				if (!user.isBuddy(sender)) { 
					score += this.dataHolder.getUserBuddyEnemyScore();
					RulesProfile.formatReason(emailReason, this.dataHolder.getUserBuddyEnemyScore(), "Sender <b>" + sender + "</b> is not in buddy list");
				}
			}
			else {
				if (user.isBuddy(sender)) {
					score -= this.dataHolder.getUserBuddyEnemyScore();
					RulesProfile.formatReason(emailReason, -1*this.dataHolder.getUserBuddyEnemyScore(), "Sender <b>" + sender + "</b> is white listed by user");
				}
				if (user.isEnemy(sender)) { 
					score += this.dataHolder.getUserBuddyEnemyScore();
					RulesProfile.formatReason(emailReason, this.dataHolder.getUserBuddyEnemyScore(), "Sender <b>" + sender + "</b> is black listed by user");
				}
			}	
		}	
		return score;
	}

	private int checkRblServers(FormattedEmail email,  StringBuffer emailReason, String senderIP, boolean saveMetrics, ReportCollector collector){
		int score = 0;
		List relayIPs = email.relayServerIPCleaned(); 

		for ( int j = 0 ; j < dataHolder.getRBLServers().size(); j++){
			RBLServer rblServer = (RBLServer)dataHolder.getRBLServers().get(j);
			// Disabled RBL servers are skipped.
			if (!rblServer.isEnabled()) { continue; }



			LoggingFW.perf(1, this, "RBL check: " + rblServer.getShortName());
			for (int i=0; i<relayIPs.size(); i++){

				// Only the first IP address is checked if the server is configured that way
				if (rblServer.isFirstIPOnly()) {
					// A server set to first IP only checks just the first relay IP.
					if (i > 0) { break; }
				}
				String key = ((String)relayIPs.get(i)).toString();
				if (senderIP.trim().length() > 0) {
					//
					// The first IP is replaced with the sender IP passed by the caller
					if (i==0 && !key.equals(senderIP)) {
						key = senderIP;
						LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "First IP in the header does not match with senderIP");
					}
					// The sender IP has already been checked
					else if (i > 0 && key.equals(senderIP)) { continue; }
				}
				// Checking stops once the threshold is reached. With a threshold of 50 and servers
				// scoring 30, the second hit returns 60.
				if (score >= this.dataHolder.getScoreThreshold()){ return score; }
				String lookupKey = "";
				// The lookup name is DNSLookup.reverseIP of the address joined with the server's
				// domain; an invalid address is logged and skipped.
				try { lookupKey = DNSLookup.reverseIP(key) +"." + rblServer.getDomain(); }
				catch (InvalidInputException e) { LoggingFW.log(Level.INFO_INT, this, e.getMessage()); continue; }

				LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.rulesengine", "Looking for "+ lookupKey);
				String rblResult = DNSLookup.getInstance().lookupA(dnsServer,lookupKey);
				if (!rblResult.equals("NOTFOUND") && !rblResult.equals("ERROR")) {
					// If a result value is configured, only that result counts as a hit
					if (rblServer.getResultIfBlackListed().length() > 0) {
						if (rblServer.getResultIfBlackListed().indexOf(rblResult) >= 0){
							score += rblServer.getScore();
							if (saveMetrics && collector != null) { collector.addFilterCount(rblServer.getFullName(), ReportCollector.FT_RBLFILTER);}
							RulesProfile.formatReason(emailReason,rblServer.getScore(),  "IP Address <b>(" + key + ")</b> black-listed by " + rblServer.getFullName());
						}
					}
					else {
						score += rblServer.getScore();
						if (saveMetrics && collector != null) { collector.addFilterCount(rblServer.getFullName(), ReportCollector.FT_RBLFILTER);}
						RulesProfile.formatReason(emailReason, rblServer.getScore(),  "IP Address <b>(" + key + ")</b> black-listed by " + rblServer.getFullName());
					}
					if (score >= this.dataHolder.getScoreThreshold()){ return score; }
				}
			}
			LoggingFW.perf(0, this, "RBL check: " + rblServer.getShortName());
			if (score >= this.dataHolder.getScoreThreshold()){ return score; }
		}
		return score;

	}
	
}
