/*
 * Maps AppConfig.xml onto an AppConfig object in both directions. readXeamsConfig checks that the
 * file exists and has the inherited readConfigFile load it. It then copies each element into a
 * setter: numbers through the int lookup with a per-field fallback, flags through string tests.
 * Last, it rebuilds the list of POP fetchers from the children of popFetchers. saveXeamsConfig
 * goes the other way: it replaces the inherited document with a new one, appends one element per
 * getter under an AppConfiguration root with padding nodes between them, fills each fetcher
 * through writePopFetcherFields, and hands the result to saveDocument at the same path. The two
 * methods share only configFilePath and the inherited document field, and the element names on
 * both sides must agree for a save followed by a read to give back the same values.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.xml.XmlFileAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is associated with AppConfig.xml, which contains critical
 * configuration parameters.
 */
public class AppConfigAdapter extends XmlFileAdapter {

	/**
	 * Computed once when the class is first loaded, so a later change to AppConfig.getConfigPath()
	 * does not move the file this adapter reads or writes.
	 */
	private static final String configFilePath = AppConfig.getConfigPath() + "AppConfig.xml";

	/**
	 * Keeps no state of its own beyond what XmlFileAdapter holds. Both public methods work through
	 * configFilePath and the inherited document field, which saveXeamsConfig reassigns. A read
	 * after a save on the same instance therefore goes through readConfigFile again rather than
	 * reusing the document that the save built.
	 */
	public AppConfigAdapter() {
	}
	
	/**
	 * Fills the given AppConfig from AppConfig.xml. Returns false when the file is absent, when
	 * readConfigFile fails, or when any exception escapes the lookups below. In the last case
	 * every setter that ran before the failing line has already changed xeamsConfig, so a false
	 * result can leave it partly filled.
	 */
	public boolean readXeamsConfig( AppConfig xeamsConfig ) {
		
		// A missing file is reported as false without any logging, before the parser is ever asked
		// to open it.
		if(	! new File( configFilePath).exists()) {
			return false;
		}
		
		// Nothing below runs unless readConfigFile reports success.
		if( !readConfigFile( configFilePath )) {
			return false;
		}
		// One try wraps the whole mapping, so the first exception from any lookup, string test or
		// setter abandons every field after it. Those later fields keep the values xeamsConfig
		// held before this call, and the pop fetcher list is not touched.
		try {
			// String settings go to their setters exactly as the lookup returns them, with no
			// trimming. Only vmPath, additionalVMParams and ntServiceCommand are checked for
			// blankness after being set, and even those checks only log.
			xeamsConfig.setDbUrl( getEmbeddedNodeValue( "dbURL"));
			xeamsConfig.setJdbcClassName( getEmbeddedNodeValue( "jdbcClassName"));

			// The last argument of each getEmbeddedNodeValueInt call is the fallback handed to
			// that lookup. Changing one of these numbers changes what an AppConfig gets when its
			// element supplies no value.
			xeamsConfig.setMaxConnections( getEmbeddedNodeValueInt( "maxClientConnection", 300));

			// The database password is handed over as the text of the element; saveXeamsConfig
			// writes getPassword back the same way under dbPassword.
			xeamsConfig.setPassword( getEmbeddedNodeValue( "dbPassword"));
			// Example: if connectorServerPort supplies no value, the port becomes 4949. The next
			// saveXeamsConfig then writes "4949" into the element, so later reads take the number
			// from the file and this fallback is no longer used. The same holds for every int
			// setting read here, since saveXeamsConfig writes all of them.
			xeamsConfig.setPort( getEmbeddedNodeValueInt( "connectorServerPort", 4949));
			xeamsConfig.setWebServerPort( getEmbeddedNodeValueInt( "webServerPort", 5272));
			// secureWebServerPort falls back to 0. Nothing in this class treats 0 specially; it is
			// passed to the setter as is and written back as "0".
			xeamsConfig.setSecureWebServerPort( getEmbeddedNodeValueInt( "secureWebServerPort", 0));

			xeamsConfig.setUserId( getEmbeddedNodeValue( "dbUserId"));
			// Boolean elements are compared case-sensitively with equals, so only the exact text
			// "true" turns them on. "True" or "TRUE" reads as false. A null from the lookup would
			// throw here and fail the whole read through the outer catch.
			xeamsConfig.setDbUsedForPersistence( getEmbeddedNodeValue( "DbUsedForPersistence").equals( "true"));
			xeamsConfig.setSmtpHost( getEmbeddedNodeValue( "smtpHost"));
			xeamsConfig.setSmtpUser( getEmbeddedNodeValue( "smtpUser"));
			// The element is named smtpBindIP while the property is SmtpProxyBindIP.
			// saveXeamsConfig writes getSmtpProxyBindIP under the same smtpBindIP name, so the
			// pairing holds in both directions.
			xeamsConfig.setSmtpProxyBindIP( getEmbeddedNodeValue( "smtpBindIP"));
			xeamsConfig.setSmtpPassword( getEmbeddedNodeValue( "smtpPassword"));
			// This is the only flag compared with equalsIgnoreCase, so "TRUE" is accepted for
			// smtpAuthRequired alone.
			xeamsConfig.setSmtpAuthRequired( getEmbeddedNodeValue( "smtpAuthRequired").equalsIgnoreCase( "true"));
			// The value is set first and then checked through its getter, so the blank check sees
			// whatever the setter stored rather than the raw element text.
			xeamsConfig.setVmParams( getEmbeddedNodeValue( "additionalVMParams"));
			// A blank or missing value is only logged. The read continues and the blank value
			// stays set.
			if( xeamsConfig.getVmParams() == null || xeamsConfig.getVmParams().trim().length() == 0) {
				LoggingFW.log( Level.ERROR_INT, this, "additionalVMParams field in the config file is blank.");
			}
			
			
			// Although its name reads like a flag, csrfFilteringDisabled goes through the int
			// lookup with a fallback of 0 rather than the "true" comparison used for flags.
			// saveXeamsConfig writes getCsrfFilteringDisabled back as a number.
			xeamsConfig.setCsrfFilteringDisabled( getEmbeddedNodeValueInt( "csrfFilteringDisabled", 0));
			// Round trip for honeyPot, and likewise inHouse, chore and dheeth: a true value is
			// saved as an element holding "true", and a false one is saved as no element at all.
			xeamsConfig.setHoneyPot( getEmbeddedNodeValue( "honeyPot").equals( "true"));
			xeamsConfig.setInHouse( getEmbeddedNodeValue( "inHouse").equals( "true"));
			// Unlike smtpAuthRequired, this flag is compared case-sensitively, so a hand-written
			// "TRUE" leaves smtpProxyServerEnabled off.
			xeamsConfig.setSmtpProxyServerEnabled( getEmbeddedNodeValue( "smtpProxyServerEnabled").equals( "true"));
			// proxyPort and targetSmtpPort both fall back to 25, so a file that supplies neither
			// leaves the two settings equal. This method does not compare them.
			xeamsConfig.setProxySmtpPort( getEmbeddedNodeValueInt( "proxyPort", 25));
			// This fallback of -1 is carried into the setter and written back unchanged by
			// saveXeamsConfig.
			xeamsConfig.setProxySmtpPort2( getEmbeddedNodeValueInt( "proxyPort2", -1));
			xeamsConfig.setTargetSmtpHost( getEmbeddedNodeValue( "targetSmtpHost"));
			xeamsConfig.setTargetSmtpPort( getEmbeddedNodeValueInt( "targetSmtpPort", 25));
			xeamsConfig.setSmtpProxyIsAsync( getEmbeddedNodeValue( "smtpProxyIsAsync").equals( "true"));
			// smtpRetryCount and smtpRetryInterval are two separate ints with fallbacks 60 and 30.
			// saveXeamsConfig writes the interval before the count, which does not matter because
			// each lookup takes its own element name.
			xeamsConfig.setSmtpRetryCount( getEmbeddedNodeValueInt( "smtpRetryCount", 60));
			xeamsConfig.setSmtpRetryInterval( getEmbeddedNodeValueInt( "smtpRetryInterval", 30));
			xeamsConfig.setAdminEmail( getEmbeddedNodeValue( "adminEmail"));
			xeamsConfig.setStatusEmailNotification( getEmbeddedNodeValue( "sendStatusEmailNotification").equals( "true"));
			xeamsConfig.setDnsServer( getEmbeddedNodeValue( "dnsServer"));
			xeamsConfig.setChallengeResponseEmail( getEmbeddedNodeValue( "challengeResponseEmail"));
			// challengeResponseEnabled and challengeResponseThreshold are independent reads. The
			// threshold, with its fallback of 300, is stored even when the flag is off.
			xeamsConfig.setChallengeResponseEnabled( getEmbeddedNodeValue( "challengeResponseEnabled").equals( "true"));
			xeamsConfig.setChallengeResponseThreshold( getEmbeddedNodeValueInt( "challengeResponseThreshold", 300));
			xeamsConfig.setProxyNoopInterval( getEmbeddedNodeValueInt( "proxyNoopInterval", 30));

			// The vmPath element feeds setJvmPath, and saveXeamsConfig writes getJvmPath back
			// under vmPath. The element and property names differ but stay paired on both sides.
			xeamsConfig.setJvmPath( getEmbeddedNodeValue( "vmPath"));
			if( xeamsConfig.getJvmPath() == null || xeamsConfig.getJvmPath().trim().length() == 0) {
				LoggingFW.log( Level.ERROR_INT, this, "vmPath field in the config file is blank.");
			}

			// This fallback of -1 is passed through as is, like the one for proxyPort2.
			xeamsConfig.setDonate( getEmbeddedNodeValueInt( "donate", -1));
			xeamsConfig.setDonationEmail( getEmbeddedNodeValue( "donationEmail"));
			
			// exchangerEnabled sets the VerifyWithExchange property. saveXeamsConfig writes
			// isVerifyWithExchange under the same exchangerEnabled name.
			xeamsConfig.setVerifyWithExchange( getEmbeddedNodeValue( "exchangerEnabled").equals( "true"));
			xeamsConfig.setLdapLookupRequired( getEmbeddedNodeValue( "ldapLookupRequired").equals( "true"));
			xeamsConfig.setLdapIntegratedUser( getEmbeddedNodeValue( "ldapUserIntegration").equals( "true"));
			xeamsConfig.setLdapUseInSmtpRcptTo( getEmbeddedNodeValue( "ldapUseInSmtpRcptTo").equals( "true"));
			// Read with the case-sensitive "true" test and written back through isIsExchange55
			// under the same exchange55 name.
			xeamsConfig.setIsExchange55( getEmbeddedNodeValue( "exchange55").equals( "true"));
			// The text of ldapPwd is passed to the setter exactly as read. saveXeamsConfig writes
			// getEncryptedLdapPwd back under ldapPwd.
			xeamsConfig.setEncryptedLdapPwd( getEmbeddedNodeValue( "ldapPwd"));
			xeamsConfig.setLdapUser( getEmbeddedNodeValue( "ldapUser"));
			xeamsConfig.setLdapRootName( getEmbeddedNodeValue( "ldapRootName"));
			// The element is ldapServer but the property is LdapServerHost; saveXeamsConfig uses
			// the same pairing.
			xeamsConfig.setLdapServerHost( getEmbeddedNodeValue( "ldapServer"));
			xeamsConfig.setLdapBaseDN( getEmbeddedNodeValue( "ldapBaseDN"));
			
			// ldapScore falls back to 500 when the element supplies no value. The number reaches
			// the setter without any range check.
			xeamsConfig.setLdapScore( getEmbeddedNodeValueInt( "ldapScore", 500));
			
			xeamsConfig.setNtServiceCommand( getEmbeddedNodeValue( "ntServiceCommand"));
			// This check logs at a different level than the vmPath and additionalVMParams checks,
			// but it also does not stop the read.
			if( xeamsConfig.getNtServiceCommand() == null || xeamsConfig.getNtServiceCommand().trim().length() == 0) {
				LoggingFW.log( Level.INFO_INT, this, "ntServiceCommand field in the config file is blank.");
			}
			xeamsConfig.setReadNewsId( getEmbeddedNodeValue( "ReadNewsId"));
			// The signature and HELO command are plain text settings passed through without
			// trimming or checks. saveXeamsConfig writes both back directly from their getters.
			xeamsConfig.setSmtpSignature( getEmbeddedNodeValue( "smtpSignature"));
			xeamsConfig.setSmtpHeloCommand( getEmbeddedNodeValue( "smtpHeloCommand"));
			
			xeamsConfig.setMultiDomain( getEmbeddedNodeValue( "multiDomain").equals( "true"));
			// sendSMTPErrorOnSpam feeds SendSMTPErrorWhenQuarantined. saveXeamsConfig writes
			// isSendSMTPErrorWhenQuarantined back under sendSMTPErrorOnSpam.
			xeamsConfig.setSendSMTPErrorWhenQuarantined( getEmbeddedNodeValue( "sendSMTPErrorOnSpam").equals( "true"));
			xeamsConfig.setIncludeRecipientInLiveUpdate( getEmbeddedNodeValue( "includeRecipientInLiveUpdate").equals( "true"));
			// emailLogFile is stored as EmailLogFileName and written back under emailLogFile.
			xeamsConfig.setEmailLogFileName( getEmbeddedNodeValue( "emailLogFile"));
			xeamsConfig.setSubmitPhishing( getEmbeddedNodeValue( "submitPhishing").equals( "true"));
			// These "on by default" flags invert the test. Anything other than the exact text
			// "false", including an empty element, enables the setting.
			xeamsConfig.setLogConsoleStatements( !getEmbeddedNodeValue( "logConsoleStatements").equals( "false"));
			// saveXeamsConfig writes these flags with string concatenation, which yields exactly
			// "true" or "false". The inverted test therefore reads back what was saved, and only
			// hand edits such as "False" or "no" switch these settings on.
			xeamsConfig.setAutoUpdateEnabled( !getEmbeddedNodeValue( "autoUpdateEnabled").equals( "false"));
			xeamsConfig.setAutoUpdateNotificationEnabled( !getEmbeddedNodeValue( "autoUpdateNotificationEnabled").equals( "false"));
			// This one uses the ordinary "true" test, so it is off unless the element holds
			// exactly "true", while the two autoUpdate settings above it are on unless the element
			// holds exactly "false".
			xeamsConfig.setSendAutoUpdateNotification( getEmbeddedNodeValue( "sendAutoUpdateNotification").equals( "true"));
			// The allowRR element maps to AllowRemoteRestart and follows the inverted rule, so it
			// is on unless the text is exactly "false".
			xeamsConfig.setAllowRemoteRestart( ! getEmbeddedNodeValue( "allowRR").equals( "false"));
			// This flag is read on its own and does not gate the fetcher list built near the end;
			// fetchers are added whether or not it is true.
			xeamsConfig.setPopFetchEnabled( getEmbeddedNodeValue( "popFetchEnabled").equals( "true"));
			// popFetchInterval falls back to 15 and is stored without checks, so 0 or a negative
			// number in the file reaches the setter unchanged.
			xeamsConfig.setPopFetchInterval( getEmbeddedNodeValueInt( "popFetchInterval", 15));
			
			xeamsConfig.setRewriteEmailBeforeSending( getEmbeddedNodeValue( "rewriteEmailBeforeSending").equals( "true"));
			// Another inverted flag: replaceNullsWithSpaceBeforeParsing is on unless the element
			// holds exactly "false".
			xeamsConfig.setReplaceNullsWithSpaceBeforeParsing( !getEmbeddedNodeValue( "replaceNullsWithSpaceBeforeParsing").equals( "false"));

			// httpProxyEnabled uses the ordinary "true" test. The host, the port (fallback 0), the
			// user and the password below are read whether or not the proxy is on.
			xeamsConfig.setHttpProxyEnabled( getEmbeddedNodeValue( "httpProxyEnabled").equals( "true"));
			xeamsConfig.setHttpProxyPort( getEmbeddedNodeValueInt( "httpProxyPort", 0));
			xeamsConfig.setHttpProxyHost( getEmbeddedNodeValue( "httpProxyHost"));
			xeamsConfig.setHttpProxyUid( getEmbeddedNodeValue( "httpProxyUid"));
			xeamsConfig.setHttpProxyPwd( getEmbeddedNodeValue( "httpProxyPwd"));
	
			xeamsConfig.setStagingServerEnabled( getEmbeddedNodeValue( "stagingServerEnabled").equals( "true"));
			
			// The element is viewMsgRecPerPage, stored as ViewMessageRecPerPage with a fallback of
			// 20 records.
			xeamsConfig.setViewMessageRecPerPage( getEmbeddedNodeValueInt( "viewMsgRecPerPage", 20));
			// The compact view is on unless viewMsgCompactView holds exactly "false".
			xeamsConfig.setCompactView( ! getEmbeddedNodeValue( "viewMsgCompactView").equals( "false"));

			// The three archive flags are read with the strict "true" test, so each is off unless
			// set to exactly "true".
			xeamsConfig.setArchiveGood( getEmbeddedNodeValue( "archiveGoodMessages").equals( "true"));
			xeamsConfig.setArchivePossible( getEmbeddedNodeValue( "archivePossibleSpamMessages").equals( "true"));
			xeamsConfig.setArchiveSpam( getEmbeddedNodeValue( "archiveSpamMessages").equals( "true"));

			// The subjects are read here in good, possible, spam order and written in good, spam,
			// possible order. This does not matter because each lookup takes its own element name.
			xeamsConfig.setGoodSubject( getEmbeddedNodeValue( "subjectForGood"));
			xeamsConfig.setPossibleSpamSubject( getEmbeddedNodeValue( "subjectForPossibleSpam"));
			xeamsConfig.setSpamSubject( getEmbeddedNodeValue( "subjectForSpam"));
			xeamsConfig.setSmtpErrorMessage( getEmbeddedNodeValue( "smtpErrorMessage"));
			xeamsConfig.setReportersEmailAddress( getEmbeddedNodeValue( "reportersEmailAddress"));
			xeamsConfig.setReportersName( getEmbeddedNodeValue( "reportersName"));

			// cpuMonitorPath and rmiBindingHost are passed through as plain strings.
			xeamsConfig.setCpuMonitorPath( getEmbeddedNodeValue( "cpuMonitorPath"));
			xeamsConfig.setRmiBindingHost( getEmbeddedNodeValue( "rmiBindingHost"));
			// The three RMI ports fall back to the consecutive numbers 7861, 7862 and 7863, so a
			// file that supplies none of them gives three distinct ports. Nothing here compares
			// them, so a hand edit can make two of them equal.
			xeamsConfig.setRmiLookupPort( getEmbeddedNodeValueInt( "rmiLookupPort", 7861));
			xeamsConfig.setRmiMasterPort( getEmbeddedNodeValueInt( "rmiMasterPort", 7862));
			xeamsConfig.setRmiSlavePort( getEmbeddedNodeValueInt( "rmiSlavePort", 7863));

			// clusteringEnabled and clusterMaster are read separately. clusterMaster can be true
			// while clustering is off, since nothing here links the two.
			xeamsConfig.setClusteringEnabled( getEmbeddedNodeValue( "clusteringEnabled").equals( "true"));
			xeamsConfig.setClusterMaster( getEmbeddedNodeValue( "clusterMaster").equals( "true"));
			// restartAfterXHours falls back to 0 and is passed through without interpretation.
			xeamsConfig.setRestartAfterXHours( getEmbeddedNodeValueInt( "restartAfterXHours", 0));

			// Both the watchdog and asychProcessingForStaging are on unless their element holds
			// exactly "false".
			xeamsConfig.setWatchdogEnabled( !getEmbeddedNodeValue( "watchdogEnabled").equals( "false"));
			xeamsConfig.setAsychProcessingForStaging( !getEmbeddedNodeValue( "asychProcessingForStaging").equals( "false"));

			// Both ints fall back to 0. autoTrimCachePercent is not clamped to any percentage
			// range here.
			xeamsConfig.setAutoTrimCachePercent( getEmbeddedNodeValueInt( "autoTrimCachePercent", 0));
			xeamsConfig.setSocketLingerTime( getEmbeddedNodeValueInt( "socketLingerTime", 0));
			// chore and dheeth are strict "true" reads; saveXeamsConfig writes them only when they
			// are true.
			xeamsConfig.setChore( getEmbeddedNodeValue( "chore").equals( "true"));
			xeamsConfig.setDheeth( getEmbeddedNodeValue( "dheeth").equals( "true"));

			// The staging NDR flag is on unless the element holds exactly "false".
			xeamsConfig.setStagingNDREnabled( !getEmbeddedNodeValue( "stagingNDREnabled").equals( "false"));
			// Uses the two-argument lookup, so "postmaster" is supplied by the lookup itself
			// instead of being coded at the call site.
			xeamsConfig.setStagingNDREmail( getEmbeddedNodeValue( "stagingNDREmail", "postmaster"));
			// The element name "ndrInludeBodyEnabled" is spelled this way here and in
			// saveXeamsConfig. Both must stay in step, or files written by one will not be read by
			// the other.
			xeamsConfig.setNDRIncludeBodyEnabled( getEmbeddedNodeValue( "ndrInludeBodyEnabled").equals( "true"));
			// ndrOnlyForOutboundEmails is off unless the element holds exactly "true".
			xeamsConfig.setNdrOnlyForOutboundEmails( getEmbeddedNodeValue( "ndrOnlyForOutboundEmails").equals( "true"));
			
			// skipInitialMessageCache is a strict "true" read; machineDomainName below is a plain
			// string.
			xeamsConfig.setSkipInitialMessageCache( getEmbeddedNodeValue( "skipInitialMessageCache").equals( "true"));
			xeamsConfig.setMachineDomainName( getEmbeddedNodeValue( "machineDomainName"));
			
			// additionalLdapObjects is kept as one string. Any splitting into separate objects is
			// left to the code that calls the getter.
			xeamsConfig.setAdditionalLdapObjects( getEmbeddedNodeValue( "additionalLdapObjects"));

			// The sender history settings fall back to a limit of 30 and a minimum count of 5.
			// Nothing here checks that the minimum stays below the limit.
			xeamsConfig.setSenderHistoryLimit( getEmbeddedNodeValueInt( "senderHistoryLimit", 30));
			xeamsConfig.setSenderHistoryMinCount( getEmbeddedNodeValueInt( "senderHistoryMinCount", 5));

			// loggingConfiguration is read as an int with fallback 0 and written back as a number.
			xeamsConfig.setLoggingConfiguration( getEmbeddedNodeValueInt( "loggingConfiguration", 0));

			// maxRecipientsPerConnection falls back to 100.
			xeamsConfig.setMaxRecipientsPerConnection( getEmbeddedNodeValueInt( "maxRecipientsPerConnection", 100));

			// Enabled unless explicitly set to "false"
			//
			xeamsConfig.setAllowEmailAssociationByUsers( ! getEmbeddedNodeValue( "allowEmailAssociationByUsers").equals( "false"));
			// The fallback is 20 * 1024 * 1024 = 20,971,520.
			xeamsConfig.setMaxEmailSize( getEmbeddedNodeValueInt( "maxEmailSize", 20 * 1024 * 1024));
			// retainOlderReportsInMemory is off unless the element holds exactly "true".
			xeamsConfig.setRetainOlderReportsInMemory( getEmbeddedNodeValue( "retainOlderReportsInMemory").equals( "true"));
			
			// The shared Bayesian setting is on unless the element holds exactly "false".
			xeamsConfig.setSharedBayesian( !getEmbeddedNodeValue( "sharedBayesian").equals( "false"));

			xeamsConfig.setDisplayRawCodeInViewMessage( getEmbeddedNodeValue( "displayRawCodeInViewMessage").equals( "true"));
			
			// True by default
			//
			xeamsConfig.setAppendNdrHeader( !getEmbeddedNodeValue( "appendNdrHeader").equals( "false"));

			// The ClamAV host is a plain string, and clamdPort falls back to 3310 when the element
			// supplies no value.
			xeamsConfig.setClamAVHost( getEmbeddedNodeValue( "clamAVHost"));
			xeamsConfig.setClamdPort( getEmbeddedNodeValueInt( "clamdPort", 3310));
			
			// Unlike the junk and possible-junk counts, which fall back to 30, good messages fall
			// back to -1.
			xeamsConfig.setNumDaysToHoldGoodMessages( getEmbeddedNodeValueInt( "numDaysToHoldGoodMessages", -1));
			// Junk and possible-junk retention both fall back to 30 days.
			xeamsConfig.setNumDaysToHoldJunkMessages( getEmbeddedNodeValueInt( "numDaysToHoldJunkMessages", 30));
			xeamsConfig.setNumDaysToHoldPossibleJunk( getEmbeddedNodeValueInt( "numDaysToHoldPossibleJunk", 30));
			// The number of days shown without a search falls back to 3.
			xeamsConfig.setNumDaysToDisplayMessagesWithoutSearch( getEmbeddedNodeValueInt( "numDaysToDisplayMessagesWithoutSearch", 3));
			
			// Each of the four mail ports has its own fallback: 143, 993, 110 and 995. All four
			// are written back by saveXeamsConfig.
			xeamsConfig.setImapPort( getEmbeddedNodeValueInt( "imapPort", 143));
			xeamsConfig.setImapSSLPort( getEmbeddedNodeValueInt( "imapSSLPort", 993));
			xeamsConfig.setPop3Port( getEmbeddedNodeValueInt( "pop3Port", 110));
			xeamsConfig.setPop3SSLPort( getEmbeddedNodeValueInt( "pop3SSLPort", 995));
			
			// saveProcessingEmails is on unless the element holds exactly "false".
			xeamsConfig.setSaveProcessingEmails( !getEmbeddedNodeValue( "saveProcessingEmails").equals( "false"));
			
			// The fallback here is the AppConfig.ST_STAND_ALONE constant rather than a literal, so
			// changing that constant changes what a file without ServerType reads as.
			xeamsConfig.setServerType( getEmbeddedNodeValueInt( "ServerType", AppConfig.ST_STAND_ALONE));
			
			// rejectEmailsForInvalidUsers is off unless the element holds exactly "true".
			xeamsConfig.setRejectEmailsForInvalidUsers( getEmbeddedNodeValue( "rejectEmailsForInvalidUsers").equals( "true"));

			// Any text other than exactly "true" reads as setup not done.
			xeamsConfig.setInitialSetupDone( getEmbeddedNodeValue( "initialSetupDone").equals( "true"));
			// serialNumber is passed to its setter as the raw element text.
			xeamsConfig.setSerialNumber( getEmbeddedNodeValue( "serialNumber"));
			
			// Among the flags, this is the only one given a default text through the two-argument
			// lookup. With "true" as that default, the flag is on when the lookup falls back, and
			// off only when the element's text is something other than "true".
			xeamsConfig.setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport( 
					getEmbeddedNodeValue( "askQuestionWhenUserTriesToRestoreEmailFromDailyReport2", "true").equals( "true"));
			// Both displayPlainMessagesForUserMarkings and autoFixUserRepository below are on
			// unless their element holds exactly "false".
			xeamsConfig.setDisplayPlainMessagesForUserMarkings( ! getEmbeddedNodeValue( "displayPlainMessagesForUserMarkings").equals( "false"));
			
			xeamsConfig.setAutoFixUserRepository( ! getEmbeddedNodeValue( "autoFixUserRepository").equals( "false"));
			xeamsConfig.setXeamsAdEnabled( getEmbeddedNodeValue( "xeamsAdEnabled").equals( "true"));
			// lastAskedForXeamsAd is kept as a string; saveXeamsConfig writes it back with string
			// concatenation.
			xeamsConfig.setLastAskedForXeamsAd( getEmbeddedNodeValue( "lastAskedForXeamsAd"));
			// Both flags are off unless the element holds exactly "true".
			xeamsConfig.setIncludePossibleSpamInDailyReport( getEmbeddedNodeValue( "includePossibleSpamInDailyReport").equals( "true"));
			xeamsConfig.setLoginCreationDisabled( getEmbeddedNodeValue( "loginCreationDisabled").equals( "true"));
			
			// authUserMessageThreshold falls back to 50.
			xeamsConfig.setAuthUserMessageThreshold( getEmbeddedNodeValueInt( "authUserMessageThreshold", 50));

			// The certificate file name, password and keystore type are plain strings.
			// saveXeamsConfig writes each one back directly from its getter.
			xeamsConfig.setSslCertificateFileName( getEmbeddedNodeValue( "sslCertificateFileName"));
			xeamsConfig.setSslCertificatePassword( getEmbeddedNodeValue( "sslCertificatePassword"));
			xeamsConfig.setSslCertKeystoreType( getEmbeddedNodeValue( "sslCertKeystoreType"));

			// startTLSEnabled is off unless the element holds exactly "true".
			xeamsConfig.setStartTLSEnabled(getEmbeddedNodeValue( "startTLSEnabled").equals( "true"));

			// The password threshold falls back to 5 and the free disk threshold to 100; neither
			// is range checked.
			xeamsConfig.setIncorrectPasswordThreshold( getEmbeddedNodeValueInt( "incorrectPasswordThreshold", 5));
			xeamsConfig.setFreeDiskThreshold( getEmbeddedNodeValueInt( "freeDiskThreshold", 100));

			// Grey listing is set separately for the proxy and for staging; each is off unless its
			// element holds exactly "true".
			xeamsConfig.setGreyListingEnabledForProxy( getEmbeddedNodeValue( "greyListingEnabledForProxy").equals( "true"));
			xeamsConfig.setGreyListingEnabledForStaging( getEmbeddedNodeValue( "greyListingEnabledForStaging").equals( "true"));
			
			// catchAllRecipient is a plain string with no fallback.
			xeamsConfig.setCatchAllRecipient( getEmbeddedNodeValue( "catchAllRecipient"));
			
			// Each pop fetcher is read from a child element of popFetchers. If that node is not
			// found, the fetcher list is left as it was.
			Node popFetchersNode;
			// The popFetchers node is located with the inherited element search rather than a
			// value lookup, because the loop needs the element itself to walk its children.
			if(( popFetchersNode = goDeepAndGetElementNode( "popFetchers", 5)) != null) {
				// Children are visited in document order, so fetchers enter the list in the order
				// they appear in the file, which is also the order saveXeamsConfig wrote them.
				NodeList nl = popFetchersNode.getChildNodes();
				// Only element children become fetchers. Text nodes, such as the padding written
				// by saveXeamsConfig, and comment nodes are skipped.
				for( int i=0; i<nl.getLength(); i++) {
					Node tmpNode = nl.item(i);
					if(tmpNode.getNodeType() == Node.ELEMENT_NODE ) {
						// A new holder is made for each element child, so no two list entries
						// share an object.
						PopFetcherHolder item = new PopFetcherHolder();
						// These lookups take tmpNode, so each fetcher reads its own children and
						// not the first matching element in the document.
						item.setPopFetchPopServer( getEmbeddedNodeValue( tmpNode, "popFetchPopServer"));
						item.setPopFetchPwd( getEmbeddedNodeValue( tmpNode, "popFetchPwd"));
						item.setPopFetchRecipient( getEmbeddedNodeValue( tmpNode, "popFetchRecipient"));
						item.setPopFetchUser( getEmbeddedNodeValue( tmpNode, "popFetchUser"));
						// popFetchCount falls back to 0 for this fetcher alone.
						// writePopFetcherFields writes it first, but position does not matter
						// because the lookup takes the element name.
						item.setPopFetchCount( getEmbeddedNodeValueInt( tmpNode, "popFetchCount", 0));
						// Entries are appended and the list is never cleared here. Reading twice
						// into the same AppConfig therefore gives each fetcher twice.
						xeamsConfig.getPopFetchList().add( item);
					}
				}
			}
			
			// archiveAfter is parsed directly rather than through getEmbeddedNodeValueInt. A null
			// value gives 10 without an exception.
			String sTemp = getEmbeddedNodeValue( "archiveAfter");
			// Only NumberFormatException is caught here; any other exception still reaches the
			// outer catch and makes the whole read return false.
			try {
				// Integer.parseInt does not trim, so a value such as " 12" or an empty string
				// throws and also falls back to 10.
				xeamsConfig.setArchiveAfter( sTemp == null ? 10 : Integer.parseInt( sTemp));
			} catch( NumberFormatException ex) {
				// Example: an element text of "abc" or "12.5" makes parseInt throw, so
				// archiveAfter becomes 10, the same value used when the lookup gives null.
				xeamsConfig.setArchiveAfter( 10);
			}

			// true is reached only when every lookup, test and setter above ran without throwing;
			// blank vmPath, additionalVMParams or ntServiceCommand values do not prevent it.
			return true;
		} catch( Exception ex) {
			// Any other failure is printed to standard error and reported only through the false
			// return value.
			ex.printStackTrace();
			// No logging framework call is made on this path, so the cause shows up only on
			// standard error.
			return false;
		}
	}
	
	/**
	 * Appends one fetcher's five fields to rootNode. Each field gets padding 3, and a padding 2
	 * follows the last field before the fetcher element closes, which matches the nesting depth of
	 * 1 for root children and 2 for fetcher elements. Always returns true.
	 */
	private boolean writePopFetcherFields( PopFetcherHolder item, Node rootNode) {
		// rootNode is the popFetcher element built by saveXeamsConfig, not the document root; the
		// five fields become its children.
		Node elementNode;

		// The write order here differs from the order in readXeamsConfig. Each field is looked up
		// by its element name under the fetcher node.
		elementNode = document.createElement( "popFetchCount");
		// Converted with "" + so the int count becomes text. readXeamsConfig reads it back with a
		// fallback of 0.
		elementNode.appendChild( document.createTextNode( "" + item.getPopFetchCount()));
		// Each padding node is appended before its element, so the fetcher's children alternate
		// padding and field, and the closing padding 2 comes last.
		rootNode.appendChild( extraPadding( 3));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "popFetchPopServer");
		// The server, password and recipient are passed to createTextNode directly, without the ""
		// + conversion used for the count and user.
		elementNode.appendChild( document.createTextNode( item.getPopFetchPopServer()));
		rootNode.appendChild( extraPadding( 3));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "popFetchPwd");
		elementNode.appendChild( document.createTextNode( item.getPopFetchPwd()));
		rootNode.appendChild( extraPadding( 3));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "popFetchRecipient");
		elementNode.appendChild( document.createTextNode( item.getPopFetchRecipient()));
		rootNode.appendChild( extraPadding( 3));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "popFetchUser");
		// Because of the "" + concatenation, a null user is written as the literal text "null",
		// and that text is read back as the user name.
		elementNode.appendChild( document.createTextNode( "" + item.getPopFetchUser()));
		rootNode.appendChild( extraPadding( 3));
		rootNode.appendChild( elementNode);
		
		rootNode.appendChild( extraPadding( 2));

		// saveXeamsConfig ignores this return value, so a change that returns false would not stop
		// the save.
		return true;
	}
	
	/**
	 * Rebuilds AppConfig.xml from xeamsConfig alone. The inherited document field is replaced by a
	 * fresh document, so whatever readConfigFile loaded earlier is discarded, and any element not
	 * written below is gone from the saved file. Always returns true; the outcome of saveDocument
	 * is not checked.
	 */
	public boolean saveXeamsConfig( AppConfig xeamsConfig ) {

		document = createNewDocument();
		// The root element is named AppConfiguration. readXeamsConfig looks elements up by name
		// and not by root name.
		Node rootNode = document.createElement( "AppConfiguration");
		document.appendChild( rootNode);
		Node elementNode;

		// Every element name written here must match the name readXeamsConfig looks up. A rename
		// on one side only makes that value fall back to its default on the next read.
		elementNode = document.createElement( "dbURL");
		// String getters are passed to createTextNode directly, while ints and booleans are turned
		// into text with "" +.
		elementNode.appendChild( document.createTextNode( xeamsConfig.getDbUrl()));
		// Padding 1 is the indent level for direct children of AppConfiguration, and it is
		// appended as a separate child just before each element.
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "jdbcClassName");
		elementNode.appendChild( document.createTextNode(xeamsConfig.getJdbcClassName()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		// This comment node is added before the padding, so in the file it sits directly after the
		// previous element rather than on its own indented line.
		rootNode.appendChild( document.createComment( "maxClientConnection refers to the maximum number of connector clients. You should not have change this setting"));
		elementNode = document.createElement( "maxClientConnection");
		// Written as the decimal text of the int, which readXeamsConfig reads back through the int
		// lookup with fallback 300.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getMaxConnections()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "dbPassword");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getPassword()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "connectorServerPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "webServerPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getWebServerPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "secureWebServerPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getSecureWebServerPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "dbUserId");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getUserId()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpHost");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpHost()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpUser");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpUser()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpBindIP");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpProxyBindIP()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpPassword");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpPassword()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpAuthRequired");
		// Concatenation gives lower-case "true" or "false", which satisfies both the
		// equalsIgnoreCase test for this flag and the case-sensitive tests used for the others.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSmtpAuthRequired()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "additionalVMParams");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getVmParams()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "archiveAfter");
		// Written as a plain integer so it can be read back by Integer.parseInt in
		// readXeamsConfig.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getArchiveAfter()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpProxyServerEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSmtpProxyServerEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "proxyPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getProxySmtpPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "proxyPort2");
		// A stored -1, including the reader's fallback, is written as the text "-1" and read back
		// as -1.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getProxySmtpPort2()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "targetSmtpHost");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getTargetSmtpHost()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "targetSmtpPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getTargetSmtpPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpProxyIsAsync");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSmtpProxyIsAsync()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "adminEmail");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getAdminEmail()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "multiDomain");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isMultiDomain()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "sendSMTPErrorOnSpam");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSendSMTPErrorWhenQuarantined()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "vmPath");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getJvmPath()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "sendStatusEmailNotification");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isStatusEmailNotification()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "dnsServer");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getDnsServer()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "challengeResponseEmail");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getChallengeResponseEmail()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "challengeResponseEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isChallengeResponseEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "challengeResponseThreshold");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getChallengeResponseThreshold()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "donationEmail");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getDonationEmail()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "donate");
		// Like proxyPort2, a donate value of -1 is written as "-1" and survives a save and read
		// unchanged.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getDonate()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "proxyNoopInterval");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getProxyNoopInterval()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "exchangerEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isVerifyWithExchange()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapLookupRequired");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isLdapLookupRequired()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapUserIntegration");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isLdapIntegratedUser()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapUseInSmtpRcptTo");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isLdapUseInSmtpRcptTo()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapPwd");
		// "" + writes a null password as the text "null". The same applies to every other field
		// below that is concatenated with "".
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getEncryptedLdapPwd()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapUser");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getLdapUser()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapServer");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getLdapServerHost()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapRootName");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getLdapRootName()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapBaseDN");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getLdapBaseDN()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ldapScore");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getLdapScore()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpSignature");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpSignature()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpHeloCommand");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpHeloCommand()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "exchange55");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isIsExchange55()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "includeRecipientInLiveUpdate");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isIncludeRecipientInLiveUpdate()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ntServiceCommand");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getNtServiceCommand()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "replaceNullsWithSpaceBeforeParsing");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isReplaceNullsWithSpaceBeforeParsing()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "emailLogFile");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getEmailLogFileName()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		// chore, dheeth, honeyPot and inHouse are written only when true. A false value leaves no
		// element at all in the saved file.
		if( xeamsConfig.isChore()) {
			// Inside this branch the value is always true, so the element's text is always "true".
			elementNode = document.createElement( "chore");
			elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isChore()));
			rootNode.appendChild( extraPadding( 1));
			rootNode.appendChild( elementNode);
		}
		
		if( xeamsConfig.isDheeth()) {
			elementNode = document.createElement( "dheeth");
			elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isDheeth()));
			rootNode.appendChild( extraPadding( 1));
			rootNode.appendChild( elementNode);
		}
		
		if( xeamsConfig.isHoneyPot()) {
			elementNode = document.createElement( "honeyPot");
			elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isHoneyPot()));
			rootNode.appendChild( extraPadding( 1));
			rootNode.appendChild( elementNode);
		}
		
		if( xeamsConfig.isInHouse()) {
			elementNode = document.createElement( "inHouse");
			elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isInHouse()));
			rootNode.appendChild( extraPadding( 1));
			rootNode.appendChild( elementNode);
		}
		
		// smtpRetryInterval is written before smtpRetryCount, the reverse of the read order, which
		// is harmless since both are found by name.
		elementNode = document.createElement( "smtpRetryInterval");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getSmtpRetryInterval()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpRetryCount");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getSmtpRetryCount()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "autoUpdateEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAutoUpdateEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "autoUpdateNotificationEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAutoUpdateNotificationEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "sendAutoUpdateNotification");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSendAutoUpdateNotification()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "submitPhishing");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSubmitPhishing()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "logConsoleStatements");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isLogConsoleStatements()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "allowRR");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAllowRemoteRestart()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "popFetchEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isPopFetchEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "popFetchInterval");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getPopFetchInterval()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "rewriteEmailBeforeSending");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isRewriteEmailBeforeSending()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "viewMsgRecPerPage");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getViewMessageRecPerPage()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "viewMsgCompactView");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isCompactView()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "httpProxyEnabled");
		elementNode.appendChild( document.createTextNode( "" +xeamsConfig.isHttpProxyEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "httpProxyHost");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getHttpProxyHost()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "httpProxyPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getHttpProxyPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "httpProxyUid");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getHttpProxyUid()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "httpProxyPwd");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getHttpProxyPwd()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "stagingServerEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isStagingServerEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "stagingNDREnabled");
		// This getter is named get rather than is, but it returns the value that readXeamsConfig
		// sets from the "stagingNDREnabled" flag.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getStagingNDREnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "stagingNDREmail");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getStagingNDREmail()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ndrInludeBodyEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isNDRIncludeBodyEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "ndrOnlyForOutboundEmails");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isNdrOnlyForOutboundEmails()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "archiveGoodMessages");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isArchiveGood()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "archivePossibleSpamMessages");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isArchivePossible()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "archiveSpamMessages");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isArchiveSpam()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "reportersEmailAddress");
		// The reporter fields use "" +, unlike the subject strings below, which are passed to
		// createTextNode directly.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getReportersEmailAddress()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "reportersName");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getReportersName()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "subjectForGood");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getGoodSubject()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "subjectForSpam");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSpamSubject()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "subjectForPossibleSpam");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getPossibleSpamSubject()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "smtpErrorMessage");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSmtpErrorMessage()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "rmiBindingHost");
		// rmiBindingHost is concatenated with "", while cpuMonitorPath below is passed directly;
		// each follows its own conversion.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getRmiBindingHost()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "rmiLookupPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getRmiLookupPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "rmiMasterPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getRmiMasterPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "rmiSlavePort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getRmiSlavePort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "clusteringEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isClusteringEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "clusterMaster");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isClusterMaster()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "watchdogEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isWatchdogEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "restartAfterXHours");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getRestartAfterXHours()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		// "asychProcessingForStaging" is spelled the same way as in readXeamsConfig. Both
		// spellings must change together.
		elementNode = document.createElement( "asychProcessingForStaging");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAsychProcessingForStaging()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "autoTrimCachePercent");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getAutoTrimCachePercent()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "socketLingerTime");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getSocketLingerTime()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "skipInitialMessageCache");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSkipInitialMessageCache()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "machineDomainName");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getMachineDomainName()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "cpuMonitorPath");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getCpuMonitorPath()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "additionalLdapObjects");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getAdditionalLdapObjects()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "senderHistoryLimit");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getSenderHistoryLimit()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "senderHistoryMinCount");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getSenderHistoryMinCount()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "loggingConfiguration");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getLoggingConfiguration()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "maxRecipientsPerConnection");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getMaxRecipientsPerConnection()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "allowEmailAssociationByUsers");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAllowEmailAssociationByUsers()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "maxEmailSize");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getMaxEmailSize()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "retainOlderReportsInMemory");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isRetainOlderReportsInMemory()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "sharedBayesian");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSharedBayesian()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "displayRawCodeInViewMessage");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isDisplayRawCodeInViewMessage()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		// True by default
		//
		elementNode = document.createElement( "appendNdrHeader");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAppendNdrHeader()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "clamAVHost");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getClamAVHost()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "clamdPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getClamdPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "numDaysToHoldGoodMessages");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getNumDaysToHoldGoodMessages()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "numDaysToHoldJunkMessages");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getNumDaysToHoldJunkMessages()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "numDaysToHoldPossibleJunk");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getNumDaysToHoldPossibleJunk()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "numDaysToDisplayMessagesWithoutSearch");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getNumDaysToDisplayMessagesWithoutSearch()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "imapPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getImapPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "imapSSLPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getImapSSLPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "pop3Port");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getPop3Port()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "pop3SSLPort");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getPop3SSLPort()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "saveProcessingEmails");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isSaveProcessingEmails()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		// The element name starts with a capital S, as in readXeamsConfig. The same is true of
		// ReadNewsId and DbUsedForPersistence.
		elementNode = document.createElement( "ServerType");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getServerType()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "rejectEmailsForInvalidUsers");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isRejectEmailsForInvalidUsers()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "initialSetupDone");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isInitialSetupDone()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "serialNumber");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSerialNumber()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		// Uses the "2"-suffixed name that readXeamsConfig reads, so a saved false is honoured over
		// the reader's default of true.
		elementNode = document.createElement( "askQuestionWhenUserTriesToRestoreEmailFromDailyReport2");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "displayPlainMessagesForUserMarkings");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isDisplayPlainMessagesForUserMarkings()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "autoFixUserRepository");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isAutoFixUserRepository()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "xeamsAdEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isXeamsAdEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "csrfFilteringDisabled");
		// Written with "" + from an int getter, matching the int lookup that readXeamsConfig uses
		// for csrfFilteringDisabled.
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getCsrfFilteringDisabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "lastAskedForXeamsAd");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getLastAskedForXeamsAd()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "includePossibleSpamInDailyReport");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isIncludePossibleSpamInDailyReport()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "loginCreationDisabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isLoginCreationDisabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "ReadNewsId");
		// ReadNewsId is passed directly, without "" +, unlike lastAskedForXeamsAd above.
		elementNode.appendChild( document.createTextNode( xeamsConfig.getReadNewsId()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "authUserMessageThreshold");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getAuthUserMessageThreshold()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "sslCertificateFileName");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSslCertificateFileName()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "sslCertificatePassword");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSslCertificatePassword()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "sslCertKeystoreType");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getSslCertKeystoreType()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "startTLSEnabled");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isStartTLSEnabled()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "incorrectPasswordThreshold");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getIncorrectPasswordThreshold()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		elementNode = document.createElement( "freeDiskThreshold");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.getFreeDiskThreshold()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "greyListingEnabledForProxy");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isGreyListingEnabledForProxy()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "greyListingEnabledForStaging");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isGreyListingEnabledForStaging()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		elementNode = document.createElement( "catchAllRecipient");
		elementNode.appendChild( document.createTextNode( xeamsConfig.getCatchAllRecipient()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);
		
		// The popFetchers element is always written. With an empty fetcher list it has no
		// children, and reading it back adds nothing.
		Node popFetchersNode = document.createElement( "popFetchers");
		List listPopFetchers = xeamsConfig.getPopFetchList();
		// Example with two fetchers: i=0 appends padding 2, the first popFetcher and padding 2;
		// i=1 appends padding 2, the second popFetcher and then padding 1 because i equals size-1.
		// Between the two fetchers there are therefore two padding-2 nodes in a row.
		for( int i=0; i<listPopFetchers.size(); i++) {
			// A fresh popFetcher element is created for each list entry, so no element is reused
			// between iterations.
			elementNode = document.createElement( "popFetcher");
			// The list is raw, so any element that is not a PopFetcherHolder throws
			// ClassCastException here. Nothing in this method catches it, and the file is then not
			// saved.
			PopFetcherHolder item = (PopFetcherHolder) listPopFetchers.get( i);
			// Its fields are filled before the element is attached to popFetchersNode. The result
			// of this call is not used.
			writePopFetcherFields( item, elementNode);
			
			popFetchersNode.appendChild( extraPadding( 2));
			popFetchersNode.appendChild( elementNode);
			// After the last fetcher the padding drops from 2 to 1, the depth of popFetchers
			// itself.
			popFetchersNode.appendChild( extraPadding( (i==listPopFetchers.size() -1) ? 1 : 2));
		}
		// popFetchers is attached to the root only after the loop, so the whole fetcher subtree is
		// built first and then added in one step.
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( popFetchersNode);

		rootNode.appendChild( extraPadding( 1));
		// Added after popFetchers and just before DbUsedForPersistence, so in the saved file it
		// sits above that element.
		rootNode.appendChild( document.createComment( "If DbUsedForPersistence is set to true, a relational database will be used to store rules rather than an XML file." +
				" You must specify jdbcClassName, dbURL, dbUserId & dbPassword that will specify necessary connection parameters"));

		// DbUsedForPersistence is the last element written but one of the first that
		// readXeamsConfig reads; this works because each lookup takes its element name.
		elementNode = document.createElement( "DbUsedForPersistence");
		elementNode.appendChild( document.createTextNode( "" + xeamsConfig.isDbUsedForPersistence()));
		rootNode.appendChild( extraPadding( 1));
		rootNode.appendChild( elementNode);

		// Padding 0 comes just before the closing AppConfiguration tag.
		rootNode.appendChild( extraPadding( 0));

		// Writes to the same path that readXeamsConfig reads, replacing the whole file with the
		// document built above.
		saveDocument( configFilePath);
		// The value is fixed, so callers cannot tell from it whether saveDocument wrote the file.
		return true;
	}
}
