/*
 * Holds the program's settings as one shared object with a getter and setter for each setting.
 * getInstance creates it lazily and loads the config file through ConfigStore. getInstanceForWeb
 * skips the file and marks the database as the persistence store instead. Static helpers build
 * file locations from system properties: the data directory, the config directory and the keystore
 * path. Many getters substitute a default when the stored value is empty, and some write that
 * default back into the field. setDnsServer, setSmtpHeloCommand and configureSSLProperties copy
 * values into JVM system properties, so other code that reads those properties sees them.
 */
package com.velronia.xeams.config;

import app.common.CommonUtils;
import app.common.Tokenizer;
import profile.ChoreRunner;
import profile.ConfigStore;
import app.profile.ContentFetcher;
import app.profile.ProductInfo;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.PopFetcherHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration information for Xeams
 * 
 */
public class AppConfig {

	/**
	 * Mutable and shared by every thread. It starts at -1, which matches none of the PROG_
	 * constants below, until some caller assigns one of them.
	 */
	public static int CURRENT_PROG = -1;
	/**
	 * Program identifiers meant for CURRENT_PROG. Nothing in this class reads them, so their
	 * values only need to stay distinct from each other and from -1.
	 */
	public static final int PROG_XEAMS = 1;
	public static final int PROG_POP_XEAMS = 2;
	public static final int PROG_WEB_XEAMS = 3;
	public static final int PROG_CONTROL_PANEL = 4;
	public static final int PROG_WEB_SITE = 5;
	public static final int PROF_SM_STARTER = 6;

	/**
	 * Server modes kept in serverType. getServerTypeString turns them into labels, and any other
	 * value reads as "Unknown".
	 */
	public static final int ST_STAND_ALONE = 1;
	public static final int ST_FIREWALL = 2;
	public static final int ST_HYBRID = 3;
	
	/**
	 * Assigned once, when the class is initialized. It is the moment AppConfig was first touched,
	 * not necessarily when the process began. getStartTimeAsString formats this value.
	 */
	public static long SERVER_START_TIME = System.currentTimeMillis();

	/**
	 * Returns the config directory, placed under the data directory when one is set.
	 */
	public static String getConfigPath() {

		// The assignment inside the condition keeps the property value, so an unset data directory
		// is caught by the empty check. getDataDirectoryPath defaults to "" rather than null.
		String str;
		if ((str = getDataDirectoryPath()) == null || str.length() == 0) {
			// With no data directory the path is relative to the working directory. For example,
			// with "/" as FILE_SEP it is "config/".
			return "config" + CommonUtils.FILE_SEP;
		} else {
			// Example: data directory "/srv/data" and FILE_SEP "/" give "/srv/data/config/". The
			// trailing separator lets callers append a file name directly, as
			// getSSLCertificateFileName does with "velronia.cert".
			return getDataDirectoryPath() + CommonUtils.FILE_SEP + "config" + CommonUtils.FILE_SEP;
		}
	}

	/**
	 * Returns the data directory set by the xeams.data.directory system property, or an empty string.
	 * 
	 * @see #getConfigPath()
	 */
	public static String getDataDirectoryPath() {

		// Returns "" when the property is unset, never null. getConfigPath relies on this to
		// choose its relative form.
		return System.getProperty("xeams.data.directory", "");
	}

	public static String getImagePath() {
		// Relative path with no trailing separator, resolved against the working directory.
		// Callers must add a separator before a file name.
		return "webfront" + CommonUtils.FILE_SEP + "webapps" + CommonUtils.FILE_SEP + "ROOT" + CommonUtils.FILE_SEP + "images";
	}

	/**
	 * Synchronized on the class so that concurrent first callers cannot build two instances. The
	 * first call of either factory decides which constructor mode is used for the rest of the
	 * process.
	 */
	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			// Passing true makes the constructor load the config file. If that load fails, the
			// process exits.
			instance = new AppConfig(true);
		}
		return instance;
	}

	/**
	 * Shares the same singleton as getInstance. If getInstance ran first, this returns that
	 * instance unchanged, without setting the database flag below.
	 */
	public static synchronized AppConfig getInstanceForWeb() {
		if (instance == null) {
			// Passing false skips loading the config file, so every field keeps its initializer or
			// Java default until a setter changes it.
			instance = new AppConfig(false);
			// Only a freshly created web instance gets this flag. Later calls skip the whole
			// block.
			instance.setDbUsedForPersistence(true);
		}
		return instance;
	}

	/**
	 * The javax.net.ssl.keyStore property takes precedence over the default "velronia.cert" in
	 * the config directory. With bDownload set, a missing file is fetched once from the product
	 * download URL. If the fetch fails, the error is only logged and the same path is still
	 * returned, so callers must not assume the file exists.
	 */
	public static String getSSLCertificateFileName(boolean bDownload) {
		
		// The system property wins when it is set. Otherwise the name is the config directory plus
		// "velronia.cert", for example "config/velronia.cert" when no data directory is set.
		String filename = System.getProperty("javax.net.ssl.keyStore", getConfigPath() + "velronia.cert");
		if (bDownload) {
			File fl = new File(filename);
			// The download is tried only when the file is absent, so an existing keystore is never
			// overwritten here.
			if (!fl.exists()) {
				try {
					// Fetches the bytes from the download URL with the file name appended and
					// writes them to the resolved path.
					CommonUtils.saveBytesToFile(fl, ContentFetcher.fetch(ProductInfo.getDownloadUrl() + "velronia.cert"));
				} catch (VelroniaException e) {
					LoggingFW.log(40000, "AppConfig", "Unable to fetch ssl cert file from " + ProductInfo.getProductName() + "'s web site");
				}
			}
		}
		// Returned whether or not the file exists or the download succeeded.
		return filename;
	}
	
	/**
	 * Returns a user-friendly startup time via using CommonUtils.formatDate().
	 */
	public static String getStartTimeAsString() {
		// Formats the class-initialization time held in SERVER_START_TIME, not the time of this
		// call.
		return CommonUtils.formatDate(SERVER_START_TIME);
	}

	/**
	 * Shared singleton, guarded by the class lock in getInstance and getInstanceForWeb. It stays
	 * null until one of them runs.
	 */
	private static AppConfig instance = null;

	private String adminEmail;

	private boolean allowEmailAssociationByUsers;

	private boolean allowRemoteRestart;

	private boolean allowSmtpAuthOnPrimary;

	private boolean allowSmtpAuthOnSecondary;

	private boolean appendNdrHeader;

	private int archiveAfter;

	private boolean archiveGood;

	private boolean archivePossible;

	private boolean archiveSpam;

	private boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport;

	private boolean asychProcessingForStaging;

	/**
	 * Initial values in this class, such as 50 here, apply only until a setter overwrites them.
	 * The web instance never loads the file, so it keeps these values.
	 */
	private int authUserMessageThreshold = 50;

	private boolean autoFixUserRepository;

	private int autoTrimCachePercent;

	private boolean autoUpdateEnabled;

	private boolean autoUpdateNotificationEnabled;

	private String catchAllRecipient;

	/**
	 * Read and written only through getCd and setCd, whose names differ from the field's.
	 */
	private long cdTimestamp;

	/**
	 * Email address from which challenge response messages are sent.
	 */
	private String challengeResponseEmail;

	/**
	 * Global switch for the challenge response feature.
	 */
	private boolean challengeResponseEnabled;

	/**
	 * Score that a message must equal or exceed before a challenge is generated.
	 */
	private int challengeResponseThreshold;

	/**
	 * chore runner
	 */
	private boolean chore;

	/**
	 * ClamAV host
	 */
	private String clamAVHost;

	/**
	 * ClamAV port
	 */
	private int clamdPort;

	/**
	 * Used by "old" version of the clustering code
	 */
	private boolean clusteringEnabledOld;

	/**
	 * Used by "old" version of the clustering code
	 */
	private boolean clusterMasterOld;

	// Used to indicate if the compact view should be enabled for viewing e-mails
	private boolean compactView;

	private String cpuMonitorPath;

	/**
	 * CSRF Filtering values <ul> <li>0=disabled (Default)</li> <li>1=logging only</li> <li>2=filtering enabled</li> </ul>
	 */
	private int csrfFilteringDisabled;
	/**
	 * JDBC URL of the database.
	 */
	private String dbUrl;

	/**
	 * Indicates if the database is used for persistence. Set to true for the web instance.
	 */
	private boolean dbUsedForPersistence;

	/**
	 * Used to determine if the message should be displayed using HTML representation or in plain text.
	 */
	private boolean displayPlainMessagesForUserMarkings;

	/**
	 * Used to determine if the view message screen displays the raw code.
	 */
	private boolean displayRawCodeInViewMessage;

	/**
	 * Default DNS Server that Xeams should use if required.
	 */
	private String dnsServer = "";

	/**
	 * donate determines what type of messages are reported, as bit flags:
	 * <p>
	 * 1 = spam<br>
	 * 2 = possible spam<br>
	 * 4 = good<br>
	 */
	private int donate;

	private String donationEmail;

	private boolean donationsAccepted;

	private String emailLogFileName;

	/**
	 * Starts at 100 until a setter assigns another value. The unit is not set anywhere in this
	 * class.
	 */
	private int freeDiskThreshold = 100;

	/**
	 * goodSubject specifies the subject tag for an email that does not meet spam criteria.
	 */
	private String goodSubject;

	private boolean greyListingEnabledForProxy;

	private boolean greyListingEnabledForStaging;

	private boolean honeyPot;

	private boolean httpProxyEnabled;

	private String httpProxyHost;

	private int httpProxyPort;

	private String httpProxyPwd;

	private String httpProxyUid;

	private int imapPort;

	private int imapSSLPort;

	private boolean includePossibleSpamInDailyReport;

	private boolean includeRecipientInLiveUpdate;

	/**
	 * Starts at 5 until setIncorrectPasswordThreshold changes it.
	 */
	private int incorrectPasswordThreshold = 5;

	private int independentRepository;

	private boolean inHouse;

	private boolean initialSetupDone;

	private boolean isExchange55;

	/**
	 * JDBC driver class name.
	 */
	private String jdbcClassName;

	private int junkRepositoryThreshold;

	private String jvmPath;

	private long lad;

	// Time when the administrator was last asked about Xeams AD
	private long lastAskedForXeamsAd;

	private boolean ldapIntegratedUser;

	private boolean ldapLookupRequired;

	/**
	 * Backs both getLdapPwd and getEncryptedLdapPwd, and both setLdapPwd and setEncryptedLdapPwd
	 * write it. A value stored through one pair is therefore read back through the other.
	 */
	private String ldapPwd;

	private String ldapRootName; // Old property. This is being replaced with ldapBaseDN

	private String ldapBaseDN;

	/**
	 * Starts at 500 until setLdapScore changes it.
	 */
	private int ldapScore = 500;

	private String ldapServerHost; // Address of the primary AD server

	private String ldapUser; // User name used to log into the AD server

	private boolean ldapUseInSmtpRcptTo; // Old property used to indicate whether to validate a user in the Rcpt To SMTP command

	
	private String additionalLdapObjects;
	
	
	private boolean logConsoleStatements;

	private int loggingConfiguration;

	private boolean loginCreationDisabled;

	private String machineDomainName;

	private String manualReportSender;

	private String masterReportRecipient;

	private int maxConnections;

	private int maxEmailSize;

	private int maxRecipientsPerConnection;

	/**
	 * Maximum score for messages to be included in junk/possible junk reports.
	 */
	private int maxScoreForReports;

	/**
	 * Bit flags recording which changed defaults modifiedDefaults has already applied. Bit value 1
	 * is used for the asynchronous SMTP proxy default.
	 */
	private long modifiedFlagsBitmap;

	private boolean multiDomain;

	private boolean ndrIncludeBodyEnabled;

	private boolean ndrOnlyForOutboundEmails;

	private String ntServiceCommand;

	private int numDaysToDisplayMessagesWithoutSearch;

	private int numDaysToHoldGoodMessages;

	private int numDaysToHoldJunkMessages;

	private int numDaysToHoldPossibleJunk;

	private boolean office365ExcludedFromGreyListing;

	private String password;

	private int pop3Port;

	private int pop3SSLPort;

	private boolean popFetchEnabled;

	private int popFetchInterval;

	/**
	 * The constructor creates this list, with an initial capacity of 10, so it is never null
	 * unless setPopFetchList is given null.
	 */
	private List<PopFetcherHolder> popFetchList;

	private int port;

	/**
	 * possibleSpamSubject specifies the subject tag for an email that meets possible spam criteria.
	 */
	private String possibleSpamSubject;

	private int proxyNoopInterval;

	/**
	 * Default SMTP port 25 until setProxySmtpPort changes it.
	 */
	private int proxySmtpPort = 25;

	/**
	 * Starts at -1, which is outside the valid port range, until setProxySmtpPort2 assigns a port.
	 */
	private int proxySmtpPort2 = -1;

	/**
	 * Starts as an empty string rather than null.
	 */
	private String readNewsId = "";

	private boolean rejectEmailsForInvalidUsers;

	private boolean replaceExistingLocalUserWhenAddingAdUser;

	private boolean replaceNullsWithSpaceBeforeParsing;

	private String reportersEmailAddress;

	private String reportersName;

	private int restartAfterXHours;

	private boolean retainOlderReportsInMemory;

	private boolean rewriteEmailBeforeSending;

	private String rmiBindingHost;

	private int rmiLookupPort;

	private int rmiMasterPort;

	private int rmiSlavePort;

	private boolean saveProcessingEmails;

	private int secureWebServerPort;

	private boolean sendAutoUpdateNotification;

	private boolean sendSMTPErrorWhenQuarantined;

	private int senderHistoryLimit;

	private int senderHistoryMinCount;

	private String serialNumber;

	private int serverType;

	private boolean sharedBayesian;

	private boolean skipInitialMessageCache;

	private boolean smtpAuthRequired;

	private String smtpErrorMessage;

	private String smtpHeloCommand;

	private String smtpHost;

	private String smtpPassword;

	private String smtpProxyBindIP;

	/**
	 * SMTP Proxy async mode.
	 */
	private boolean smtpProxyIsAsync = true;

	/**
	 * Enabled by default, unlike most boolean settings here, which start false.
	 */
	private boolean smtpProxyServerEnabled = true;

	private int smtpRetryCount;

	private int smtpRetryInterval;

	private String smtpSignature;

	private String smtpUser;

	private int socketLingerTime;

	private String spamSubject;

	private String sslCertificateFileName;

	private String sslCertificatePassword;

	private String sslCertKeystoreType;

	/**
	 * stagingNDREnabled indicates if Xeams generates staging NDR emails.
	 * 
	 * @see #stagingNDREmail
	 */
	private boolean stagingNDREnabled;

	/**
	 * stagingNDREmail is the from email address for messages bounced by Xeams.
	 */
	private String stagingNDREmail;

	private boolean stagingServerEnabled;

	/**
	 * These three flags are explicitly false, which is the same value Java would assign anyway.
	 */
	private boolean startTLS4ProxyEnabled = false;

	private boolean startTLSEnabled = false;

	private boolean statusEmailNotification = false;

	private boolean submitPhishing;

	private String synaManHost;

	/**
	 * Fixed initial address, kept until setTargetSmtpHost replaces it. getTargetSmtpHostFirstPref
	 * reads this field through getTargetSmtpHost.
	 */
	private String targetSmtpHost = "199.199.199.199";

	/**
	 * Port 25 until setTargetSmtpPort changes it.
	 */
	private int targetSmtpPort = 25;

	private boolean tomcatStartedOnSecurePort = false;

	private String userId;

	private boolean verifyWithExchange;

	private int viewMessageRecPerPage;

	/**
	 * If vmParams is missing, set the value to "-Xmx512m -DLoggingConfigFile=logconfig.xml" in getter
	 */
	private String vmParams;

	/**
	 * Indicates if an external watchdog program is used to monitor Xeams for errors
	 */
	private boolean watchdogEnabled;

	private int webServerPort;

	private boolean xeamsAdEnabled;

	private boolean dheeth;
	
	/**
	 * When loadConfigFile is true the configuration file is loaded and the program exits if it cannot be read.
	 * 
	 * @param loadConfigFile
	 */
	private AppConfig(boolean loadConfigFile) {
		
		// Created before the load below, so the list already exists when configStore.load receives
		// this object.
		popFetchList = new ArrayList<PopFetcherHolder>(10);

		// False for the web instance, which relies on its field defaults and the database flag
		// instead.
		if (loadConfigFile) {
			ConfigStore configStore = new ConfigStore();
			// ConfigStore fills this same object's fields, so load must run after the list above
			// is created.
			boolean bStatus = configStore.load(this);
			if (!bStatus) {
				System.err.println("Could not read Xeams configuration file. Server will now exit");
				// The process terminates here with exit status 0, after printing a message to
				// standard error. No AppConfig is returned to the caller.
				System.exit(0);
			}
		}
	}

	/**
	 * Always returns false in the code shown here.
	 */
	public boolean appendDisclaimer() {
		return false;
	}

	/**
	 * Copies SSL settings from this object into JVM system properties, so they reach code that
	 * reads those properties. Values that are null or only whitespace leave the corresponding
	 * properties untouched.
	 */
	public void configureSSLProperties() {

		// A non-blank file name overrides any keystore property set earlier.
		if (sslCertificateFileName != null && sslCertificateFileName.trim().length() > 0) {
			System.setProperty("javax.net.ssl.keyStore", sslCertificateFileName);
		} else {
			// With no configured name, the field takes the resolved default, either the existing
			// keystore property or the config-directory file. Passing false means no download is
			// attempted.
			sslCertificateFileName = AppConfig.getSSLCertificateFileName(false);
		}
		if (sslCertificatePassword != null && sslCertificatePassword.trim().length() > 0) {
			// The password goes into two properties: the standard JSSE one and a second name that
			// other code can read.
			System.setProperty("javax.net.ssl.keyStorePassword", sslCertificatePassword);
			System.setProperty("SSLCertificatePassword", sslCertificatePassword);
		}
		if (sslCertKeystoreType != null && sslCertKeystoreType.trim().length() > 0) {
			// The keystore type is likewise written to both the standard property and
			// KeystoreTypeForTC. getSslCertKeystoreType falls back to KeystoreTypeForTC.
			System.setProperty("javax.net.ssl.keyStoreType", sslCertKeystoreType);
			System.setProperty("KeystoreTypeForTC", sslCertKeystoreType);
		}
	}

	public String getAdditionalLdapObjects() {
		return additionalLdapObjects;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	/**
	 * Returns the app.root.directory system property, falling back to user.dir.
	 */
	public String getAppRootDirectory() {

		String root;
		// Uses the app.root.directory property when set, otherwise the JVM's user.dir, which is
		// normally the working directory.
		root = System.getProperty("app.root.directory", System.getProperty("user.dir"));
		return root;
	}

	public int getArchiveAfter() {
		return archiveAfter;
	}

	public int getAuthUserMessageThreshold() {
		return authUserMessageThreshold;
	}

	public int getAutoTrimCachePercent() {
		return autoTrimCachePercent;
	}

	public String getBindingOptionsForSmtpProxy() {
		// The stored bind IP, which may be null, is passed through HostNameResolver, which
		// produces the option string.
		return HostNameResolver.formatBindingOption(getSmtpProxyBindIP());
	}

	public String getCatchAllRecipient() {
		return catchAllRecipient;
	}

	/**
	 * Same value as the cdTimestamp field. The accessor name is shorter than the field name.
	 */
	public long getCd() {
		return cdTimestamp;
	}

	public String getChallengeResponseEmail() {
		return challengeResponseEmail;
	}

	public int getChallengeResponseThreshold() {
		return challengeResponseThreshold;
	}

	public String getClamAVHost() {
		return this.clamAVHost;
	}

	public int getClamdPort() {
		return this.clamdPort;
	}

	public String getCpuMonitorPath() {
		return cpuMonitorPath;
	}

	public int getCsrfFilteringDisabled() {
		return csrfFilteringDisabled;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getDisclaimerHtml(String disclaimer) {

		// Wraps the given text in a pre element so its line breaks and spacing show in HTML.
		return "<pre>" + disclaimer + "</pre>";
	}

	public String getDisclaimerX() {

		// Builds the footer text with the web site host from ProductInfo at call time.
		return "-------------------------------------------------------\r\n" + "You don't pay to get spam, why pay to clean it.\n" + "Visit http://"
				+ ProductInfo.getWebSiteHost() + " for details and free downloads.\r\n"
				+ "-------------------------------------------------------";

	}

	public String getDnsServer() {
		return dnsServer;
	}

	public int getDonate() {
		return donate;
	}

	public String getDonationEmail() {
		// A null or blank stored address falls back to "donations@" plus the product domain name.
		return donationEmail != null && donationEmail.trim().length() != 0 ? donationEmail : ("donations@" + ProductInfo.getDomainName());
	}

	public String getEmailLogFileName() {
		// Converts null to "", so callers can test length without a null check.
		return emailLogFileName == null ? "" : emailLogFileName;
	}

	public String getEncryptedLdapPwd() {
		// Reads the same field as getLdapPwd. No conversion happens here.
		return this.ldapPwd;
	}

	public int getFreeDiskThreshold() {
		return freeDiskThreshold;
	}

	public String getGoodSubject() {
		return goodSubject;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	public String getHttpProxyPwd() {
		return httpProxyPwd;
	}

	public String getHttpProxyUid() {
		return httpProxyUid;
	}

	public int getImapPort() {
		return imapPort;
	}

	public int getImapSSLPort() {
		return imapSSLPort;
	}

	public int getIncorrectPasswordThreshold() {
		return incorrectPasswordThreshold;
	}

	public int getIndependentRepository() {
		return independentRepository;
	}

	public String getJdbcClassName() {
		return this.jdbcClassName;
	}

	public int getJunkRepositoryThreshold() {
		return junkRepositoryThreshold;
	}

	public String getJvmPath() {
		return this.jvmPath;
	}

	public long getLad() {
		return lad;
	}

	public long getLastAskedForXeamsAd() {
		return lastAskedForXeamsAd;
	}

	public String getLdapBaseDN() {
		return ldapBaseDN;
	}

	public String getLdapPwd() {
		return ldapPwd;
	}

	public String getLdapRootName() {
		return ldapRootName;
	}

	public int getLdapScore() {
		return ldapScore;
	}

	public String getLdapServerHost() {
		return ldapServerHost;
	}

	public String getLdapUser() {
		return ldapUser;
	}

	public int getLoggingConfiguration() {
		return loggingConfiguration;
	}

	public String getMachineDomainName() {
		// A null or blank stored name falls back to ProductInfo's domain name. The field itself is
		// left unchanged.
		return machineDomainName == null || machineDomainName.trim().length() == 0 ? ProductInfo.getDomainName() : machineDomainName;
	}

	public String getManualReportSender() {
		return manualReportSender;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public int getMaxEmailSize() {
		return maxEmailSize;
	}

	public int getMaxMemory() {
		// Extracts the heap size from the -Xmx option in vmParams. For "-Xmx512m
		// -DLoggingConfigFile=logconfig.xml" the match is "-Xmx512", and the result is 512.
		String controlStr = "-Xmx";
		// Reads the field directly rather than through getVmParams. The -Xmx512m default is used
		// only if getVmParams has already filled the field.
		String str = HostNameResolver.findMatch(vmParams, controlStr + "[0-9]{1,5}");
		if (str == null || str.length() == 0) {
			// -1 signals that no -Xmx option with 1 to 5 digits was found.
			return -1;
		}

		try {
			// Drops the four characters of "-Xmx" and parses the digits that remain. The unit
			// suffix, such as m, is not part of the match.
			return Integer.parseInt(str.substring(controlStr.length()));
		} catch (NumberFormatException e) {
			System.err.println("Unable to parse VM Params. (" + vmParams + "). " + e.getMessage());
		}
		// Reached only when parsing fails. The failure is reported on standard error and signalled
		// by the same -1 as a missing option.
		return -1;
	}

	public int getMaxRecipientsPerConnection() {
		return maxRecipientsPerConnection;
	}

	public int getMaxScoreForReports() {
		return this.maxScoreForReports;
	}

	public String getNtServiceCommand() {
		// A configured command always wins, on any operating system.
		if (ntServiceCommand != null && ntServiceCommand.trim().length() != 0) {
			return ntServiceCommand;
		} else {
			// The OS name is lower-cased so the "windows" test does not depend on case.
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.indexOf("windows") >= 0) {
				// Fixed service start command used on Windows when nothing is configured.
				return "net start Xeams";
			}
		}
		// Non-Windows systems with no configured command get an empty string, never null.
		return "";
	}

	public int getNumDaysToDisplayMessagesWithoutSearch() {
		return numDaysToDisplayMessagesWithoutSearch;
	}

	public int getNumDaysToHoldGoodMessages() {
		return numDaysToHoldGoodMessages;
	}

	public int getNumDaysToHoldJunkMessages() {
		return numDaysToHoldJunkMessages;
	}

	public int getNumDaysToHoldPossibleJunk() {
		return numDaysToHoldPossibleJunk;
	}

	public String getPassword() {
		return password;
	}

	public int getPop3Port() {
		return pop3Port;
	}

	public int getPop3SSLPort() {
		return pop3SSLPort;
	}

	public int getPopFetchInterval() {
		return popFetchInterval;
	}

	public List<PopFetcherHolder> getPopFetchList() {
		return popFetchList;
	}

	public int getPort() {
		return port;
	}

	public String getPossibleSpamSubject() {
		return possibleSpamSubject;
	}

	public int getProxyNoopInterval() {
		return proxyNoopInterval;
	}

	public int getProxySmtpPort() {
		return proxySmtpPort;
	}

	public int getProxySmtpPort2() {
		return this.proxySmtpPort2;
	}

	public String getReadNewsId() {
		return readNewsId;
	}

	public String getReportersEmailAddress() {
		return this.reportersEmailAddress;
	}

	public String getReportersName() {
		return this.reportersName;
	}

	public int getRestartAfterXHours() {
		return restartAfterXHours;
	}

	public String getRmiBindingHost() {
		return rmiBindingHost;
	}

	public int getRmiLookupPort() {
		return rmiLookupPort;
	}

	public int getRmiMasterPort() {
		return rmiMasterPort;
	}

	public int getRmiSlavePort() {
		return rmiSlavePort;
	}

	public int getSecureWebServerPort() {
		return secureWebServerPort;
	}

	public int getSenderHistoryLimit() {
		// A zero or negative limit is replaced by 30 and written back into the field. For example,
		// 0 becomes 30, and every later call sees 30 until a setter changes it.
		if (senderHistoryLimit <= 0) {
			senderHistoryLimit = 30;
		}
		return senderHistoryLimit;
	}

	public int getSenderHistoryMinCount() {
		return senderHistoryMinCount;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getServerType() {
		return serverType;
	}

	public String getServerTypeString() {
		// Maps ST_STAND_ALONE, ST_FIREWALL and ST_HYBRID to labels. Any other value, including the
		// default 0, gives "Unknown".
		return (serverType == ST_STAND_ALONE) ? "Stand Alone" : ((serverType == ST_FIREWALL) ? "Spam Firewall" : ((serverType == ST_HYBRID) ? "Hybrid Mode" : "Unknown"));
	}

	public String getSmtpErrorMessage() {
		return smtpErrorMessage;
	}

	public String getSmtpHeloCommand() {
		// The system property is copied only when it is non-empty and the field is null or blank.
		// For example, after setSmtpHeloCommand("mx.a") and then setSmtpHeloCommand(""), the
		// property still holds "mx.a", so this getter returns "mx.a" and stores it again.
		if (System.getProperty("mail.smtp.localhost", "").length() > 0 && (smtpHeloCommand == null || smtpHeloCommand.trim().length() == 0)) {
			smtpHeloCommand = System.getProperty("mail.smtp.localhost");
		}
		return smtpHeloCommand;
	}

	public String getSmtpHost() {
		// A null or blank field gives "localhost". This also covers whitespace-only values, which
		// setSmtpHost stores as they are.
		return smtpHost == null || smtpHost.trim().length() == 0 ? "localhost" : smtpHost;
	}

	public String getSmtpPassword() {
		return this.smtpPassword;
	}

	public String getSmtpProxyBindIP() {
		return smtpProxyBindIP;
	}

	public int getSmtpRetryCount() {
		return smtpRetryCount;
	}

	public int getSmtpRetryInterval() {
		return smtpRetryInterval;
	}

	public String getSmtpSignature() {
		return smtpSignature;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public int getSocketLingerTime() {
		return socketLingerTime;
	}

	public String getSpamSubject() {
		return spamSubject;
	}

	public String getSslCertificateFileName() {
		// A null or empty field falls back to the static lookup without download. The result is
		// not stored, so the field stays empty.
		return sslCertificateFileName == null || sslCertificateFileName.length() == 0 ? AppConfig.getSSLCertificateFileName(false) : sslCertificateFileName;
	}

	/**
	 * Returns the password used to unlock the certificate keystore
	 * 
	 */
	public String getSslCertificatePassword() {

		// The fallback is written into the field, so the property or the literal default is read
		// only on the first call that finds the field empty.
		if (sslCertificatePassword == null || sslCertificatePassword.length() == 0) {
			// Uses the standard JSSE password property when present, otherwise the fixed default
			// "password".
			sslCertificatePassword = System.getProperty("javax.net.ssl.keyStorePassword", "password");
		}
		return this.sslCertificatePassword;
	}

	/**
	 * Returns the keystore type, falling back to the KeystoreTypeForTC system property.
	 */
	public String getSslCertKeystoreType() {

		if (sslCertKeystoreType == null || sslCertKeystoreType.length() == 0) {
			// Falls back to the property that configureSSLProperties writes. If that property is
			// unset, the field becomes "" and the fallback is retried on the next call.
			sslCertKeystoreType = System.getProperty("KeystoreTypeForTC", "");
		}
		return this.sslCertKeystoreType;
	}

	public String getStagingNDREmail() {
		return stagingNDREmail;
	}

	public boolean getStagingNDREnabled() {
		return stagingNDREnabled;
	}

	public String getSynaManHost() {

		return this.synaManHost;
	}

	public String getSynaManPlug() {
		// Only the exact string "true" hides the message. Any other value, or an unset property,
		// keeps it.
		if (System.getProperty("HideSynaMan", "false").equals("true")) {
			return "";
		}
		return "Try using an alternate mechanism, such as SynaMan - visit http://filesharing.example for details.";
	}

	public String getTargetSmtpHost() {
		return targetSmtpHost;
	}

	/**
	 * Returns the first host of a list in targetSmtpHost, or the whole value when it holds no
	 * list. Null gives "".
	 */
	public String getTargetSmtpHostFirstPref() {

		String targetHostStr = getTargetSmtpHost();
		if (targetHostStr == null) {
			return "";
		} else if (targetHostStr.indexOf(',') > 0) {
			Tokenizer tokenizer = new Tokenizer(targetHostStr, ",");
			// A comma takes priority over "|". For example, "a|b,c" splits on the comma, and
			// element 0 is "a|b".
			return tokenizer.get(0);
		} else if (targetHostStr.indexOf('|') > 0) {
			Tokenizer tokenizer = new Tokenizer(targetHostStr, "|");
			// Only reached when there is no comma after position 0. For "h1|h2", element 0 from
			// the tokenizer is returned.
			return tokenizer.get(0);
		} else {
			return targetHostStr;
		}
	}

	public int getTargetSmtpPort() {
		return targetSmtpPort;
	}

	// used as login
	public String getUserId() {
		return userId;
	}

	public int getViewMessageRecPerPage() {
		return viewMessageRecPerPage;
	}

	public String getVmParams() {
		// A null or blank value is replaced by the default options and written back into the
		// field, so the stored value changes on the first read.
		if (vmParams == null || vmParams.trim().length() == 0) {
			vmParams = "-Xmx512m" + " -DLoggingConfigFile=logconfig.xml";
		}
		return vmParams;
	}

	public int getWebServerPort() {
		return webServerPort;
	}

	public boolean isAllowEmailAssociationByUsers() {
		return allowEmailAssociationByUsers;
	}

	public boolean isAllowRemoteRestart() {
		return allowRemoteRestart;
	}

	public boolean isAllowSmtpAuthOnPrimary() {
		return allowSmtpAuthOnPrimary;
	}

	public boolean isAllowSmtpAuthOnSecondary() {
		return allowSmtpAuthOnSecondary;
	}

	public boolean isAppendNdrHeader() {
		return appendNdrHeader;
	}

	public boolean isArchiveGood() {
		return this.archiveGood;
	}

	public boolean isArchivePossible() {
		return this.archivePossible;
	}

	public boolean isArchiveSpam() {
		return this.archiveSpam;
	}

	public boolean isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() {
		return askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
	}

	public boolean isAsychProcessingForStaging() {
		return this.asychProcessingForStaging;
	}

	public boolean isAutoFixUserRepository() {
		return autoFixUserRepository;
	}

	public boolean isAutoUpdateEnabled() {
		return autoUpdateEnabled;
	}

	public boolean isAutoUpdateNotificationEnabled() {
		return autoUpdateNotificationEnabled;
	}

	public boolean isChallengeResponseEnabled() {
		return challengeResponseEnabled;
	}

	public boolean isChore() {
		return chore;
	}

	public boolean isClusteringEnabledOld() {
		return clusteringEnabledOld;
	}

	public boolean isClusterMasterOld() {
		return clusterMasterOld;
	}

	public boolean isClusterMasterEnabledOld() {
		// Master mode needs both clustering and the master flag. The slave check below takes
		// clustering together with the negated flag, so at most one of the two is true.
		return clusteringEnabledOld && clusterMasterOld;
	}

	public boolean isClusterSlaveEnabledOld() {
		return clusteringEnabledOld && !clusterMasterOld;
	}

	public boolean isCompactView() {
		return compactView;
	}

	public boolean isCsrfFilteringEnabled() {
		// Only the value 2 turns filtering on, whatever the field's name says. The value 1, which
		// is logging only, and the default 0 both return false.
		return (csrfFilteringDisabled == 2) ? true : false;
	}

	public boolean isDbUsedForPersistence() {
		return dbUsedForPersistence;
	}

	public boolean isDev() {
		// Checks for isDev.txt in the working directory on every call, so creating or deleting the
		// file changes the result without a restart.
		return new File("isDev.txt").exists();
	}

	public boolean isDheeth() {
		return dheeth;
	}

	public boolean isDisplayPlainMessagesForUserMarkings() {
		return displayPlainMessagesForUserMarkings;
	}

	public boolean isDisplayRawCodeInViewMessage() {
		return displayRawCodeInViewMessage;
	}

	public boolean isDonateGood() {
		// Zero and negative values mean nothing is donated. Otherwise bit 4 is tested. For
		// example, donate 5 (4 plus 1) gives true here and in isDonateSpam, but false in
		// isDonatePossibleSpam.
		return (donate <= 0) ? false : (((donate & 4) == 4) ? true : false);
	}

	public boolean isDonatePossibleSpam() {
		// Same rule as isDonateGood, but for bit 2.
		return (donate <= 0) ? false : (((donate & 2) == 2) ? true : false);
	}

	public boolean isDonateSpam() {
		// Same rule, but for bit 1.
		return (donate <= 0) ? false : (((donate & 1) == 1) ? true : false);
	}

	public boolean isDonationsAccepted() {
		return donationsAccepted;
	}

	public boolean isGreyListingEnabledForProxy() {
		return greyListingEnabledForProxy;
	}

	public boolean isGreyListingEnabledForStaging() {
		return greyListingEnabledForStaging;
	}

	public boolean isHoneyPot() {
		return honeyPot;
	}

	public boolean isHttpProxyEnabled() {
		return httpProxyEnabled;
	}

	public boolean isIncludePossibleSpamInDailyReport() {
		return includePossibleSpamInDailyReport;
	}

	public boolean isIncludeRecipientInLiveUpdate() {
		return includeRecipientInLiveUpdate;
	}

	/**
	 * @return Returns the inHouse.
	 */
	public boolean isInHouse() {
		return inHouse;
	}

	public boolean isInitialSetupDone() {
		return initialSetupDone;
	}

	public boolean isIsExchange55() {
		return isExchange55;
	}

	public boolean isLdapIntegratedUser() {
		return ldapIntegratedUser;
	}

	public boolean isLdapLookupRequired() {
		return this.ldapLookupRequired;
	}

	public boolean isLdapUseInSmtpRcptTo() {
		return ldapUseInSmtpRcptTo;
	}

	public boolean isLogConsoleStatements() {
		return logConsoleStatements;
	}

	public boolean isLoginCreationDisabled() {
		return loginCreationDisabled;
	}

	public boolean isMultiDomain() {
		return multiDomain;
	}

	public boolean isNDRIncludeBodyEnabled() {
		return ndrIncludeBodyEnabled;
	}

	public boolean isNdrOnlyForOutboundEmails() {
		return this.ndrOnlyForOutboundEmails;
	}

	public boolean isOffice365ExcludedFromGreyListing() {
		return office365ExcludedFromGreyListing;
	}

	public boolean isPopFetchEnabled() {
		return popFetchEnabled;
	}

	public boolean isRejectEmailsForInvalidUsers() {
		return this.rejectEmailsForInvalidUsers;
	}

	public boolean isReplaceExistingLocalUserWhenAddingAdUser() {
		return replaceExistingLocalUserWhenAddingAdUser;
	}

	public boolean isReplaceNullsWithSpaceBeforeParsing() {
		return replaceNullsWithSpaceBeforeParsing;
	}

	public boolean isRetainOlderReportsInMemory() {
		return retainOlderReportsInMemory;
	}

	public boolean isRewriteEmailBeforeSending() {
		return rewriteEmailBeforeSending;
	}

	public boolean isSaveProcessingEmails() {
		return saveProcessingEmails;
	}

	public boolean isSendAutoUpdateNotification() {
		return sendAutoUpdateNotification;
	}

	public boolean isSendSMTPErrorWhenQuarantined() {
		return sendSMTPErrorWhenQuarantined;
	}

	public boolean isSharedBayesian() {
		return sharedBayesian;
	}

	public boolean isSkipInitialMessageCache() {
		return skipInitialMessageCache;
	}

	public boolean isSmtpAuthRequired() {
		return smtpAuthRequired;
	}

	public boolean isSmtpProxyIsAsync() {
		return smtpProxyIsAsync;
	}

	public boolean isSmtpProxyServerEnabled() {
		return smtpProxyServerEnabled;
	}

	public boolean isStagingServerEnabled() {
		return stagingServerEnabled;
	}

	public boolean isStartTLS4ProxyEnabled() {
		return startTLS4ProxyEnabled;
	}

	public boolean isStartTLSEnabled() {
		return startTLSEnabled;
	}

	public boolean isStatusEmailNotification() {
		return statusEmailNotification;
	}

	public boolean isSubmitPhishing() {
		return submitPhishing;
	}

	public boolean isSynaManEnabled() {
		// True for any host that is not null and contains more than whitespace. No check is made
		// on the host's format.
		return synaManHost != null && !synaManHost.trim().isEmpty();
	}

	public boolean isTomcatStartedOnSecurePort() {
		return tomcatStartedOnSecurePort;
	}

	public boolean isVerifyWithExchange() {
		return this.verifyWithExchange;
	}

	public boolean isWatchdogEnabled() {
		return watchdogEnabled;
	}

	public boolean isXeamsAdEnabled() {
		return xeamsAdEnabled;
	}

	/**
	 * Refreshes the global AppConfig from the config file
	 * 
	 * @return true if the configuration was loaded successfully
	 */
	public boolean refresh() {
		// A new ConfigStore is created for each refresh. No store is kept between calls.
		ConfigStore configStore = new ConfigStore();
		boolean bStatus = configStore.load(this);
		if (!bStatus) {
			return false;
		}

		return true;
	}

	/**
	 * Applies changed coded defaults once, tracked by modifiedFlagsBitmap, and saves the configuration if anything changed.
	 */
	public void modifiedDefaults() {

		// Tracks whether any default was applied during this call, so the file is written only
		// when something changed.
		boolean bDirty = false;
		// Change the defaults here
		if ((modifiedFlagsBitmap & 1) != 1) {
			// Sets the new default only if bit value 1 is still clear. Once the bit is recorded
			// and saved, later runs leave a user's own choice alone. For example, a bitmap of 0
			// becomes 1 with async set to true, and a bitmap of 1 skips this block.
			smtpProxyIsAsync = true;
			modifiedFlagsBitmap = modifiedFlagsBitmap | 1;
			bDirty = true;
		}
		if (bDirty) {
			// The save includes the updated bitmap, which is what stops the default from being
			// applied again on the next start.
			saveConfig(); // Because something has changed
		}
	}

	public boolean saveConfig() {
		ConfigStore configStore = new ConfigStore();
		// Writes this instance through a new ConfigStore and returns the store's result.
		return configStore.save(this);
	}

	public void setAdditionalLdapObjects(String additionalLdapObjects) {
		this.additionalLdapObjects = additionalLdapObjects;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public void setAllowEmailAssociationByUsers(boolean allowEmailAssociationByUsers) {
		this.allowEmailAssociationByUsers = allowEmailAssociationByUsers;
	}

	public void setAllowRemoteRestart(boolean allowRemoteRestart) {
		this.allowRemoteRestart = allowRemoteRestart;
	}

	public void setAllowSmtpAuthOnPrimary(boolean allowSmtpAuthOnPrimary) {
		this.allowSmtpAuthOnPrimary = allowSmtpAuthOnPrimary;
	}

	public void setAllowSmtpAuthOnSecondary(boolean allowSmtpAuthOnSecondary) {
		this.allowSmtpAuthOnSecondary = allowSmtpAuthOnSecondary;
	}

	public void setAppendNdrHeader(boolean appendNdrHeader) {
		this.appendNdrHeader = appendNdrHeader;
	}

	public void setArchiveAfter(int archiveAfter) {
		this.archiveAfter = archiveAfter;
	}

	public void setArchiveGood(boolean archiveGood) {
		this.archiveGood = archiveGood;
	}

	public void setArchivePossible(boolean archivePossible) {
		this.archivePossible = archivePossible;
	}

	public void setArchiveSpam(boolean archiveSpam) {
		this.archiveSpam = archiveSpam;
	}

	public void setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport) {
		this.askQuestionWhenUserTriesToRestoreEmailFromDailyReport = askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
	}

	public void setAsychProcessingForStaging(boolean asychProcessingForStaging) {
		this.asychProcessingForStaging = asychProcessingForStaging;
	}

	public void setAuthUserMessageThreshold(int authUserMessageThreshold) {
		this.authUserMessageThreshold = authUserMessageThreshold;
	}

	public void setAutoFixUserRepository(boolean autoFixUserRepository) {
		this.autoFixUserRepository = autoFixUserRepository;
	}

	public void setAutoTrimCachePercent(int autoTrimCachePercent) {
		this.autoTrimCachePercent = autoTrimCachePercent;
	}

	public void setAutoUpdateEnabled(boolean autoUpdateEnabled) {
		this.autoUpdateEnabled = autoUpdateEnabled;
	}

	public void setAutoUpdateNotificationEnabled(boolean autoUpdateNotificationEnabled) {
		this.autoUpdateNotificationEnabled = autoUpdateNotificationEnabled;
	}

	public void setCatchAllRecipient(String catchAllRecipient) {
		// Null is stored as "" so readers never see null, but blank text is kept as given.
		if (catchAllRecipient == null) {
			catchAllRecipient = "";
		}
		this.catchAllRecipient = catchAllRecipient;
	}

	public void setCd(long cd) {
		this.cdTimestamp = cd;
	}

	public void setChallengeResponseEmail(String challengeResponseEmail) {
		this.challengeResponseEmail = challengeResponseEmail;
	}

	public void setChallengeResponseEnabled(boolean challengeResponseEnabled) {
		this.challengeResponseEnabled = challengeResponseEnabled;
	}

	public void setChallengeResponseThreshold(int challengeResponseThreshold) {
		this.challengeResponseThreshold = challengeResponseThreshold;
	}

	public void setChore(boolean chore) {
		// Each call with true builds a new ChoreRunner before the flag is stored, so repeated
		// calls create repeated runners. Passing false creates nothing and keeps no reference to
		// runners built earlier.
		if (chore) {
			new ChoreRunner();
		}
		this.chore = chore;
	}

	public void setClamAVHost(String clamAVHost) {
		this.clamAVHost = clamAVHost;
	}

	public void setClamdPort(int clamdPort) {
		this.clamdPort = clamdPort;
	}

	public void setClusteringEnabledOld(boolean clusteringEnabledKiss) {
		this.clusteringEnabledOld = clusteringEnabledKiss;
	}

	public void setClusterMasterOld(boolean clusterMasterKiss) {
		this.clusterMasterOld = clusterMasterKiss;
	}

	public void setCompactView(boolean compactView) {
		this.compactView = compactView;
	}

	public void setCpuMonitorPath(String s) {
		this.cpuMonitorPath = s;
	}

	public void setCsrfFilteringDisabled(int csrfFilteringDisabled) {
		this.csrfFilteringDisabled = csrfFilteringDisabled;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public void setDbUsedForPersistence(boolean bVal) {
		this.dbUsedForPersistence = bVal;
	}

	public void setDheeth(boolean abc) {
		this.dheeth = abc;
	}

	public void setDisplayPlainMessagesForUserMarkings(boolean displayPlainMessagesForUserMarkings) {
		this.displayPlainMessagesForUserMarkings = displayPlainMessagesForUserMarkings;
	}

	public void setDisplayRawCodeInViewMessage(boolean displayRawCodeInViewMessage) {
		this.displayRawCodeInViewMessage = displayRawCodeInViewMessage;
	}

	/**
	 * Default DNS Server that Xeams should use if required. Also sets the default.dns.server system property.
	 * 
	 * @param dnsServer
	 *            default DNS server's IP address
	 */
	public void setDnsServer(String dnsServer) {
		if (dnsServer == null) {
			// Null becomes "" so the system property below always gets a non-null value.
			dnsServer = "";
		}
		this.dnsServer = dnsServer;

		// Written on every call, even with "", so the property always matches the field.
		System.setProperty("default.dns.server", dnsServer);
	}

	public void setDonate(int donate) {
		this.donate = donate;
	}

	public void setDonateGood(boolean bVal) {
		if (bVal) {
			// Sets bit 4. For example, donate 3 becomes 7.
			donate = donate | 4;
		} else if (isDonateGood()) {
			donate = donate ^ 4;
		}
	}

	public void setDonatePossibleSpam(boolean bVal) {
		if (bVal) {
			// Same pattern for bit 2: OR sets it, and the guarded XOR clears it.
			donate = donate | 2;
		} else if (isDonatePossibleSpam()) {
			donate = donate ^ 2;
		}
	}

	public void setDonateSpam(boolean bVal) {
		// Same pattern for bit 1.
		if (bVal) {
			donate = donate | 1;
		} else if (isDonateSpam()) {
			donate = donate ^ 1;
		}
	}

	public void setDonationEmail(String donationEmail) {
		this.donationEmail = donationEmail;
	}

	public void setDonationsAccepted(boolean donationsAccepted) {
		this.donationsAccepted = donationsAccepted;
	}

	public void setEmailLogFileName(String emailLogFileName) {
		this.emailLogFileName = emailLogFileName;
	}

	public void setEncryptedLdapPwd(String pwd) {
		// Writes the same field as setLdapPwd. The value is stored as given.
		this.ldapPwd = pwd;
	}

	public void setFreeDiskThreshold(int freeDiskThreshold) {
		this.freeDiskThreshold = freeDiskThreshold;
	}

	public void setGoodSubject(String goodSubject) {
		// Null or blank text is replaced by "Good Message", so the stored tag is never empty.
		if (goodSubject == null || goodSubject.trim().length() == 0) {
			goodSubject = "Good Message";
		}
		this.goodSubject = goodSubject;
	}

	public void setGreyListingEnabledForProxy(boolean greyListingEnabledForProxy) {
		this.greyListingEnabledForProxy = greyListingEnabledForProxy;
	}

	public void setGreyListingEnabledForStaging(boolean greyListingEnabledForStaging) {
		this.greyListingEnabledForStaging = greyListingEnabledForStaging;
	}

	public void setHoneyPot(boolean honeyPot) {
		this.honeyPot = honeyPot;
	}

	public void setHttpProxyEnabled(boolean httpProxyEnabled) {
		this.httpProxyEnabled = httpProxyEnabled;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	public void setHttpProxyPwd(String httpProxyPwd) {
		this.httpProxyPwd = httpProxyPwd;
	}

	public void setHttpProxyUid(String httpProxyUid) {
		this.httpProxyUid = httpProxyUid;
	}

	public void setImapPort(int i) {
		this.imapPort = i;
	}

	public void setImapSSLPort(int i) {
		this.imapSSLPort = i;
	}

	public void setIncludePossibleSpamInDailyReport(boolean includePossibleSpamInDailyReport) {
		this.includePossibleSpamInDailyReport = includePossibleSpamInDailyReport;
	}

	public void setIncludeRecipientInLiveUpdate(boolean includeRecipientInLiveUpdate) {
		this.includeRecipientInLiveUpdate = includeRecipientInLiveUpdate;
	}

	public void setIncorrectPasswordThreshold(int incorrectPasswordThreshold) {
		this.incorrectPasswordThreshold = incorrectPasswordThreshold;
	}

	/**
	 * Sets independentRepository
	 * 
	 * @param independentRepository
	 *            The independentRepository to set
	 */
	public void setIndependentRepository(int independentRepository) {
		this.independentRepository = independentRepository;
	}

	/**
	 * @param inHouse
	 *            The inHouse to set.
	 */
	public void setInHouse(boolean inHouse) {
		this.inHouse = inHouse;
	}

	public void setInitialSetupDone(boolean initialSetupDone) {
		this.initialSetupDone = initialSetupDone;
	}

	public void setIsExchange55(boolean isExchange55) {
		this.isExchange55 = isExchange55;
	}

	public void setJdbcClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

	public void setJunkRepositoryThreshold(int junkRepositoryThreshold) {
		this.junkRepositoryThreshold = junkRepositoryThreshold;
	}

	/**
	 * Defaults to "jre/bin/java" when the path is empty.
	 */
	public void setJvmPath(String jvmPath) {
		if (jvmPath == null || jvmPath.trim().length() == 0) {
			jvmPath = "jre/bin/java";
		}
		this.jvmPath = jvmPath;
	}

	public void setLad(long lad) {
		this.lad = lad;
	}

	public void setLastAskedForXeamsAd(long lastAskedForXeamsAd) {
		this.lastAskedForXeamsAd = lastAskedForXeamsAd;
	}

	public void setLastAskedForXeamsAd(String lastAskedForXeamsAd) {
		// Accepts the stored text form. Empty or unparsable input falls back to 30 days ago.
		try {
			if (lastAskedForXeamsAd == null || lastAskedForXeamsAd.isEmpty()) {
				// 60*60*24*30 is 2,592,000 seconds, which still fits in an int, and the 1000L
				// factor makes the product a long: 2,592,000,000 ms, or 30 days.
				this.lastAskedForXeamsAd = System.currentTimeMillis() - (60 * 60 * 24 * 30 * 1000L);
			} else {
				// Parsed as epoch milliseconds. Text such as "abc" throws NumberFormatException,
				// which the catch below handles.
				this.lastAskedForXeamsAd = Long.parseLong(lastAskedForXeamsAd);
			}
		} catch (Exception e) {
			// Set it to 30 days ago
			this.lastAskedForXeamsAd = System.currentTimeMillis() - (60 * 60 * 24 * 30 * 1000L);
		}
	}

	public void setLdapBaseDN(String ldapBaseDN) {
		this.ldapBaseDN = ldapBaseDN;
	}

	public void setLdapIntegratedUser(boolean ldapIntegratedUser) {
		this.ldapIntegratedUser = ldapIntegratedUser;
	}

	public void setLdapLookupRequired(boolean ldapLookupRequired) {
		this.ldapLookupRequired = ldapLookupRequired;
	}

	public void setLdapPwd(String ldapPwd) {
		this.ldapPwd = ldapPwd;
	}

	public void setLdapRootName(String ldapRootName) {
		this.ldapRootName = ldapRootName;
	}

	public void setLdapScore(int ldapScore) {
		this.ldapScore = ldapScore;
	}

	public void setLdapServerHost(String ldapServerHost) {
		this.ldapServerHost = ldapServerHost;
	}

	public void setLdapUseInSmtpRcptTo(boolean ldapUseInSmtpRcptTo) {
		this.ldapUseInSmtpRcptTo = ldapUseInSmtpRcptTo;
	}

	public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}

	public void setLogConsoleStatements(boolean logConsoleStatements) {
		this.logConsoleStatements = logConsoleStatements;
	}

	public void setLoggingConfiguration(int loggingConfiguration) {
		this.loggingConfiguration = loggingConfiguration;
	}

	public void setLoginCreationDisabled(boolean loginCreationDisabled) {
		this.loginCreationDisabled = loginCreationDisabled;
	}

	/**
	 * Used to set a domain name for Xeams that differs from the product's default domain name.
	 * 
	 * @param machineDomainName
	 *            domain name to use; when empty the default is returned
	 * @see #getMachineDomainName()
	 */
	public void setMachineDomainName(String machineDomainName) {
		this.machineDomainName = machineDomainName;
	}

	public void setManualReportSender(String manualReportSender) {
		this.manualReportSender = manualReportSender;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setMaxEmailSize(int maxEmailSize) {
		this.maxEmailSize = maxEmailSize;
	}

	public void setMaxRecipientsPerConnection(int maxRecipientsPerConnection) {
		this.maxRecipientsPerConnection = maxRecipientsPerConnection;
	}

	public void setMaxScoreForReports(int maxScoreForReports) {
		this.maxScoreForReports = maxScoreForReports;
	}

	public void setMultiDomain(boolean multiDomain) {
		this.multiDomain = multiDomain;
	}

	public void setNDRIncludeBodyEnabled(boolean ndrIncludeBodyEnabled) {
		this.ndrIncludeBodyEnabled = ndrIncludeBodyEnabled;
	}

	public void setNdrOnlyForOutboundEmails(boolean ndrOnlyForOutboundEmails) {
		this.ndrOnlyForOutboundEmails = ndrOnlyForOutboundEmails;
	}

	public void setNtServiceCommand(String ntServiceCommand) {
		this.ntServiceCommand = ntServiceCommand;
	}

	public void setNumDaysToDisplayMessagesWithoutSearch(int numDaysToDisplayMessagesWithoutSearch) {
		this.numDaysToDisplayMessagesWithoutSearch = numDaysToDisplayMessagesWithoutSearch;
	}

	public void setNumDaysToHoldGoodMessages(int numDaysToHoldGoodMessages) {
		this.numDaysToHoldGoodMessages = numDaysToHoldGoodMessages;
	}

	public void setNumDaysToHoldJunkMessages(int numDaysToHoldJunkMessages) {
		this.numDaysToHoldJunkMessages = numDaysToHoldJunkMessages;
	}

	public void setNumDaysToHoldPossibleJunk(int numDaysToHoldPossibleJunk) {
		this.numDaysToHoldPossibleJunk = numDaysToHoldPossibleJunk;
	}

	public void setOffice365ExcludedFromGreyListing(boolean office365ExcludedFromGreyListing) {
		this.office365ExcludedFromGreyListing = office365ExcludedFromGreyListing;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Port on which the POP3 server is listening on
	 * 
	 * @param pop3Port
	 *            port on which the POP3 server is listening on
	 */
	public void setPop3Port(int pop3Port) {
		this.pop3Port = pop3Port;
	}

	public void setPop3SSLPort(int pop3sslPort) {
		this.pop3SSLPort = pop3sslPort;
	}

	/**
	 * Set to enabled when Pop-fetch is enabled, else set to false
	 */
	public void setPopFetchEnabled(boolean popFetchEnabled) {
		this.popFetchEnabled = popFetchEnabled;
	}

	public void setPopFetchInterval(int popFetchInterval) {
		this.popFetchInterval = popFetchInterval;
	}

	public void setPopFetchList(List<PopFetcherHolder> list) {
		this.popFetchList = list;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPossibleSpamSubject(String possibleSpamSubject) {
		// Null or blank text becomes "PossibleSpam".
		if (possibleSpamSubject == null || possibleSpamSubject.trim().length() == 0) {
			possibleSpamSubject = "PossibleSpam";
		}
		this.possibleSpamSubject = possibleSpamSubject;
	}

	public void setProxyNoopInterval(int interval) {
		this.proxyNoopInterval = interval;
	}

	/**
	 * Sets the SMTP proxy port
	 */
	public void setProxySmtpPort(int proxySmtpPort) {
		this.proxySmtpPort = proxySmtpPort;
	}

	/**
	 * Port for second SMTP Server
	 */
	public void setProxySmtpPort2(int port) {
		this.proxySmtpPort2 = port;
	}

	public void setReadNewsId(String readNewsId) {
		this.readNewsId = readNewsId;
	}

	public void setRejectEmailsForInvalidUsers(boolean rejectEmailsForInvalidUsers) {
		this.rejectEmailsForInvalidUsers = rejectEmailsForInvalidUsers;
	}

	public void setReplaceExistingLocalUserWhenAddingAdUser(boolean replaceExistingLocalUserWhenAddingAdUser) {
		this.replaceExistingLocalUserWhenAddingAdUser = replaceExistingLocalUserWhenAddingAdUser;
	}

	public void setReplaceNullsWithSpaceBeforeParsing(boolean b) {
		this.replaceNullsWithSpaceBeforeParsing = b;
	}

	/**
	 * This email address is used as a "from" address for administrative messages that are sent to users.
	 */
	public void setReportersEmailAddress(String reportersEmailAddress) {
		// Only null is replaced, by "". Blank text is stored as given.
		if (reportersEmailAddress == null) {
			reportersEmailAddress = "";
		}
		this.reportersEmailAddress = reportersEmailAddress;
	}

	/**
	 * Defaults to the product name followed by " Admin Console" when empty.
	 */
	public void setReportersName(String reportersName) {
		if (reportersName == null || reportersName.trim().length() == 0) {
			// The default name is built from ProductInfo at the time of the call, not when the
			// value is read.
			reportersName = ProductInfo.getProductName() + " Admin Console";
		}
		this.reportersName = reportersName;
	}

	public void setRestartAfterXHours(int restartAfterXHours) {
		this.restartAfterXHours = restartAfterXHours;
	}

	public void setRetainOlderReportsInMemory(boolean retainOlderReportsInMemory) {
		this.retainOlderReportsInMemory = retainOlderReportsInMemory;
	}

	public void setRewriteEmailBeforeSending(boolean rewriteEmailBeforeSending) {
		this.rewriteEmailBeforeSending = rewriteEmailBeforeSending;
	}

	public void setRmiBindingHost(String rmiBindingHost) {
		this.rmiBindingHost = rmiBindingHost;
	}

	public void setRmiLookupPort(int i) {
		this.rmiLookupPort = i;
	}

	public void setRmiMasterPort(int i) {
		this.rmiMasterPort = i;
	}

	public void setRmiSlavePort(int i) {
		this.rmiSlavePort = i;
	}

	public void setSaveProcessingEmails(boolean saveProcessingEmails) {
		this.saveProcessingEmails = saveProcessingEmails;
	}

	public void setSecureWebServerPort(int secureWebServerPort) {
		this.secureWebServerPort = secureWebServerPort;
	}

	public void setSendAutoUpdateNotification(boolean sendAutoUpdateNotification) {
		this.sendAutoUpdateNotification = sendAutoUpdateNotification;
	}

	public void setSenderHistoryLimit(int senderHistoryLimit) {
		this.senderHistoryLimit = senderHistoryLimit;
	}

	public void setSenderHistoryMinCount(int senderHistoryMinCount) {
		this.senderHistoryMinCount = senderHistoryMinCount;
	}

	public void setSendSMTPErrorWhenQuarantined(boolean sendSMTPErrorWhenQuarantined) {
		this.sendSMTPErrorWhenQuarantined = sendSMTPErrorWhenQuarantined;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public void setSharedBayesian(boolean sharedBayesian) {
		this.sharedBayesian = sharedBayesian;
	}

	public void setSkipInitialMessageCache(boolean skipInitialMessageCache) {
		this.skipInitialMessageCache = skipInitialMessageCache;
	}

	public void setSmtpAuthRequired(boolean smtpAuthRequired) {
		this.smtpAuthRequired = smtpAuthRequired;
	}

	/**
	 * SMTP error message for emails considered spam. A default message is used when empty.
	 */
	public void setSmtpErrorMessage(String smtpErrorMessage) {
		if (smtpErrorMessage == null || smtpErrorMessage.trim().length() == 0) {
			smtpErrorMessage = "Your e-mail is considered spam and does not comply with our company policies.";
		}
		this.smtpErrorMessage = smtpErrorMessage;
	}

	/**
	 * Argument for the HELO SMTP command. When not empty it is also set as the mail.smtp.localhost system property.
	 * 
	 * @param smtpHeloCommand
	 *            the HELO argument
	 */
	public void setSmtpHeloCommand(String smtpHeloCommand) {

		// The property is set only for non-empty input. An empty or null value leaves any earlier
		// property in place, which getSmtpHeloCommand can later copy back into the field.
		if (smtpHeloCommand != null && smtpHeloCommand.length() > 0) {
			System.setProperty("mail.smtp.localhost", smtpHeloCommand);
		}
		this.smtpHeloCommand = smtpHeloCommand;
	}

	/**
	 * Sets the host for the target (next hop) e-mail server
	 * 
	 * @param smtpHost
	 *            Name of the SMTP mail host
	 */
	public void setSmtpHost(String smtpHost) {
		// Only null or exactly "" becomes "localhost" here. Whitespace-only input is stored, and
		// getSmtpHost maps it to "localhost" when read.
		if (smtpHost == null || smtpHost.equals("")) {
			smtpHost = "localhost";
		}
		this.smtpHost = smtpHost;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public void setSmtpProxyBindIP(String smtpProxyBindIP) {
		this.smtpProxyBindIP = smtpProxyBindIP;
	}

	public void setSmtpProxyIsAsync(boolean smtpProxyIsAsync) {
		this.smtpProxyIsAsync = smtpProxyIsAsync;
	}

	public void setSmtpProxyServerEnabled(boolean smtpProxyServerEnabled) {
		this.smtpProxyServerEnabled = smtpProxyServerEnabled;
	}

	public void setSmtpRetryCount(int smtpRetryCount) {
		this.smtpRetryCount = smtpRetryCount;
	}

	/**
	 * Interval at which sending of queued messages is retried.
	 */
	public void setSmtpRetryInterval(int smtpRetryInterval) {
		this.smtpRetryInterval = smtpRetryInterval;
	}

	public void setSmtpSignature(String smtpSignature) {
		this.smtpSignature = smtpSignature;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public void setSocketLingerTime(int socketLingerTime) {
		this.socketLingerTime = socketLingerTime;
	}

	/**
	 * spamSubject specifies the subject tag for an email that meets spam criteria.
	 */
	public void setSpamSubject(String spamSubject) {
		if (spamSubject == null || spamSubject.trim().length() == 0) {
			// Null or blank text becomes "Spam".
			spamSubject = "Spam";
		}
		this.spamSubject = spamSubject;
	}

	public void setSslCertificateFileName(String tcSSLCertificateFile) {
		// The argument must not be null, because it is trimmed before it is stored. Surrounding
		// spaces are removed, so the emptiness checks in getSslCertificateFileName and
		// configureSSLProperties see the trimmed text.
		this.sslCertificateFileName = tcSSLCertificateFile.trim();
	}

	/**
	 * Sets the password used to unlock the certificate keystore
	 * 
	 */
	public void setSslCertificatePassword(String tcSSLCertificatePassword) {
		// Stored as given. getSslCertificatePassword replaces null or empty values with a fallback
		// when read.
		this.sslCertificatePassword = tcSSLCertificatePassword;
	}

	/**
	 * Sets the keystore type of the certificate file
	 */
	public void setSslCertKeystoreType(String tcSSLCertKeystoreType) {
		// Stored as given. Null or empty values make getSslCertKeystoreType fall back to the
		// KeystoreTypeForTC property.
		this.sslCertKeystoreType = tcSSLCertKeystoreType;
	}

	public void setStagingNDREmail(String stagingNDREmail) {
		this.stagingNDREmail = stagingNDREmail;
	}

	public void setStagingNDREnabled(boolean stagingNDREnabled) {
		this.stagingNDREnabled = stagingNDREnabled;
	}

	public void setStagingServerEnabled(boolean bool) {
		this.stagingServerEnabled = bool;
	}

	public void setStartTLS4ProxyEnabled(boolean startTLS4ProxyEnabled) {
		this.startTLS4ProxyEnabled = startTLS4ProxyEnabled;
	}

	public void setStartTLSEnabled(boolean startTLSEnabled) {
		this.startTLSEnabled = startTLSEnabled;
	}

	public void setStatusEmailNotification(boolean bVal) {
		this.statusEmailNotification = bVal;
	}

	public void setSubmitPhishing(boolean submitPhishing) {
		this.submitPhishing = submitPhishing;
	}

	/**
	 * Address/Host of SynaMan tool
	 */
	public void setSynaManHost(String synaManHost) {
		this.synaManHost = synaManHost;
	}

	public void setTargetSmtpHost(String targetSmtpHost) {
		// Replaces the initial address. The value may be a comma or "|" separated list, which
		// getTargetSmtpHostFirstPref reduces to its first entry.
		this.targetSmtpHost = targetSmtpHost;
	}

	public void setTargetSmtpPort(int port) {
		this.targetSmtpPort = port;
	}

	public void setTomcatStartedOnSecurePort(boolean tomcatStartedOnSecurePort) {
		this.tomcatStartedOnSecurePort = tomcatStartedOnSecurePort;
	}

	/**
	 * User Id.
	 */
	public void setUserId(String nu) {
		// Stored as given. getUserId returns it unchanged.
		this.userId = nu;
	}

	public void setVerifyWithExchange(boolean useAdSettingBeforeAccepting) {
		this.verifyWithExchange = useAdSettingBeforeAccepting;
	}

	public void setViewMessageRecPerPage(int viewMessageRecPerPage) {
		this.viewMessageRecPerPage = viewMessageRecPerPage;
	}

	public void setVmParams(String vmParams) {
		// Stored as given. getVmParams supplies default options when the value is blank, and
		// getMaxMemory reads this field directly.
		this.vmParams = vmParams;
	}

	public void setWatchdogEnabled(boolean watchdogEnabled) {
		this.watchdogEnabled = watchdogEnabled;
	}

	public void setWebServerPort(int port) {
		this.webServerPort = port;
	}

	public void setXeamsAdEnabled(boolean xeamsAdEnabled) {
		this.xeamsAdEnabled = xeamsAdEnabled;
	}

	public String getMasterReportRecipient() {
		return masterReportRecipient;
	}

	public void setMasterReportRecipient(String masterReportRecipient) {
		this.masterReportRecipient = masterReportRecipient;
	}

	public long getModifiedFlagsBitmap() {
		// Read together with setModifiedFlagsBitmap, so the store can persist and restore the
		// flags that modifiedDefaults checks.
		return modifiedFlagsBitmap;
	}

	public void setModifiedFlagsBitmap(long modifiedFlagsBitmap) {
		// Replaces all the flags at once. Clearing bit value 1 makes the next modifiedDefaults
		// call set the asynchronous proxy default again.
		this.modifiedFlagsBitmap = modifiedFlagsBitmap;
	}
}
