/*
 * Holds the mail server's settings in one shared mutable object. AppConfigAdapter fills it from
 * the config file and writes it back through saveConfig. getInstance reads the file on first use
 * and ends the JVM if that read fails. getInstanceForWeb creates an instance without reading the
 * file and flags database persistence, and whichever of the two runs first fixes the object both
 * return. Getters and setters read and write fields; several replace blank values with defaults,
 * some store the default back, and a few publish values as JVM system properties that other code
 * reads. Static helpers locate the config directory and the SSL keystore, downloading the keystore
 * file on request when it is missing.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from the private constructor, reached through getInstance or
 * getInstanceForWeb, which assign the shared field only while it is null and under the class lock,
 * so at most one instance exists once either has run.
 */
public class AppConfig
{
	/**
	 * Mutable and shared, this stays -1 until startup code assigns one of the PROG_ constants.
	 * appendDisclaimer returns false for every value except PROG_XEAMS, including the unset -1.
	 */
	public static int CURRENT_PROG = -1;
	public static final int PROG_XEAMS = 1;
	public static final int PROG_POP_XEAMS = 2;
	public static final int PROG_WEB_XEAMS = 3;
	public static final int PROG_CONTROL_PANEL = 4;
	public static final int PROG_WEB_SITE = 5;
	public static final int PROF_SM_STARTER = 6;

	// Server types
	//
	public static final int ST_STAND_ALONE = 1;
	public static final int ST_FIREWALL = 2;
	public static final int ST_HYBRID = 3;

	// When did we start
	//
	public static long SERVER_START_TIME = System.currentTimeMillis();



	/**
	 * Shared by getInstance and getInstanceForWeb. Whichever runs first decides whether the
	 * instance was populated from the config file; the other then returns that same object as it
	 * stands.
	 */
	private static AppConfig instance = null; // Singleton pattern


	/* The following variables hold properties that are read, or modified and saved onto the config file. */
	private String smtpHost;
	private String smtpHeloCommand;
	private String smtpUser;
	private String smtpPassword;
	private String smtpSignature;
	private boolean smtpAuthRequired;
	private String smtpErrorMessage;
	private String adminEmail;
	private String reportersEmailAddress;
	private String reportersName;
	private boolean replaceNullsWithSpaceBeforeParsing;
	private String smtpProxyBindIP;
	private boolean smtpProxyIsAsync = false;
	/**
	 * Starts true, so the SMTP proxy counts as enabled until a setter or the adapter turns it off.
	 * An instance built by getInstanceForWeb never reads the file and keeps this default.
	 */
	private boolean smtpProxyServerEnabled = true;
	private int smtpRetryCount;
	private int smtpRetryInterval;
	private String serialNumber;
	private int maxConnections;
	private int maxRecipientsPerConnection;
	private int socketLingerTime;
	private String userId;
	private String password;
	private boolean dbUsedForPersistence;
	private boolean rewriteEmailBeforeSending;
	private String catchAllRecipient;
	private int imapSSLPort;
	private int secureWebServerPort;
	private int imapPort;
	private String challengeResponseEmail;
	private boolean donationsAccepted;
	private boolean rejectEmailsForInvalidUsers;
	private String donationEmail;
	private String dbUrl;
	private String possibleSpamSubject;
	private String spamSubject;
	private String goodSubject;
	private boolean challengeResponseEnabled;
	private int challengeResponseThreshold;
	/**
	 * Initial values such as this 50 stand until the adapter or a setter replaces them. Instances
	 * from getInstanceForWeb skip the file read, so they keep every initial value like this one.
	 */
	private int authUserMessageThreshold = 50;
	private int proxySmtpPort = 25;

	/**
	 * Starts at -1; this class only stores and returns the value and never interprets it.
	 */
	private int proxySmtpPort2 = -1;
	private String targetSmtpHost = "199.199.199.199";
	private int targetSmtpPort = 25;
	private int port;

	private String jdbcClassName;
	private String dnsServer = ""; // Also published as the system property default.dns.server

	private String emailLogFileName;


	private boolean displayRawCodeInViewMessage;
	/**
	 * isCsrfFilteringEnabled treats only the value 2 as enabled. Zero, which is the starting
	 * value, and any other number give false; getCsrfFilteringDisabled returns the raw number.
	 */
	private int csrfFilteringDisabled;

	private boolean isExchange55;
	private int webServerPort;
	private int viewMessageRecPerPage;
	private int numDaysToDisplayMessagesWithoutSearch;
	private int numDaysToHoldPossibleJunk;
	private int numDaysToHoldGoodMessages;
	private int numDaysToHoldJunkMessages;
	private int pop3SSLPort;
	private int pop3Port;

	private String machineDomainName = null;
	private boolean popFetchEnabled;
	private int popFetchInterval;
	/**
	 * Starts as an empty list with initial capacity 10. setPopFetchList replaces the reference and
	 * getPopFetchList returns that same object, so callers and this instance share one mutable
	 * list.
	 */
	private List popFetchList = new ArrayList(10);
	private boolean greyListingEnabledForStaging;
	private boolean greyListingEnabledForProxy;
	private boolean asychProcessingForStaging;
	private boolean inHouse;
	private int proxyNoopInterval;

	private boolean multiDomain; // Indicates whether we process email for multiple domains.
	private boolean statusEmailNotification = false;
	private boolean xeamsAdEnabled;
	private int archiveAfter;
	private boolean archiveGood;
	private boolean archivePossible;
	private boolean archiveSpam;
	private boolean autoUpdateEnabled;
	private boolean autoUpdateNotificationEnabled;
	private boolean sendAutoUpdateNotification;
	private boolean displayPlainMessagesForUserMarkings;
	/**
	 * Bit field for donation choices: 1 marks spam, 2 marks possible spam and 4 marks good
	 * messages. The isDonate methods read single bits, the setDonate methods change single bits,
	 * and setDonate overwrites all of them at once.
	 */
	private int donate;
	private long lastAskedForXeamsAd; // When the user was last asked to enable Xeams Ads
	private boolean ldapLookupRequired; // Do we perform e-mail lookup on LDAP
	private boolean loginCreationDisabled;
	/**
	 * Compared with the ST_ constants in getServerTypeString. The default 0 matches none of the
	 * three, so an unset type reads as Unknown.
	 */
	private int serverType; // Stand alone, firewall or hybrid
	private boolean allowRemoteRestart;
	private boolean clusteringEnabled;
	private boolean clusterMaster;
	private int rmiLookupPort;
	private int rmiMasterPort;
	private int rmiSlavePort;
	private String rmiBindingHost;
	private int autoTrimCachePercent;
	private boolean stagingServerEnabled;
	private boolean saveProcessingEmails;
	private boolean skipInitialMessageCache;
	private boolean sharedBayesian;
	private int loggingConfiguration;
	private boolean logConsoleStatements;
	private String cpuMonitorPath;
	private boolean retainOlderReportsInMemory;
	private boolean stagingNDREnabled;
	private String stagingNDREmail;
	private int freeDiskThreshold = 100;
	private boolean autoFixUserRepository;
	private int restartAfterXHours;
	private String jvmPath;
	private boolean allowEmailAssociationByUsers;
	private int incorrectPasswordThreshold = 5;
	private String sslCertificateFileName;
	private String sslCertificatePassword;
	private String sslCertKeystoreType;
	private boolean initialSetupDone;
	private boolean startTLSEnabled = false;
	private int senderHistoryMinCount;
	/**
	 * A value of zero or below, including the unset default, is replaced by 30 and stored the
	 * first time getSenderHistoryLimit runs.
	 */
	private int senderHistoryLimit;
	private boolean tomcatStartedOnSecurePort = false;
	private String clamAVHost;
	private int clamdPort;
	private boolean dheeth;
	private boolean honeyPot;
	private String vmParams;
	private int maxEmailSize;
	private boolean compactView;
	private boolean watchdogEnabled;

	private String additionalLdapObjects;
	private boolean appendNdrHeader;
	private boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
	private boolean chore;
	private boolean httpProxyEnabled;
	private String httpProxyHost;
	private int httpProxyPort;
	private String httpProxyPwd;
	private String httpProxyUid;
	private boolean includePossibleSpamInDailyReport;
	private boolean includeRecipientInLiveUpdate;
	private boolean ldapIntegratedUser;
	private boolean ldapUseInSmtpRcptTo;
	/**
	 * One field backs both getLdapPwd and getEncryptedLdapPwd, and both setters write it, so the
	 * two accessor pairs always see the same string. This class never encrypts or decrypts it.
	 */
	private String ldapPwd;
	private String ldapRootName;
	private String ldapBaseDN;
	private int ldapScore = 500;
	private String ldapServerHost;
	private String ldapUser;
	private boolean ndrIncludeBodyEnabled;
	private boolean ndrOnlyForOutboundEmails;
	private String ntServiceCommand;
	private String readNewsId = "";
	private boolean sendSMTPErrorWhenQuarantined;
	private boolean submitPhishing;
	private boolean verifyWithExchange;


	public static String getConfigPath()
	{
		String dataDirectoryPath = getDataDirectoryPath();
		// The result always ends with the file separator, so callers can append file names
		// directly. For example, with '/' as separator and xeams.data.directory set to /srv/x, the
		// result is /srv/x/config/. With the property unset it is config/, which resolves against
		// the working directory.
		if(dataDirectoryPath == null || dataDirectoryPath.length() == 0)
			return "config" + TGlob.FILE_SEP;
		else
			return getDataDirectoryPath() + TGlob.FILE_SEP + "config" + TGlob.FILE_SEP;
	}



	// Returns the data directory set through the system property xeams.data.directory,
	// or an empty string if it is not set
	//
	public static String getDataDirectoryPath()
	{
		return System.getProperty("xeams.data.directory", "");
	}



	/*
	 * Singleton pattern implementation
	 */
	public synchronized static AppConfig getInstance()
	{
		// On the first call, with no instance yet, this builds one with populate set. That reads
		// the config file and ends the JVM if the read fails. Later calls return the same object
		// without reading again, so file changes need refresh. If getInstanceForWeb ran first, its
		// unpopulated instance is returned here unchanged.
		if (instance == null)
		{
			instance = new AppConfig( true);
			LoggingFW.log(Level.DEBUG_INT, instance, "Initializing app config");
		}

		return instance;
	}



	public static String getImagePath()
	{
		// A relative path with no trailing separator. Unlike getConfigPath, it ignores
		// xeams.data.directory and resolves against the working directory.
		return "webfront" + TGlob.FILE_SEP + "webapps" + TGlob.FILE_SEP + "ROOT" + TGlob.FILE_SEP + "images";
	}



	public synchronized static AppConfig getInstanceForWeb()
	{
		// Creates the instance without reading the config file, so every field keeps its initial
		// value, and turns database persistence on. If getInstance ran first, the populated
		// instance is returned and dbUsedForPersistence is left as the file set it.
		if (instance == null)
		{
			instance = new AppConfig( false);
			instance.dbUsedForPersistence = true;
		}

		return instance;
	}



	/**
	 * Resolves the keystore path from javax.net.ssl.keyStore, falling back to the default
	 * certificate file inside getConfigPath. With checkIfNotExists true and no file at that path,
	 * it downloads the file from the update URL and saves it there. A VelroniaException during the
	 * download is only logged and the same path is still returned, so callers must not assume the
	 * file exists afterwards.
	 */
	public static String getSSLCertificateFileName( boolean checkIfNotExists)
	{
		// Once configureSSLProperties has published a configured file name under this property,
		// this returns that name instead of the default.
		String certFileName = System.getProperty("javax.net.ssl.keyStore", getConfigPath() + "velronia.cert");

		if( checkIfNotExists)
		{
			File f = new File( certFileName);
			if( ! f.exists())
			{
				try
				{
					TGlob.saveBytesToFile( f, XeamsHttpAgent.fetchUrlWithVerification( SMFrontResourceHandler.getUpdateURL() + "velronia.cert"));
				}
				catch (VelroniaException e)
				{
					LoggingFW.log( Level.ERROR_INT, "AppConfig", "Unable to fetch ssl cert file from " + SMFrontResourceHandler.getProductName() + "'s web site");
				}	
			}
		}

		return certFileName;
	}


	/*
	 * Singleton pattern implementation.
	 */
	private AppConfig( boolean populate)
	{
		// Read the configuration and store the data in instance variables
		//
		if( populate)
		{
			// Only the populate path touches the file, and readXeamsConfig receives this instance.
			// A false result prints to standard error and stops the JVM with exit status 0, so
			// getInstance never returns when the file cannot be read.
			AppConfigAdapter adapter = new AppConfigAdapter();
			if( adapter.readXeamsConfig(this) == false)
			{
				System.err.println( "Could not read Xeams's configuration file. Server will now exit");
				System.exit(0);
			}
		}
	}
	
	/**
	 * Determines whether disclaimer should be appended. Only applies to the Xeams application
	 * when the product type is Q, F or X.
	 */
	public boolean appendDisclaimer() {
		// Returns before IjazatNama is constructed for any program other than PROG_XEAMS,
		// including the unset -1.
		if( CURRENT_PROG != PROG_XEAMS)
			return false;
		
		// A new IjazatNama is built on every call. getPType must not return null, because
		// equalsIgnoreCase is called on its result.
		IjazatNama ijazatNama = new IjazatNama();
		String pType = ijazatNama.getPType();
		if( pType.equalsIgnoreCase( "Q") || pType.equalsIgnoreCase( "F") || pType.equalsIgnoreCase( "X")) {
			return true;
		}

		return false;
	}


	/**
	 * Configures System Properties for SSL
	 */
	public void configureSSLProperties()
	{
		// Which way the value flows depends on the field. A non-blank configured name is pushed
		// into javax.net.ssl.keyStore, while a blank one is replaced by what
		// getSSLCertificateFileName reports without downloading. Either way the field is non-null
		// after this step.
		if( this.sslCertificateFileName != null && this.sslCertificateFileName.trim().length() > 0)
			System.setProperty( "javax.net.ssl.keyStore", this.sslCertificateFileName);
		else
			this.sslCertificateFileName = getSSLCertificateFileName( false);

		// A blank password leaves both password properties untouched, so any value set earlier in
		// the JVM stays in effect.
		if( this.sslCertificatePassword != null && this.sslCertificatePassword.trim().length() > 0)
		{
			System.setProperty( "javax.net.ssl.keyStorePassword", this.sslCertificatePassword);
			System.setProperty( "SSLCertificatePassword", this.sslCertificatePassword);
		}

		// KeystoreTypeForTC is the same property that getSslCertKeystoreType falls back to when
		// its field is blank.
		if( this.sslCertKeystoreType != null && this.sslCertKeystoreType.trim().length() > 0)
		{
			System.setProperty( "javax.net.ssl.keyStoreType", this.sslCertKeystoreType);
			System.setProperty( "KeystoreTypeForTC", this.sslCertKeystoreType);
		}
	}



	public String getAdditionalLdapObjects()
	{
		return additionalLdapObjects;
	}



	public String getAdminEmail()
	{
		return adminEmail;
	}



	public String getAppRootDirectory()
	{
		// app.root.directory overrides when set; otherwise the JVM working directory from user.dir
		// is used.
		return System.getProperty("app.root.directory", System.getProperty("user.dir"));
	}



	public int getArchiveAfter()
	{
		return archiveAfter;
	}



	public int getAuthUserMessageThreshold()
	{
		return authUserMessageThreshold;
	}



	public int getAutoTrimCachePercent()
	{
		return autoTrimCachePercent;
	}



	public String getCatchAllRecipient()
	{
		return catchAllRecipient;
	}



	public String getChallengeResponseEmail()
	{
		return challengeResponseEmail;
	}



	public int getChallengeResponseThreshold()
	{
		return challengeResponseThreshold;
	}



	public String getClamAVHost()
	{
		return clamAVHost;
	}



	public int getClamdPort()
	{
		return clamdPort;
	}



	public String getCpuMonitorPath()
	{
		return cpuMonitorPath;
	}



	public String getDbUrl()
	{
		return dbUrl;
	}



	public String getDisclaimerHtml( String disclaimerText)
	{
		// Wraps the text in a pre element so its line breaks and spacing show as written. The text
		// is inserted exactly as given.
		return "<pre>" + disclaimerText + "</pre>";
	}



	public String getDisclaimerX()
	{
		// Built again on every call, so it always reflects the current value of
		// SMFrontResourceHandler.getCompanyWebAddress.
		String disclaimer =
			"-------------------------------------------------------\r\n" +
			"You don't pay to get spam, why pay to clean it.\n" +
			"Visit http://" + SMFrontResourceHandler.getCompanyWebAddress() + " for details and free downloads.\r\n" +
			"-------------------------------------------------------";

		return disclaimer;
	}



	public String getDnsServer()
	{
		return dnsServer;
	}


	public int getDonate()
	{
		return donate;
	}

	public String getDonationEmail()
	{
		// A null or whitespace-only field falls back to the donations mailbox at
		// SMFrontResourceHandler.getDomain(). The fallback is worked out on each call and not
		// stored.
		if (donationEmail == null || donationEmail.trim().length() == 0)
			return "donations@" + SMFrontResourceHandler.getDomain();
		else
			return donationEmail;
	}



	public String getEmailLogFileName()
	{
		// Null becomes an empty string, so callers can test length() without a null check. An
		// empty configured name comes back unchanged.
		if ( emailLogFileName == null)
			return "";
		else
			return emailLogFileName;
	}



	public String getEncryptedLdapPwd()
	{
		return ldapPwd;
	}



	public int getFreeDiskThreshold()
	{
		return freeDiskThreshold;
	}



	public String getGoodSubject()
	{
		return goodSubject;
	}



	public String getHttpProxyHost()
	{
		return httpProxyHost;
	}



	public int getHttpProxyPort()
	{
		return httpProxyPort;
	}



	public String getHttpProxyPwd()
	{
		return httpProxyPwd;
	}



	public String getHttpProxyUid()
	{
		return httpProxyUid;
	}



	public int getImapPort()
	{
		return imapPort;
	}



	public int getImapSSLPort()
	{
		return imapSSLPort;
	}



	public int getIncorrectPasswordThreshold()
	{
		return incorrectPasswordThreshold;
	}



	public String getJdbcClassName()
	{
		return jdbcClassName;
	}



	public String getJvmPath()
	{
		return jvmPath;
	}



	/**
	 * Time, in milliseconds since epoch, when the user was last asked to enable Xeams Ads.
	 * 
	 * @return
	 */
	public long getLastAskedForXeamsAd()
	{
		return lastAskedForXeamsAd;
	}



	public String getLdapPwd()
	{
		return ldapPwd;
	}



	public String getLdapRootName()
	{
		return ldapRootName;
	}



	public int getLdapScore()
	{
		return ldapScore;
	}



	public String getLdapServerHost()
	{
		return ldapServerHost;
	}



	public String getLdapUser()
	{
		return ldapUser;
	}



	public int getLoggingConfiguration()
	{
		return loggingConfiguration;
	}



	public String getMachineDomainName()
	{
		// Values made only of whitespace count as unset. The fallback is looked up on each call
		// rather than stored, so the field keeps what was configured.
		if( this.machineDomainName == null || this.machineDomainName.trim().length() == 0)
			return SMFrontResourceHandler.getDomain();
		else
			return this.machineDomainName;
	}



	public int getMaxConnections()
	{
		return maxConnections;
	}



	public int getMaxEmailSize()
	{
		return maxEmailSize;
	}



	public int getMaxMemory()
	{
		// Example: -Xmx512m -DLoggingConfigFile=logconfig.xml
		String pattern = "-Xmx[0-9]{1,5}";
		// Reads the vmParams field directly instead of calling getVmParams, so the built-in
		// default applies here only after getVmParams has stored it.
		String maxHeapOption = PatternUtil.findMatch( vmParams, pattern);
		// A parameter string with no -Xmx option yields -1.
		if ( maxHeapOption.length() == 0 )
			return -1;
		
		// Should be -Xmx512
		try
		{
			// substring(4) drops the four characters of -Xmx. For example, -Xmx512m
			// -DLoggingConfigFile=logconfig.xml matches -Xmx512 and gives 512. The unit letter is
			// outside the match, so the number is returned as written, with no unit conversion.
			return Integer.parseInt( maxHeapOption.substring( 4));
		}
		catch (NumberFormatException e)
		{
			System.err.println("Unable to parse VM Params. (" + vmParams + "). " + e.getMessage());
		}
		
		return -1;
	}



	public int getMaxRecipientsPerConnection()
	{
		return maxRecipientsPerConnection;
	}



	/**
	 * Command used to start the service. If none is configured, "net start Xeams" is
	 * returned on Windows and an empty string elsewhere.
	 * 
	 * @return
	 */
	public String getNtServiceCommand()
	{
		if (ntServiceCommand == null || ntServiceCommand.trim().length() == 0)
		{
			// Lowercasing makes the windows check case-insensitive. Any other OS name produces an
			// empty command.
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.indexOf("windows") >= 0)
				return "net start Xeams";
			else
				return "";
		}
		else
			return ntServiceCommand;
	}



	public int getNumDaysToDisplayMessagesWithoutSearch()
	{
		return numDaysToDisplayMessagesWithoutSearch;
	}



	public int getNumDaysToHoldGoodMessages()
	{
		return numDaysToHoldGoodMessages;
	}



	public int getNumDaysToHoldJunkMessages()
	{
		return numDaysToHoldJunkMessages;
	}



	public int getNumDaysToHoldPossibleJunk()
	{
		return numDaysToHoldPossibleJunk;
	}



	public String getPassword()
	{
		return password;
	}



	public int getPop3Port()
	{
		return pop3Port;
	}



	public int getPop3SSLPort()
	{
		return pop3SSLPort;
	}



	public int getPopFetchInterval()
	{
		return popFetchInterval;
	}



	public List getPopFetchList()
	{
		return popFetchList;
	}



	public int getPort()
	{
		return port;
	}



	public String getPossibleSpamSubject()
	{
		return possibleSpamSubject;
	}



	public int getProxyNoopInterval()
	{
		return proxyNoopInterval;
	}



	public int getProxySmtpPort()
	{
		return proxySmtpPort;
	}



	public int getProxySmtpPort2()
	{
		return proxySmtpPort2;
	}



	public String getReportersEmailAddress()
	{
		return reportersEmailAddress;
	}



	public String getReportersName()
	{
		return reportersName;
	}



	public int getRestartAfterXHours()
	{
		return restartAfterXHours;
	}



	public String getRmiBindingHost()
	{
		return rmiBindingHost;
	}



	public int getRmiLookupPort()
	{
		return rmiLookupPort;
	}



	public int getRmiMasterPort()
	{
		return rmiMasterPort;
	}



	public int getRmiSlavePort()
	{
		return rmiSlavePort;
	}



	public int getSecureWebServerPort()
	{
		return secureWebServerPort;
	}


	public int getSenderHistoryLimit()
	{
		// The replacement is written back, so after the first call the field holds 30. A later
		// setSenderHistoryLimit with 0 or less is corrected again on the next read.
		if( senderHistoryLimit <= 0)
			senderHistoryLimit = 30;

		return senderHistoryLimit;
	}



	public int getSenderHistoryMinCount()
	{
		return senderHistoryMinCount;
	}



	public String getSerialNumber()
	{
		return serialNumber;
	}



	public int getServerType()
	{
		return this.serverType;
	}



	public String getServerTypeString()
	{
		// Checks the three ST_ constants in order; any other value falls through to Unknown.
		if (this.serverType == ST_STAND_ALONE)
			return "Stand Alone";
		else if (this.serverType == ST_FIREWALL)
			return "Spam Firewall";
		else if (this.serverType == ST_HYBRID)
			return "Hybrid Mode";
		return "Unknown";
	}



	public String getSmtpErrorMessage()
	{
		return smtpErrorMessage;
	}



	public String getSmtpHeloCommand()
	{
		// Possibly changed by the user using command line
		if (System.getProperty("mail.smtp.localhost", "").length() > 0)
		{
			// A configured field wins over the property. Only a blank field adopts
			// mail.smtp.localhost, and the adopted value is stored, so later reads return it even
			// if the property changes afterwards.
			if (smtpHeloCommand == null || smtpHeloCommand.trim().length() == 0)
				smtpHeloCommand = System.getProperty("mail.smtp.localhost");
		}

		return smtpHeloCommand;
	}



	/**
	 * This is the host of the SMTP Server. Defaults to localhost.
	 * 
	 * @return
	 */
	public String getSmtpHost()
	{
		// The trimmed-length test catches whitespace-only values that setSmtpHost stores, because
		// that setter only checks for null and the exact empty string, so such values still read
		// as localhost.
		if (smtpHost == null || smtpHost.trim().length() == 0)
			return "localhost";
		else
			return smtpHost;
	}



	public String getSmtpPassword()
	{
		return smtpPassword;
	}



	/**
	 * IP address the SMTP proxy binds to.
	 * 
	 * @return
	 */
	public String getSmtpProxyBindIP()
	{
		return smtpProxyBindIP;
	}



	public int getSmtpRetryCount()
	{
		return smtpRetryCount;
	}



	public int getSmtpRetryInterval()
	{
		return smtpRetryInterval;
	}



	public String getSmtpSignature()
	{
		return smtpSignature;
	}



	public String getSmtpUser()
	{
		return smtpUser;
	}



	public int getSocketLingerTime()
	{
		return socketLingerTime;
	}



	public String getSpamSubject()
	{
		return spamSubject;
	}


	/**
	 * Returns the certificate file name configured for Java System Properties.
	 * 
	 * @return
	 */
	public String getSslCertificateFileName()
	{
		// Unlike the password and keystore-type getters, this fallback is not stored.
		// setSslCertificateFileName trims its input, so whitespace-only input arrives here as
		// empty and takes the fallback.
		if( sslCertificateFileName == null || sslCertificateFileName.length() == 0)
			return getSSLCertificateFileName( false);
		else
			return sslCertificateFileName;
	}



	public String getSslCertificatePassword()
	{
		// Falls back to javax.net.ssl.keyStorePassword, then to the literal password, and stores
		// the result. A later configureSSLProperties call therefore publishes whichever value was
		// chosen here.
		if( sslCertificatePassword == null || sslCertificatePassword.length() == 0)
			sslCertificatePassword = System.getProperty("javax.net.ssl.keyStorePassword", "password");
		return sslCertificatePassword;
	}



	public String getSslCertKeystoreType()
	{
		// The stored fallback may itself be empty when KeystoreTypeForTC is unset.
		// configureSSLProperties skips blank types, so an empty result leaves the JVM keystore
		// type unchanged.
		if( sslCertKeystoreType == null || sslCertKeystoreType.length() == 0)
			sslCertKeystoreType = System.getProperty("KeystoreTypeForTC", "");
		return sslCertKeystoreType;
	}



	public String getStagingNDREmail()
	{
		return stagingNDREmail;
	}



	public boolean getStagingNDREnabled()
	{
		return stagingNDREnabled;
	}



	/**
	 * Returns a hint pointing to SynaMan. If the system property HideSynaMan is set
	 * to true, then an empty string is returned.
	 * 
	 * @return
	 */
	public String getSynaManPlug()
	{
		String text = "Try using an alternate mechanism, such as SynaMan - visit http://filetransfer.example for details.";

		// See, if you don't want it
		if (System.getProperty("HideSynaMan", "false").equals("true"))
		{
			return "";
		}
		else
			return text;
	}



	public String getTargetSmtpHost()
	{
		return targetSmtpHost;
	}



	public int getTargetSmtpPort()
	{
		return targetSmtpPort;
	}



	public String getUserId()
	{
		return userId;
	}


	public int getViewMessageRecPerPage()
	{
		return viewMessageRecPerPage;
	}



	/**
	 * Example of vmParams include "-Xmx512m -DLoggingConfigFile=logconfig.xml"
	 * which is also the default.
	 * 
	 * @return
	 */
	public String getVmParams()
	{
		// The default is written into the field, so getMaxMemory also sees it from then on.
		if( vmParams == null || vmParams.trim().length() == 0)
			this.vmParams = "-Xmx512m -DLoggingConfigFile=logconfig.xml";

		return this.vmParams;
	}



	public int getWebServerPort()
	{
		return webServerPort;
	}



	public boolean isAllowEmailAssociationByUsers()
	{
		return allowEmailAssociationByUsers;
	}



	public boolean isAllowRemoteRestart()
	{
		return allowRemoteRestart;
	}


	public boolean isAppendNdrHeader()
	{
		return appendNdrHeader;
	}



	public boolean isArchiveGood()
	{
		return archiveGood;
	}



	public boolean isArchivePossible()
	{
		return archivePossible;
	}



	public boolean isArchiveSpam()
	{
		return archiveSpam;
	}



	public boolean isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport()
	{
		return askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
	}



	public boolean isAsychProcessingForStaging()
	{
		return asychProcessingForStaging;
	}



	public boolean isAutoFixUserRepository()
	{
		return autoFixUserRepository;
	}



	public boolean isAutoUpdateEnabled()
	{
		return autoUpdateEnabled;
	}



	public boolean isAutoUpdateNotificationEnabled()
	{
		return autoUpdateNotificationEnabled;
	}



	public boolean isChallengeResponseEnabled()
	{
		return challengeResponseEnabled;
	}



	public boolean isChore()
	{
		return this.chore;
	}



	public boolean isClusteringEnabled()
	{
		return clusteringEnabled;
	}



	public boolean isClusterMaster()
	{
		return clusterMaster;
	}



	/**
	 * Returns true if clustering is enabled and this PC is a Master
	 * 
	 * @return
	 */
	public boolean isClusterMasterEnabled()
	{
		// With clustering off, both this and isClusterSlaveEnabled are false. With clustering on,
		// exactly one of them is true, chosen by clusterMaster.
		if (clusteringEnabled && clusterMaster)
			return true;
		else
			return false;
	}



	/**
	 * Returns true if clustering is enabled and this PC is a Slave
	 * 
	 * @return
	 */
	public boolean isClusterSlaveEnabled()
	{
		if (clusteringEnabled && ( ! clusterMaster))
			return true;
		else
			return false;
	}



	public boolean isCompactView()
	{
		return compactView;
	}



	public boolean isDbUsedForPersistence()
	{
		return dbUsedForPersistence;
	}



	public boolean isDheeth()
	{
		return dheeth;
	}



	public boolean isDisplayPlainMessagesForUserMarkings()
	{
		return displayPlainMessagesForUserMarkings;
	}



	public boolean isDisplayRawCodeInViewMessage()
	{
		return displayRawCodeInViewMessage;
	}
	
	
	public boolean isDonateGood()
	{
		// A donate value of zero or below reports every flag as off, even when a negative value
		// has some of its low bits set. For example, donate 6 (4 + 2) gives true here and for
		// possible spam, and false for spam.
		if (donate <= 0)
			return false;
		if ( (donate & 4) == 4)
			return true;
		else
			return false;
	}



	public boolean isDonatePossibleSpam()
	{
		if (donate <= 0)
			return false;
		// Tests bit 2. For example, donate 3 (2 + 1) gives true here and for spam, and false for
		// good.
		if ( (donate & 2) == 2)
			return true;
		else
			return false;
	}



	public boolean isDonateSpam()
	{
		if (donate <= 0)
			return false;
		// Tests bit 1. For example, donate 5 (4 + 1) turns spam and good on and leaves possible
		// spam off.
		if ( (donate & 1) == 1)
			return true;
		else
			return false;
	}



	public boolean isDonationsAccepted()
	{
		return donationsAccepted;
	}



	public boolean isGreyListingEnabledForProxy()
	{
		return greyListingEnabledForProxy;
	}



	public boolean isGreyListingEnabledForStaging()
	{
		return greyListingEnabledForStaging;
	}



	public boolean isHoneyPot()
	{
		return honeyPot;
	}



	public boolean isHttpProxyEnabled()
	{
		return httpProxyEnabled;
	}



	public boolean isIncludePossibleSpamInDailyReport()
	{
		return includePossibleSpamInDailyReport;
	}



	public boolean isIncludeRecipientInLiveUpdate()
	{
		return includeRecipientInLiveUpdate;
	}



	public boolean isInHouse()
	{
		return inHouse;
	}



	public boolean isInitialSetupDone()
	{
		return this.initialSetupDone;
	}



	public boolean isIsExchange55()
	{
		return isExchange55;
	}



	public boolean isLdapLookupRequired()
	{
		return ldapLookupRequired;
	}



	public boolean isLogConsoleStatements()
	{
		return logConsoleStatements;
	}



	public boolean isLoginCreationDisabled()
	{
		return loginCreationDisabled;
	}



	public boolean isMultiDomain()
	{
		return multiDomain;
	}



	public boolean isNdrOnlyForOutboundEmails()
	{
		return ndrOnlyForOutboundEmails;
	}



	public boolean isNDRIncludeBodyEnabled()
	{
		return ndrIncludeBodyEnabled;
	}



	public boolean isPopFetchEnabled()
	{
		return popFetchEnabled;
	}



	public boolean isRejectEmailsForInvalidUsers()
	{
		return rejectEmailsForInvalidUsers;
	}



	public boolean isReplaceNullsWithSpaceBeforeParsing()
	{
		return replaceNullsWithSpaceBeforeParsing;
	}



	public boolean isRetainOlderReportsInMemory()
	{
		return retainOlderReportsInMemory;
	}



	public boolean isRewriteEmailBeforeSending()
	{
		return rewriteEmailBeforeSending;
	}



	public boolean isSaveProcessingEmails()
	{
		return saveProcessingEmails;
	}



	public boolean isSendAutoUpdateNotification()
	{
		return sendAutoUpdateNotification;
	}



	public boolean isSendSMTPErrorWhenQuarantined()
	{
		return sendSMTPErrorWhenQuarantined;
	}



	public boolean isSharedBayesian()
	{
		return sharedBayesian;
	}



	public boolean isSkipInitialMessageCache()
	{
		return skipInitialMessageCache;
	}



	public boolean isSmtpAuthRequired()
	{
		return smtpAuthRequired;
	}



	public boolean isSmtpProxyIsAsync()
	{
		return smtpProxyIsAsync;
	}



	public boolean isSmtpProxyServerEnabled()
	{
		return this.smtpProxyServerEnabled;
	}



	public boolean isStagingServerEnabled()
	{
		return stagingServerEnabled;
	}



	public boolean isStartTLSEnabled()
	{
		return startTLSEnabled;
	}



	public boolean isStatusEmailNotification()
	{
		return statusEmailNotification;
	}



	public boolean isSubmitPhishing()
	{
		return submitPhishing;
	}



	public boolean isTomcatStartedOnSecurePort()
	{
		return tomcatStartedOnSecurePort;
	}



	public boolean isVerifyWithExchange()
	{
		return verifyWithExchange;
	}



	public boolean isWatchdogEnabled()
	{
		return watchdogEnabled;
	}



	public boolean isXeamsAdEnabled()
	{
		return xeamsAdEnabled;
	}



	public boolean refresh()
	{
		AppConfigAdapter cAdapter = new AppConfigAdapter();
		// Re-reads the file into this same object, so every holder of the singleton sees the new
		// values. Unlike the constructor, a failed read returns false instead of ending the JVM.
		if (cAdapter.readXeamsConfig(this) == false)
			return false;
		else
			return true;
	}



	public boolean saveConfig()
	{
		AppConfigAdapter cAdaptor = new AppConfigAdapter();
		// Hands the whole instance to the adapter and returns its success flag. The setters in
		// this class only change memory, so nothing they set reaches the file until this runs.
		return cAdaptor.saveXeamsConfig(this);
	}



	public void setAdditionalLdapObjects(String string)
	{
		additionalLdapObjects = string;
	}



	public void setAdminEmail(String string)
	{
		adminEmail = string;
	}



	public void setAllowEmailAssociationByUsers(boolean b)
	{
		allowEmailAssociationByUsers = b;
	}



	public void setAllowRemoteRestart(boolean b)
	{
		allowRemoteRestart = b;
	}



	public void setAppendNdrHeader(boolean b)
	{
		appendNdrHeader = b;
	}



	public void setArchiveAfter(int i)
	{
		archiveAfter = i;
	}



	public void setArchiveGood(boolean b)
	{
		archiveGood = b;
	}



	public void setArchivePossible(boolean b)
	{
		archivePossible = b;
	}



	public void setArchiveSpam(boolean b)
	{
		archiveSpam = b;
	}



	public void setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(boolean b)
	{
		askQuestionWhenUserTriesToRestoreEmailFromDailyReport = b;
	}



	public void setAsychProcessingForStaging(boolean b)
	{
		asychProcessingForStaging = b;
	}



	public void setAuthUserMessageThreshold(int i)
	{
		authUserMessageThreshold = i;
	}



	public void setAutoFixUserRepository(boolean b)
	{
		autoFixUserRepository = b;
	}



	public void setAutoTrimCachePercent(int i)
	{
		autoTrimCachePercent = i;
	}



	public void setAutoUpdateEnabled(boolean b)
	{
		autoUpdateEnabled = b;
	}



	public void setAutoUpdateNotificationEnabled(boolean b)
	{
		autoUpdateNotificationEnabled = b;
	}



	public void setCatchAllRecipient(String recipient)
	{
		// Null is stored as an empty string; empty or blank values are kept as given.
		if (recipient == null)
			recipient = "";
		catchAllRecipient = recipient;
	}



	public void setChallengeResponseEmail(String challengeResponseEmail)
	{
		this.challengeResponseEmail = challengeResponseEmail;
	}



	public void setChallengeResponseEnabled(boolean challengeResponseEnabled)
	{
		this.challengeResponseEnabled = challengeResponseEnabled;
	}



	public void setChallengeResponseThreshold(int i)
	{
		challengeResponseThreshold = i;
	}
	
	
	public void setChore(boolean b)
	{
		// A true value constructs a JusticeChoudhary and discards the reference, so only the
		// constructor's own effects matter. This happens on every true call, including repeated
		// ones, while a false call constructs nothing.
		if( b)
		{
			new JusticeChoudhary();
		}
			
		this.chore = b;
	}



	public void setClamAVHost(String clamAVHost)
	{
		this.clamAVHost = clamAVHost;
	}



	public void setClamdPort(int clamdPort)
	{
		this.clamdPort = clamdPort;
	}



	public void setClusteringEnabled(boolean clusteringEnabled)
	{
		this.clusteringEnabled = clusteringEnabled;
	}



	public void setClusterMaster(boolean clusterMaster)
	{
		this.clusterMaster = clusterMaster;
	}



	public void setCompactView(boolean b)
	{
		compactView = b;
	}



	public void setCpuMonitorPath(String string)
	{
		cpuMonitorPath = string;
	}



	public void setDbUrl(String url)
	{
		dbUrl = url;
	}



	public void setDbUsedForPersistence(boolean b)
	{
		dbUsedForPersistence = b;
	}



	public void setDheeth(boolean dheeth)
	{
		this.dheeth = dheeth;
	}



	public void setDisplayPlainMessagesForUserMarkings(boolean displayPlainTextMessages)
	{
		this.displayPlainMessagesForUserMarkings = displayPlainTextMessages;
	}


	
	public void setDisplayRawCodeInViewMessage(boolean b)
	{
		this.displayRawCodeInViewMessage = b;
	}
	


	public void setDnsServer(String string)
	{
		// Null becomes an empty string before publishing, because System.setProperty throws
		// NullPointerException when given a null value.
		if (string == null)
			string = "";

		dnsServer = string;

		// Now tell everyone
		System.setProperty("default.dns.server", string);
	}



	public void setDonate(int i)
	{
		donate = i;
	}



	public void setDonateGood(boolean b)
	{
		// Setting ORs the bit in. Clearing XORs it out only after isDonateGood confirms it is set,
		// because XOR on a clear bit would turn it on. For example, donate 5 with false gives 5 ^
		// 4 = 1, and donate 1 with false stays 1. A negative donate is left untouched by clearing,
		// since isDonateGood reports false for it.
		if (b == true)
			donate = donate | 4;
		else
		{
			if (isDonateGood())
				donate = donate ^ 4;
		}
	}



	public void setDonatePossibleSpam(boolean b)
	{
		// Same pattern as setDonateGood, applied to bit 2. For example, donate 7 cleared gives 5,
		// and donate 0 set gives 2.
		if (b == true)
			donate = donate | 2;
		else
		{
			if (isDonatePossibleSpam())
				donate = donate ^ 2;
		}
	}



	public void setDonateSpam(boolean b)
	{
		// Same pattern applied to bit 1. For example, donate 3 cleared gives 2, and donate 4 set
		// gives 5.
		if (b == true)
			donate = donate | 1;
		else
		{
			if (isDonateSpam())
				donate = donate ^ 1;
		}
	}



	public void setDonationEmail(String string)
	{
		donationEmail = string;
	}



	public void setDonationsAccepted(boolean b)
	{
		donationsAccepted = b;
	}



	public void setEmailLogFileName(String string)
	{
		emailLogFileName = string;
	}



	public void setEncryptedLdapPwd(String pwd)
	{
		ldapPwd = pwd;
	}



	public void setFreeDiskThreshold(int freeDiskThreshold)
	{
		this.freeDiskThreshold = freeDiskThreshold;
	}



	public void setGoodSubject(String string)
	{
		// Blank input stores Good Message, so the field is non-blank after this setter runs.
		if (string == null || string.trim().length() == 0)
			string = "Good Message";
		goodSubject = string;
	}



	public void setGreyListingEnabledForProxy(boolean b)
	{
		greyListingEnabledForProxy = b;
	}



	public void setGreyListingEnabledForStaging(boolean b)
	{
		greyListingEnabledForStaging = b;
	}



	public void setHoneyPot(boolean b)
	{
		this.honeyPot = b;
	}



	public void setHttpProxyEnabled(boolean b)
	{
		httpProxyEnabled = b;
	}



	public void setHttpProxyHost(String string)
	{
		httpProxyHost = string;
	}



	public void setHttpProxyPort(int i)
	{
		httpProxyPort = i;
	}



	public void setHttpProxyPwd(String string)
	{
		httpProxyPwd = string;
	}



	public void setHttpProxyUid(String string)
	{
		httpProxyUid = string;
	}



	public void setImapPort(int i)
	{
		imapPort = i;
	}



	public void setImapSSLPort(int imapSSLPort)
	{
		this.imapSSLPort = imapSSLPort;
	}



	public void setIncludePossibleSpamInDailyReport(boolean b)
	{
		includePossibleSpamInDailyReport = b;
	}



	public void setIncludeRecipientInLiveUpdate(boolean b)
	{
		this.includeRecipientInLiveUpdate = b;
	}



	public void setIncorrectPasswordThreshold(int i)
	{
		incorrectPasswordThreshold = i;
	}



	public void setInHouse(boolean b)
	{
		this.inHouse = b;
	}



	public void setInitialSetupDone(boolean initialSetupDone)
	{
		this.initialSetupDone = initialSetupDone;
	}



	public void setIsExchange55(boolean b)
	{
		isExchange55 = b;
	}



	public void setJdbcClassName(String className)
	{
		jdbcClassName = className;
	}



	public void setJvmPath(String string)
	{
		// Blank input stores jre/bin/java, a relative path that resolves against the working
		// directory.
		if (string == null || string.trim().length() == 0)
			string = "jre/bin/java";
		jvmPath = string;
	}



	public void setLastAskedForXeamsAd(long date)
	{
		// Takes epoch milliseconds directly. The String overload below parses text and supplies a
		// fallback when it cannot.
		this.lastAskedForXeamsAd = date;
	}



	public void setLastAskedForXeamsAd(String lastAskedForXeamsAd)
	{
		// Missing text records a time 30 days before now. 30L * 24 * 60 * 60 * 1000 =
		// 2,592,000,000 ms, and the L keeps the product in long arithmetic, since as an int it
		// would exceed 2,147,483,647 and wrap.
		if (lastAskedForXeamsAd == null || lastAskedForXeamsAd.isEmpty())
			this.lastAskedForXeamsAd = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
		else
		{
			try
			{
				// isEmpty does not trim, so a string of spaces reaches parseLong, fails, and takes
				// the same 30-day fallback in the catch block.
				this.lastAskedForXeamsAd = Long.parseLong(lastAskedForXeamsAd);
			}
			catch (Exception e)
			{
				// Default to 30 days ago.
				this.lastAskedForXeamsAd = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
			}
		}
	}



	public void setLdapLookupRequired(boolean b)
	{
		ldapLookupRequired = b;
	}



	public void setLdapPwd(String ldapPwd)
	{
		this.ldapPwd = ldapPwd;
	}



	public void setLdapRootName(String string)
	{
		ldapRootName = string;
	}



	public void setLdapScore(int i)
	{
		ldapScore = i;
	}



	public void setLdapServerHost(String string)
	{
		ldapServerHost = string;
	}



	public void setLdapUser(String string)
	{
		ldapUser = string;
	}



	public void setLogConsoleStatements(boolean b)
	{
		logConsoleStatements = b;
	}



	public void setLoggingConfiguration(int i)
	{
		loggingConfiguration = i;
	}



	public void setLoginCreationDisabled(boolean b)
	{
		loginCreationDisabled = b;
	}



	/**
	 * Sets the domain of this machine. If it is not set, the value is obtained
	 * from SMFrontResourceHandler.getDomain()
	 * 
	 * @param machineDomainName
	 */
	public void setMachineDomainName(String machineDomainName)
	{
		this.machineDomainName = machineDomainName;
	}



	public void setMaxConnections(int maxConnections)
	{
		this.maxConnections = maxConnections;
	}



	public void setMaxEmailSize(int maxEmailSize)
	{
		this.maxEmailSize = maxEmailSize;
	}



	public void setMaxRecipientsPerConnection(int maxRecipientsPerConnection)
	{
		this.maxRecipientsPerConnection = maxRecipientsPerConnection;
	}



	public void setMultiDomain(boolean b)
	{
		multiDomain = b;
	}



	public void setNdrOnlyForOutboundEmails(boolean b)
	{
		ndrOnlyForOutboundEmails = b;
	}



	public void setNDRIncludeBodyEnabled(boolean b)
	{
		ndrIncludeBodyEnabled = b;
	}
	
	
	
	public void setNtServiceCommand(String string)
	{
		ntServiceCommand = string;
	}



	public void setNumDaysToDisplayMessagesWithoutSearch(int i)
	{
		numDaysToDisplayMessagesWithoutSearch = i;
	}



	public void setNumDaysToHoldGoodMessages(int i)
	{
		numDaysToHoldGoodMessages = i;
	}



	public void setNumDaysToHoldJunkMessages(int i)
	{
		numDaysToHoldJunkMessages = i;
	}



	public void setNumDaysToHoldPossibleJunk(int i)
	{
		numDaysToHoldPossibleJunk = i;
	}



	public void setPassword(String string)
	{
		password = string;
	}



	public void setPop3Port(int i)
	{
		pop3Port = i;
	}



	public void setPop3SSLPort(int i)
	{
		pop3SSLPort = i;
	}



	public void setPopFetchEnabled(boolean b)
	{
		popFetchEnabled = b;
	}



	public void setPopFetchInterval(int i)
	{
		popFetchInterval = i;
	}



	public void setPopFetchList(List list)
	{
		// Stores the reference as given, null included, replacing the initial empty list that
		// getPopFetchList would otherwise return.
		popFetchList = list;
	}



	public void setPort(int port)
	{
		this.port = port;
	}



	public void setPossibleSpamSubject(String possibleSpamSubject)
	{
		// Blank input stores PossibleSpam, so the subject is never blank after this setter.
		if (possibleSpamSubject == null || possibleSpamSubject.trim().length() == 0)
			possibleSpamSubject = "PossibleSpam";

		this.possibleSpamSubject = possibleSpamSubject;
	}



	public void setProxyNoopInterval(int proxyNoopInterval)
	{
		this.proxyNoopInterval = proxyNoopInterval;
	}



	public void setProxySmtpPort(int proxySmtpPort)
	{
		this.proxySmtpPort = proxySmtpPort;
	}



	public void setProxySmtpPort2(int proxySmtpPort2)
	{
		this.proxySmtpPort2 = proxySmtpPort2;
	}



	public void setRejectEmailsForInvalidUsers(boolean b)
	{
		rejectEmailsForInvalidUsers = b;
	}



	public void setReplaceNullsWithSpaceBeforeParsing(boolean replaceNullsWithSpaceBeforeParsing)
	{
		this.replaceNullsWithSpaceBeforeParsing = replaceNullsWithSpaceBeforeParsing;
	}



	public void setReportersEmailAddress(String reportersEmailAddress)
	{
		// Only null is replaced; blank strings are stored as they are.
		if (reportersEmailAddress == null)
			reportersEmailAddress = "";
		this.reportersEmailAddress = reportersEmailAddress;
	}



	public void setReportersName(String reportersName)
	{
		// Blank names take the product name with Admin Console appended. That name is looked up
		// when the setter runs and is then stored.
		if( reportersName == null || reportersName.trim().length() == 0)
			reportersName = SMFrontResourceHandler.getProductName() + " Admin Console";
		this.reportersName = reportersName;
	}



	public void setRestartAfterXHours(int i)
	{
		restartAfterXHours = i;
	}



	public void setRetainOlderReportsInMemory(boolean b)
	{
		retainOlderReportsInMemory = b;
	}



	public void setRewriteEmailBeforeSending(boolean rewriteEmailBeforeSending)
	{
		this.rewriteEmailBeforeSending = rewriteEmailBeforeSending;
	}



	public void setRmiBindingHost(String bindingHost)
	{
		rmiBindingHost = bindingHost;
	}



	public void setRmiLookupPort(int rmiLookupPort)
	{
		this.rmiLookupPort = rmiLookupPort;
	}



	public void setRmiMasterPort(int i)
	{
		rmiMasterPort = i;
	}



	public void setRmiSlavePort(int i)
	{
		rmiSlavePort = i;
	}



	public void setSaveProcessingEmails(boolean b)
	{
		saveProcessingEmails = b;
	}



	public void setSecureWebServerPort(int secureWebServerPort)
	{
		this.secureWebServerPort = secureWebServerPort;
	}



	public void setSendAutoUpdateNotification(boolean b)
	{
		sendAutoUpdateNotification = b;
	}



	public void setSenderHistoryLimit(int i)
	{
		senderHistoryLimit = i;
	}



	public void setSenderHistoryMinCount(int i)
	{
		senderHistoryMinCount = i;
	}



	public void setSendSMTPErrorWhenQuarantined(boolean sendSMTPError)
	{
		this.sendSMTPErrorWhenQuarantined = sendSMTPError;
	}



	public void setSerialNumber(String sNumber)
	{
		serialNumber = sNumber;
	}



	public void setServerType(int serverType)
	{
		this.serverType = serverType;
	}



	public void setSharedBayesian(boolean sharedBayesian)
	{
		this.sharedBayesian = sharedBayesian;
	}



	public void setSkipInitialMessageCache(boolean skipInitialMessageCache)
	{
		this.skipInitialMessageCache = skipInitialMessageCache;
	}



	public void setSmtpAuthRequired(boolean smtpAuthRequired)
	{
		this.smtpAuthRequired = smtpAuthRequired;
	}



	public void setSmtpErrorMessage(String smtpErrorMessage)
	{
		// Blank input stores the built-in rejection text, so the field is never blank after this
		// setter.
		if (smtpErrorMessage == null || smtpErrorMessage.trim().length() == 0)
			smtpErrorMessage = "Your e-mail is considered spam and does not comply with our company policies.";
		this.smtpErrorMessage = smtpErrorMessage;
	}



	public void setSmtpHeloCommand(String string)
	{
		// Null or empty input clears the field but leaves mail.smtp.localhost as it was. For
		// example, after setSmtpHeloCommand("a") and then setSmtpHeloCommand(""), the field is
		// empty, yet getSmtpHeloCommand adopts "a" back from the property.
		if (string != null && string.length() > 0)
		{
			System.setProperty("mail.smtp.localhost", string);
			// JavaMail uses the system property mail.smtp.localhost or the system
			// call to InetAddress.getlocalhost().getHostName() to identify the local host in SMTP commands.
		}

		smtpHeloCommand = string;
	}



	public void setSmtpHost(String string)
	{
		// Checks for null and the exact empty string only. Whitespace is stored as given, and
		// getSmtpHost's trim check then reports localhost.
		if (string == null || string.equals(""))
			string = "localhost";

		smtpHost = string;
	}



	public void setSmtpPassword(String string)
	{
		smtpPassword = string;
	}



	public void setSmtpProxyBindIP(String string)
	{
		smtpProxyBindIP = string;
	}



	public void setSmtpProxyIsAsync(boolean b)
	{
		smtpProxyIsAsync = b;
	}



	public void setSmtpProxyServerEnabled(boolean b)
	{
		this.smtpProxyServerEnabled = b;
	}



	public void setSmtpRetryCount(int i)
	{
		smtpRetryCount = i;
	}



	public void setSmtpRetryInterval(int i)
	{
		smtpRetryInterval = i;
	}



	public void setSmtpSignature(String string)
	{
		smtpSignature = string;
	}



	public void setSmtpUser(String string)
	{
		smtpUser = string;
	}



	public void setSocketLingerTime(int i)
	{
		this.socketLingerTime = i;
	}



	public void setSpamSubject(String spamSubject)
	{
		// Blank input stores Spam, so the field is never blank after this setter.
		if (spamSubject == null || spamSubject.trim().length() == 0)
			spamSubject = "Spam";

		this.spamSubject = spamSubject;
	}



	public void setSslCertificateFileName(String fileName)
	{
		// Trims before storing, so fileName must not be null. Surrounding spaces therefore never
		// reach javax.net.ssl.keyStore through configureSSLProperties.
		sslCertificateFileName = fileName.trim();
	}



	public void setSslCertificatePassword(String certificatePassword)
	{
		sslCertificatePassword = certificatePassword;
	}



	public void setSslCertKeystoreType(String certKeystoreType)
	{
		this.sslCertKeystoreType = certKeystoreType;
	}



	public void setStagingNDREmail(String string)
	{
		stagingNDREmail = string;
	}



	public void setStagingNDREnabled(boolean staingNDREnabled)
	{
		this.stagingNDREnabled = staingNDREnabled;
	}



	public void setStagingServerEnabled(boolean b)
	{
		stagingServerEnabled = b;
	}



	public void setStartTLSEnabled(boolean b)
	{
		startTLSEnabled = b;
	}



	public void setStatusEmailNotification(boolean b)
	{
		statusEmailNotification = b;
	}



	public void setSubmitPhishing(boolean useWebServicesForAdUpdate)
	{
		submitPhishing = useWebServicesForAdUpdate;
	}



	public void setTargetSmtpHost(String string)
	{
		targetSmtpHost = string;
	}



	public void setTargetSmtpPort(int i)
	{
		targetSmtpPort = i;
	}



	public void setTomcatStartedOnSecurePort(boolean tomcatStartedOnSecurePort)
	{
		this.tomcatStartedOnSecurePort = tomcatStartedOnSecurePort;
	}



	public void setUserId(String userId)
	{
		this.userId = userId;
	}



	public void setVerifyWithExchange(boolean verifyWithExchange)
	{
		this.verifyWithExchange = verifyWithExchange;
	}



	public void setViewMessageRecPerPage(int viewMessageRecPerPage)
	{
		this.viewMessageRecPerPage = viewMessageRecPerPage;
	}



	public void setVmParams(String vmParams)
	{
		this.vmParams = vmParams;
	}



	public void setWatchdogEnabled(boolean b)
	{
		this.watchdogEnabled = b;
	}



	public void setWebServerPort(int webServerPort)
	{
		this.webServerPort = webServerPort;
	}



	public void setXeamsAdEnabled(boolean b)
	{
		xeamsAdEnabled = b;
	}



	public String getLdapBaseDN()
	{
		return this.ldapBaseDN;
	}



	public void setLdapBaseDN(String ldapBaseDN)
	{
		this.ldapBaseDN = ldapBaseDN;
	}




	public boolean isLdapIntegratedUser()
	{
		return this.ldapIntegratedUser;
	}



	public void setLdapIntegratedUser(boolean ldapIntegratedFromAdminConsole)
	{
		this.ldapIntegratedUser = ldapIntegratedFromAdminConsole;
	}



	public boolean isLdapUseInSmtpRcptTo()
	{
		return this.ldapUseInSmtpRcptTo;
	}



	public void setLdapUseInSmtpRcptTo(boolean b)
	{
		this.ldapUseInSmtpRcptTo = b;
	}




	public int getCsrfFilteringDisabled()
	{
		// Returns the raw stored number, while isCsrfFilteringEnabled reduces it to a yes or no.
		return csrfFilteringDisabled;
	}


	public boolean isCsrfFilteringEnabled()
	{
		if( this.csrfFilteringDisabled == 2)
			return true;
		return false;
	}


	public void setCsrfFilteringDisabled(int csrfFilteringIsDisabled)
	{
		this.csrfFilteringDisabled = csrfFilteringIsDisabled;
	}


	public String getReadNewsId() {
		return readNewsId;
	}


	public void setReadNewsId(String readNewsId) {
		// Accepts null, which replaces the empty-string starting value.
		this.readNewsId = readNewsId;
	}

}
