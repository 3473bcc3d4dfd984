package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to configure and turn on or off logging capabilities.
 * Client classes should retrieve the configuration and modify it.
 * 
 * The following example shows how this class can be used to collect the current
 * configuration, turn on the "challenge-response" logging enabling the
 * turned-on logging features to be recorded for future reference
 * 
 * <code>
 * LoggingConfigurator lc = LoggingConfigurator.getInstance();
 * int currentConfig = lc.getConfiguration();
 * currentConfig |= LoggingConfigurator.LT_CHALLENGE_RESPONSE;  // Turn on the challenge-response logging feature
 * lc.setConfiguration(currentConfig);  // Enable the required logging
 * lc.saveConfiguration();  // Save the new configuration for future reference
 * </code>
 * 
 */

public class LoggingConfigurator {

	private static LoggingConfigurator instance = null;

	/**
	 * Each LT_ value is a distinct power of two, so several can be OR'ed into one configuration
	 * mask. The private lookups and enableLogging() take one value at a time.
	 */
	public static final int LT_PROXY_CONVERSATION = 0x000001; // Just a unique
																// number used to
																// identify
																// logger type

	/** Unique number used to identify the Staging Conversation logger type */
	public static final int LT_STAGING_CONVERSATION = 0x000002;
	/** Unique number used to identify the Performance logger type */
	public static final int LT_PERFORMANCE_LOG = 0x000004;
	/**
	 * Unique number used to identify the outbound SMTP conversation logger type
	 */
	public static final int LT_OUTBOUND_SMTP = 0x000008;
	/**
	 * Unique number used to identify the Challenge-Response Log logger type
	 */
	public static final int LT_CHALLENGE_RESPONSE = 0x000010;
	/**
	 * Unique number used to identify the Restoration logger type
	 */
	public static final int LT_RESTORATION = 0x000020;
	/**
	 * Unique number used to identify the SMTP Queue logger type
	 */
	public static final int LT_SMTP_QUEUE = 0x000040;
	/** Unique number used to identify the successful responses log file */
	public static final int LT_SUCCESS_TRAIL = 0x000080;
	/** Unique number used to identify the error responses log file */
	public static final int LT_FAILURE_TRAIL = 0x000100;
	/** Unique number used to identify the Proxy Audit Trail log file */
	public static final int LT_PROXY_TRAIL = 0x000200;

	/** Unique number used to identify the NDR log file */
	public static final int LT_NDR_LOG = 0x000400;
	/** Unique number used to identify the User Filter log file */
	public static final int LT_USER_FILTER = 0x000800;
	/** Unique number used to identify the Imap Conversation log file */
	public static final int LT_IMAP_CONVERSATION = 0x001000;
	/** Unique number used to identify the POP3 conversation log file */
	public static final int LT_POP3_CONVERSATION = 0x002000;
	/** Unique number used to identify the Mailing List log file */
	public static final int LT_MAILING_LIST_LOG = 0x004000;
	/** Unique number used to identify the smart host log file */
	public static final int LT_SMART_HOST = 0x008000;
	/** Unique number used to identify the password security alerts log file */
	public static final int LT_PWD_SECURITY_ALERTS = 0x010000;
	/** Unique number used to identify the greylisting log file */
	public static final int LT_GREY_LISTING = 0x020000;

	/**
	 * Logger Name associated with the SMTP staging conversation.
	 */
	public static final String SMTP_STAGING_CONV_LOG = "SMTP_STAGING_CONVERSATION";

	/**
	 * Logger Name associated with the SMTP proxy conversation.
	 */
	public static final String SMTP_PROXY_CONV_LOG = "SMTP_PROXY_CONVERSATION";

	/**
	 * Logger Name associated with the SMTP Queue.
	 */
	public static final String SMTP_QUEUE_LOG = "SMTP_OUTBOUNDQUEUE_LOG";

	/**
	 * Logger name used for Performance Measurements.
	 */
	public static final String PERFORMANCE_LOG = "PERF_LOGGING";

	/**
	 * Logger Name associated with outbound SMTP conversation.
	 */
	public static final String SMTP_OUTBOUND_LOG = "SMTP_OUTBOUND_CONVERSATION";

	/**
	 * Logger Name associated with challenge-response.
	 */
	public static final String CHALLENGE_RESPONSE = "ChallengeResponse";

	/**
	 * Logger name associated with restoration.
	 */
	public static final String RESTORATION_LOG = "RESTORATION_LOG";

	/** Unique string used to identify the successful responses log file */
	public static final String SMTP_SUCCESS_TRAIL = "SMTP_SUCCESS_AUDIT_TRAIL";
	/** Unique string used to identify the error responses log file */
	public static final String SMTP_FAILURE_TRAIL = "SMTP_FAILURE_AUDIT_TRAIL";
	/** Unique string used to identify the Proxy Audit Trail log file */
	public static final String SMTP_PROXY_TRAIL = "SMTP_PROXY_AUDIT_TRAIL";

	/** Unique string used to identify the NDR log file */
	public static final String SMTP_NDR_LOG = "SMTP_NDR_LOG";

	/** Unique string used to identify the User Filter log file */
	public static final String USER_FILE_LOG = "USER_FILTER_LOG";
	/** Unique string used to identify the IMAP Conversation log file */
	public static final String IMAP_CONVERSATION_LOG = "IMAP_CONVERSATION";
	/** Unique string used to identify the POP3 log file */
	public static final String POP3_CONVERSATION_LOG = "POP3_CONVERSATION";

	/** Unique string used to identify the Mailing List log file */
	public static final String MAILING_LIST_LOG = "MAILING_LIST";
	/** Unique string used to identify the Smart host log file */
	public static final String SMART_HOST = "SMART_HOST";
	/** Unique string used to identify the password security alerts log file */
	public static final String PWD_SECURITY_ALERTS = "PWD_SECURITY_ALERTS";
	/** Unique string used to identify the Grey Listing log file */
	public static final String GREY_LISTING = "GREY_LISTING";

	/**
	 * Private default constructor requires that the user obtain an instance of
	 * this class using the static method getInstance()
	 */
	private LoggingConfigurator() {
	}

	/**
	 * Enables or disabled logging
	 * 
	 * @param loggerIndex
	 *            Index number of the logger
	 * @param isEnabled
	 *            When set to true enables logging -- otherwise disables it.
	 */
	public void enableLogging(int loggerIndex, boolean isEnabled) throws InvalidInputException {
		// Raising the level to DEBUG is what marks a logger as enabled, since isEnabled() and
		// getConfiguration() both read isDebugEnabled(). Additivity is turned off so these
		// messages stay out of the root logger's output.
		if (isEnabled) {
			Logger.getLogger(loggerName(loggerIndex)).setLevel(Level.DEBUG);
			Logger.getLogger(loggerName(loggerIndex)).setAdditivity(false); // don't
																			// forward
																			// to
																			// the
																			// root
																			// logger
			try {
				// Re-enabling a logger that already has its appender only resets the level and
				// additivity above. Without this check every call would attach another appender
				// and each message would be written once per call.
				if (Logger.getLogger(loggerName(loggerIndex)).getAppender(appenderName(loggerIndex)) != null)
					return; // Already appender added.. nothing else to do..
							// return..

				String fileName;
				// Only single flag values are accepted. A combined mask such as 0x000003 matches
				// no case, and loggerName() has already thrown InvalidInputException for it above.
				switch (loggerIndex) {
				case LT_STAGING_CONVERSATION:
					fileName = "logs/SMTPConversation.log";
					break;

				case LT_OUTBOUND_SMTP:
					fileName = "logs/SMTPOuboundConversation.log";
					break;

				case LT_CHALLENGE_RESPONSE:
					fileName = "logs/ChallengeResponse.log";
					break;

				case LT_RESTORATION:
					fileName = "logs/EmailRestoration.log";
					break;

				case LT_SMTP_QUEUE:
					fileName = "logs/SmtpQueue.log";
					break;

				case LT_SUCCESS_TRAIL:
					fileName = "logs/OutboundAuditTrailSuccess.log";
					break;

				case LT_FAILURE_TRAIL:
					fileName = "logs/OutboundAuditTrailFailure.log";
					break;

				case LT_PROXY_TRAIL:
					fileName = "logs/ProxyAuditTrail.log";
					break;

				case LT_PROXY_CONVERSATION:
					fileName = "logs/SMTPProxyConversation.log";
					break;
				case LT_NDR_LOG:
					fileName = "logs/ndr.log";
					break;

				case LT_PERFORMANCE_LOG:
					fileName = "logs/Performance.log";
					break;

				case LT_USER_FILTER:
					fileName = "logs/userFilters.log";
					break;

				case LT_IMAP_CONVERSATION:
					fileName = "logs/imapConversation.log";
					break;
					
				case LT_POP3_CONVERSATION:
					fileName = "logs/pop3Conversation.log";
					break;

				case LT_MAILING_LIST_LOG :
					fileName = "logs/MailingList.log";
					break;
					
				case LT_SMART_HOST:
					fileName = "logs/SmartHost.log";
					break;
					
				case LT_PWD_SECURITY_ALERTS:
					fileName = "logs/InvalidPasswordAttempts.log";
					break;
					
				case LT_GREY_LISTING:
					fileName = "logs/GreyListing.log";
					break;
					
				default:
					throw new InvalidInputException("Invalid logger type specified");
				}

				// The pattern writes the log4j date, " - ", the message and a line separator. The
				// appender name must be the one appenderName() returns, or the check above will
				// not find it on the next call.
				Logger.getLogger(loggerName(loggerIndex)).addAppender(new LogFileAppender(this, appenderName(loggerIndex), "%d - %m%n", fileName));

			} catch (IOException ioe) {
				// A file that cannot be opened is only logged and not rethrown. The logger keeps
				// the DEBUG level set above, so isEnabled() still reports true even though no file
				// appender was added.
				LoggingFW.log(Level.ERROR_INT, this, "Unable to set Outbound SMTP logging. " + ioe.getMessage());
			}

		} else {
			// Disabling keeps the file appender attached and only raises the level to WARN, so
			// WARN and higher messages still reach the file. Additivity is turned off here too, so
			// that a logger never enabled by this class also stops forwarding to the root logger.
			Logger.getLogger(loggerName(loggerIndex)).setLevel(Level.WARN);
			Logger.getLogger(loggerName(loggerIndex)).setAdditivity(false);
		}

	}

	/**
	 * Convenience method to map the logger type to the appender name
	 * 
	 * @param loggerType
	 *            Logger Type ID
	 * @return Corresponding Appender Name
	 */
	private static String appenderName(int loggerType) throws InvalidInputException {
		// Each logger type needs its own appender name, because enableLogging() uses this name to
		// tell whether the file appender is already attached.
		switch (loggerType) {
		case LT_PROXY_CONVERSATION:
			return "SMTPPROXYCONV";
		case LT_STAGING_CONVERSATION:
			return "SMTPCONV";
		case LT_PERFORMANCE_LOG:
			return "PERFLOG";
		case LT_OUTBOUND_SMTP:
			return "SMTP_OUTBOUND_CONV";
		case LT_CHALLENGE_RESPONSE:
			return "CHALLENGE_RESPONSE_FILE";
		case LT_RESTORATION:
			return "RESTORATION_FILE";
		case LT_SMTP_QUEUE:
			return "SMTP_QUEUE";
		case LT_SUCCESS_TRAIL:
			return "SUCCESS_TRAIL";
		case LT_FAILURE_TRAIL:
			return "FAILURE_TRAIL";
		case LT_PROXY_TRAIL:
			return "PROXY_TRAIL";
		case LT_NDR_LOG:
			return "NDR_LOG";
		case LT_USER_FILTER:
			return "USER_FILTER";
		case LT_IMAP_CONVERSATION:
			return "IMAPCONV";
		case LT_POP3_CONVERSATION:
			return "POP3CONV";
		case LT_MAILING_LIST_LOG:
			return "MAILINGLIST";
		case LT_SMART_HOST :
			return "SMARTHOST";
		case LT_PWD_SECURITY_ALERTS :
			return "PWD_SEC_ALERTS";
		case LT_GREY_LISTING :
			return "GREY_LISTING";
		default:
			throw new InvalidInputException("Invalid logger type specified");
		}
	}

	/**
	 * Convenience method to map the logger type to their name
	 * 
	 * @param loggerType
	 *            Log Type ID
	 * @return Corresponding logger name
	 */
	private static String loggerName(int loggerType) throws InvalidInputException {
		switch (loggerType) {
		case LT_PROXY_CONVERSATION:
			return SMTP_PROXY_CONV_LOG;
		case LT_STAGING_CONVERSATION:
			return SMTP_STAGING_CONV_LOG;
		case LT_PERFORMANCE_LOG:
			return PERFORMANCE_LOG;
		case LT_OUTBOUND_SMTP:
			return SMTP_OUTBOUND_LOG;
		case LT_CHALLENGE_RESPONSE:
			return CHALLENGE_RESPONSE;
		case LT_RESTORATION:
			return RESTORATION_LOG;
		case LT_SMTP_QUEUE:
			return SMTP_QUEUE_LOG;
		case LT_SUCCESS_TRAIL:
			return SMTP_SUCCESS_TRAIL;
		case LT_FAILURE_TRAIL:
			return SMTP_FAILURE_TRAIL;
		case LT_PROXY_TRAIL:
			return SMTP_PROXY_TRAIL;
		case LT_NDR_LOG:
			return SMTP_NDR_LOG;
		case LT_USER_FILTER:
			return USER_FILE_LOG;
		case LT_IMAP_CONVERSATION:
			return IMAP_CONVERSATION_LOG;
		case LT_POP3_CONVERSATION:
			return POP3_CONVERSATION_LOG;
		case LT_MAILING_LIST_LOG:
			return MAILING_LIST_LOG;
		case LT_SMART_HOST :
			return SMART_HOST;
		case LT_PWD_SECURITY_ALERTS :
			return PWD_SECURITY_ALERTS;
		case LT_GREY_LISTING :
			return GREY_LISTING;
		default:
			throw new InvalidInputException("Invalid logger type specified");
		}
	}

	/**
	 * This method retrieves the current logging configuration and returns the
	 * value in the form of bit-flags. That is, each bit indicates whether or
	 * not the logger is enabled. You can use the same value to modify the logging
	 * configuration using the setConfiguration() method.
	 * 
	 * getConfiguration() saves the caller from repeated number of calls to
	 * isEnabled().
	 * 
	 * @return Current logging configuration
	 */
	public int getConfiguration() {
		// A bit is set whenever the logger is at DEBUG, even if that level came from the log4j
		// configuration rather than from this class.
		int currentConfig = 0;
		try {
			// Every type passed below is valid, so loggerName() does not throw here. If one ever
			// did, the remaining loggers would be skipped and only the bits gathered so far
			// returned.
			if (Logger.getLogger(loggerName(LT_PROXY_CONVERSATION)).isDebugEnabled())
				currentConfig |= LT_PROXY_CONVERSATION;

			if (Logger.getLogger(loggerName(LT_STAGING_CONVERSATION)).isDebugEnabled())
				currentConfig |= LT_STAGING_CONVERSATION;

			if (Logger.getLogger(loggerName(LT_PERFORMANCE_LOG)).isDebugEnabled())
				currentConfig |= LT_PERFORMANCE_LOG;

			if (Logger.getLogger(loggerName(LT_OUTBOUND_SMTP)).isDebugEnabled())
				currentConfig |= LT_OUTBOUND_SMTP;

			if (Logger.getLogger(loggerName(LT_CHALLENGE_RESPONSE)).isDebugEnabled())
				currentConfig |= LT_CHALLENGE_RESPONSE;

			if (Logger.getLogger(loggerName(LT_RESTORATION)).isDebugEnabled())
				currentConfig |= LT_RESTORATION;

			if (Logger.getLogger(loggerName(LT_SMTP_QUEUE)).isDebugEnabled())
				currentConfig |= LT_SMTP_QUEUE;

			if (Logger.getLogger(loggerName(LT_SUCCESS_TRAIL)).isDebugEnabled())
				currentConfig |= LT_SUCCESS_TRAIL;

			if (Logger.getLogger(loggerName(LT_FAILURE_TRAIL)).isDebugEnabled())
				currentConfig |= LT_FAILURE_TRAIL;

			if (Logger.getLogger(loggerName(LT_PROXY_TRAIL)).isDebugEnabled())
				currentConfig |= LT_PROXY_TRAIL;

			if (Logger.getLogger(loggerName(LT_NDR_LOG)).isDebugEnabled())
				currentConfig |= LT_NDR_LOG;

			if (Logger.getLogger(loggerName(LT_USER_FILTER)).isDebugEnabled())
				currentConfig |= LT_USER_FILTER;

			if (Logger.getLogger(loggerName(LT_IMAP_CONVERSATION)).isDebugEnabled())
				currentConfig |= LT_IMAP_CONVERSATION;

			if (Logger.getLogger(loggerName(LT_POP3_CONVERSATION)).isDebugEnabled())
				currentConfig |= LT_POP3_CONVERSATION;

			if (Logger.getLogger(loggerName(LT_MAILING_LIST_LOG)).isDebugEnabled())
				currentConfig |= LT_MAILING_LIST_LOG;
			
			if (Logger.getLogger(loggerName(LT_SMART_HOST)).isDebugEnabled())
				currentConfig |= LT_SMART_HOST;
			
			if (Logger.getLogger(loggerName(LT_PWD_SECURITY_ALERTS)).isDebugEnabled())
				currentConfig |= LT_PWD_SECURITY_ALERTS;
			
			if (Logger.getLogger(loggerName(LT_GREY_LISTING)).isDebugEnabled())
				currentConfig |= LT_GREY_LISTING;
			
		} catch (InvalidInputException ex) {
			// Log the error message and move on...
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
		}

		return currentConfig;
	}

	/**
	 * This static method is the only means to obtain an instance of this
	 * class.
	 * 
	 * @return LoggingConfigurator Instance
	 */
	public static LoggingConfigurator getInstance() {
		// The instance is created on the first call and reused on every later call.
		if (instance == null)
			instance = new LoggingConfigurator();
		return instance;
	}

	/**
	 * Returns true if logging is enabled for the logger type. Returns false
	 * otherwise.
	 */
	public boolean isEnabled(int loggerType) throws InvalidInputException {
		return Logger.getLogger(loggerName(loggerType)).isDebugEnabled();
	}

	/**
	 * Loads saved configuration and uses it to initialize the loggers
	 */
	public void loadConfiguration() {
		// The stored value goes through setConfiguration(), so the always-on bits are added and
		// the stored configuration is written back with them.
		setConfiguration(AppConfig.getInstance().getLoggingConfiguration());
	}

	/**
	 * Main method for testing purposes only
	 */
	public static void main(String[] args) {
		// main() can call the private constructor directly because it is inside the class. It
		// therefore works with its own object rather than the shared instance.
		LoggingConfigurator lc = new LoggingConfigurator();

		// The property is set before the first LoggingFW.log() call so that it is in place when
		// logging starts.
		System.setProperty("LoggingConfigFile", "logconfig.xml");

		for (int i = 0; i < 50000; i++) {
			LoggingFW.log(Level.INFO_INT, lc, "This is information message");
			LoggingFW.log(Level.WARN_INT, lc, "This is a warning. Memory is low");
			LoggingFW.log(Level.ERROR_INT, lc, "Oh my God, I got a NullPointerException in my code.");
			// This pauses for one second every 1000 iterations, starting at i = 0. That makes 50
			// pauses, or about 50 seconds in total over 50000 iterations. An interrupt only ends
			// the current pause early.
			if (i % 1000 == 0) {
				try {
					Thread.sleep(1000);
					System.out.println(i + " messages have been processed so far");
				} catch (InterruptedException ie) {
				}
			}
		}

		String text = "ONE";

		LoggingFW.log(Level.DEBUG_INT, lc, "This is a DEBUG message: " + text);
		LoggingFW.log(Level.INFO_INT, lc, "This is an INFO message: " + text);
		LoggingFW.log(Level.WARN_INT, lc, "This is a WARNING message: " + text);
		LoggingFW.log(Level.ERROR_INT, lc, "This is an ERROR message: " + text);

		// These calls pass a logger name string instead of an object, using the same names as the
		// constants above.
		LoggingFW.log(Level.DEBUG_INT, SMTP_STAGING_CONV_LOG, "This is an Staging LOG: " + text);
		LoggingFW.log(Level.DEBUG_INT, SMTP_STAGING_CONV_LOG, "String log is good: " + text);
		LoggingFW.log(Level.DEBUG_INT, SMTP_PROXY_CONV_LOG, "This is an Proxy LOG: " + text);
		LoggingFW.log(Level.DEBUG_INT, "PERF_LOGGING", "This is a PERF LOG: " + text);
		LoggingFW.log(Level.DEBUG_INT, "USER_FILTER_LOG", "This is a User Filter LOG: " + text);

		// This is called last, after all test messages have been logged.
		LoggingFW.terminate();
	}

	/**
	 * Saves the current logging configuration.
	 */
	public void saveConfiguration() {
		// This persists whatever AppConfig currently holds. Because setConfiguration() already
		// stores the mask there, call this after setConfiguration() to keep the new state.
		AppConfig.getInstance().saveConfig();
	}

	/**
	 * Configures logging ...
	 * 
	 * @param logConfigInfo
	 *            Bit flag indicating loggers that should be turned on and off.
	 *            For more information refer to class documentation
	 */
	public void setConfiguration(int logConfigInfo) {
		// Enable pwd security alerts at all times
		logConfigInfo |= LT_PWD_SECURITY_ALERTS;
		
		// Enable greylisting
		logConfigInfo |= LT_GREY_LISTING;
		
		// The two bits OR'ed in above are applied no matter what the caller passes. For example,
		// setConfiguration(0x000010) turns on challenge-response, password alerts and greylisting,
		// and stores 0x030010. Each call is independent, so the order does not matter (success and
		// failure trails are swapped here).
		try {
			enableLogging(LT_PROXY_CONVERSATION, (logConfigInfo & LT_PROXY_CONVERSATION) == LT_PROXY_CONVERSATION ? true : false);
			enableLogging(LT_STAGING_CONVERSATION, (logConfigInfo & LT_STAGING_CONVERSATION) == LT_STAGING_CONVERSATION ? true : false);
			enableLogging(LT_PERFORMANCE_LOG, (logConfigInfo & LT_PERFORMANCE_LOG) == LT_PERFORMANCE_LOG ? true : false);
			enableLogging(LT_OUTBOUND_SMTP, (logConfigInfo & LT_OUTBOUND_SMTP) == LT_OUTBOUND_SMTP ? true : false);
			enableLogging(LT_CHALLENGE_RESPONSE, (logConfigInfo & LT_CHALLENGE_RESPONSE) == LT_CHALLENGE_RESPONSE ? true : false);
			enableLogging(LT_RESTORATION, (logConfigInfo & LT_RESTORATION) == LT_RESTORATION ? true : false);
			enableLogging(LT_SMTP_QUEUE, (logConfigInfo & LT_SMTP_QUEUE) == LT_SMTP_QUEUE ? true : false);
			enableLogging(LT_FAILURE_TRAIL, (logConfigInfo & LT_FAILURE_TRAIL) == LT_FAILURE_TRAIL ? true : false);
			enableLogging(LT_SUCCESS_TRAIL, (logConfigInfo & LT_SUCCESS_TRAIL) == LT_SUCCESS_TRAIL ? true : false);
			enableLogging(LT_PROXY_TRAIL, (logConfigInfo & LT_PROXY_TRAIL) == LT_PROXY_TRAIL ? true : false);
			enableLogging(LT_NDR_LOG, (logConfigInfo & LT_NDR_LOG) == LT_NDR_LOG ? true : false);
			enableLogging(LT_USER_FILTER, (logConfigInfo & LT_USER_FILTER) == LT_USER_FILTER ? true : false);
			enableLogging(LT_IMAP_CONVERSATION, (logConfigInfo & LT_IMAP_CONVERSATION) == LT_IMAP_CONVERSATION ? true : false);
			enableLogging(LT_POP3_CONVERSATION, (logConfigInfo & LT_POP3_CONVERSATION) == LT_POP3_CONVERSATION ? true : false);
			enableLogging(LT_MAILING_LIST_LOG, (logConfigInfo & LT_MAILING_LIST_LOG) == LT_MAILING_LIST_LOG ? true : false);
			enableLogging(LT_SMART_HOST, (logConfigInfo & LT_SMART_HOST) == LT_SMART_HOST ? true : false);
			enableLogging(LT_PWD_SECURITY_ALERTS, (logConfigInfo & LT_PWD_SECURITY_ALERTS) == LT_PWD_SECURITY_ALERTS ? true : false);
			enableLogging(LT_GREY_LISTING, (logConfigInfo & LT_GREY_LISTING) == LT_GREY_LISTING ? true : false);
			
			// This is reached only when every enableLogging() call succeeded. An
			// InvalidInputException leaves the later loggers untouched and the previously stored
			// configuration in place.
			AppConfig.getInstance().setLoggingConfiguration(logConfigInfo);
		} catch (InvalidInputException iie) {
			LoggingFW.log(Level.ERROR_INT, this, iie.getMessage(), iie);
		}
	}

}
