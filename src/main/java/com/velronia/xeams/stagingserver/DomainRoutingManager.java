package com.velronia.xeams.stagingserver;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapAuthenticator;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.alias.AliasRegistry;
import com.velronia.xeams.listener.ConfigurationListener;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.connector.ProfileSelector;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.net.UserLookupByEmailForEx55;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.rulesengine.ValidUserCache;
import com.velronia.xeams.users.UserManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.VelroniaMail;

import java.util.Vector;

/**
 * <b>Title:</b><br/>
 * This class keeps the domains handled by the staging server and the hosts
 * that are allowed to relay, and validates recipients, optionally against
 * LDAP (Active Directory).
 */
public class DomainRoutingManager implements ConfigurationListener {

	// singleton object
	private static DomainRoutingManager drm = null;

	/**
	 * Stored lower-cased and rebuilt in full by configurationUpdated whenever the staging server
	 * configuration is saved.
	 */
	private volatile Vector<String> handledDomains;
	private volatile Vector<String> relayHosts;

	/**
	 * Return the Singleton object
	 */
	public static DomainRoutingManager getInstance() {
		if (drm == null) {
			drm = new DomainRoutingManager();
		}
		return drm;
	}

	/**
	 * Constructor method
	 */
	public DomainRoutingManager() {
		handledDomains = new Vector<>(20, 20);
		relayHosts = new Vector<>(20, 20);
		// The lists are filled once here before registering, and each later save in
		// StagingServerConfig refills both.
		configurationUpdated();

		StagingServerConfig.getInstance().addListener(this);

	}

	/**
	 * Validate a user against Active Directory
	 */
	private boolean validateLdapUser(String emailId) {

		// LDAP is consulted only when lookup is enabled and meant for RCPT TO checks; otherwise
		// the cache below is not used either.
		if (!AppConfig.getInstance().isLdapLookupRequired()
				|| !AppConfig.getInstance().isLdapUseInSmtpRcptTo()) {
			return false;
		}

		// Check the cache of known valid users
		if (ValidUserCache.getInstance().isValidUser(emailId)) {
			return true;
		}

		try {
			boolean isValid = false;
			if (AppConfig.getInstance().isIsExchange55()) {
				// 389 is the standard LDAP port, and this path always uses it.
				isValid = UserLookupByEmailForEx55.validateUser(emailId,
						AppConfig.getInstance().getLdapRootName(),
						AppConfig.getInstance().getLdapServerHost(),
						AppConfig.getInstance().getLdapUser(),
						AppConfig.getInstance().getLdapPwd(), 389);
			} else {
				LdapAuthenticator ldapAuthenticator = new LdapAuthenticator(
						emailId);
				isValid = ldapAuthenticator.validateUser(
						AppConfig.getInstance().getLdapRootName(),
						AppConfig.getInstance().getLdapUser(),
						AppConfig.getInstance().getLdapPwd(),
						AppConfig.getInstance().getLdapServerHost());
			}

			// Only positive answers are cached, so an unknown address is looked up again on every
			// call.
			if (isValid) {
				// Remember the valid user
				ValidUserCache.getInstance().addValidUser(emailId);
			}

			return isValid;

		} catch (VelroniaException e) {
			// A connection failure is logged and counts as an unknown user.
			LoggingFW.log(Level.WARN_INT, this,
					"Could not connect to the LDAP Server to authenticate user name. " + e.getMessage());
		}
		return false;
	}

	@Override
	public void configurationUpdated() {

		// New lists are filled and then swapped in whole, and each value is stored
		// lower-cased.
		Vector<String> domains = new Vector<>(20, 20);
		Vector<String> hosts = new Vector<>(20, 20);

		// Get all accepted and relayed domain names from the staging server
		for (int i = 0; i < StagingServerConfig.getInstance()
				.getHandledDomains().size(); i++) {
			LocalDomain domain = (LocalDomain) StagingServerConfig
					.getInstance().getHandledDomains().get(i);
			domains.add(domain.toString().toLowerCase());
		}

		// Get all allowed relay hosts from the staging server
		for (int i = 0; i < StagingServerConfig.getInstance().getRelayHost()
				.size(); i++) {
			String host = (String) StagingServerConfig.getInstance()
					.getRelayHost().get(i);
			hosts.add(host.toString().toLowerCase());
		}
		handledDomains = domains;
		relayHosts = hosts;
	}

	/**
	 * If multiple profiles are enabled, then return ProfileId or default is 1
	 * 
	 * @param emailMessage
	 */
	public int getProfileId(final EmailMsgHolder emailMessage) {
		if (AppConfig.getInstance().isMultiDomain()) {
			return ProfileSelector.getInstance().getProfile(emailMessage);
		}
		// Profile 1 is used whenever multiple domains are not enabled.
		return 1;
	}

	/**
	 * Check if we should accept the e-mail message
	 * 
	 * @param mailFrom
	 * @param ip
	 * @param response
	 * @param validateRecipient
	 */
	public boolean isAcceptableEmail(String mailFrom, String ip,
			StringBuffer response, boolean validateRecipient) {

		// Messages are appended to response, so the caller should pass an empty buffer.
		if (mailFrom == null || mailFrom.length() == 0) {
			response.append("Invalid email specified");
			return false;
		}

		// A permitted relay host is accepted before any domain or user check.
		if (ip != null && isValidIP(ip)) {
			return true;
		}

		final boolean isCatchAll = (AppConfig.getInstance()
				.getCatchAllRecipient() != null && AppConfig.getInstance()
				.getCatchAllRecipient().length() > 0);
		if (isValidDomain(mailFrom)) {

			if (!validateRecipient) {
				return true;
			}

			// Recipient validation is needed only when a catch-all recipient
			// is set or emails for invalid users are rejected
			if (!isCatchAll
					&& !AppConfig.getInstance()
							.isRejectEmailsForInvalidUsers()) {
				return true;
			}

			// The order is local users, then LDAP, then the alias registry, then mailing lists,
			// and the first match accepts.
			boolean isValidUser = UserManager.getInstance().isUserValid(
					mailFrom);

			if (!isValidUser) {

				// Check if LDAP lookup is enabled and user is valid in that
				// case too
				if (validateLdapUser(mailFrom)) {
					return true;
				}

				// Accept addresses known to the alias registry
				if (AliasRegistry.getInstance().isKnownAddress(mailFrom)) {
					return true;
				}

				if (MailingListManager.getInstance().isOkayToAcceptEmailFrom(
						mailFrom)) {
					return true;
				}
				response.append("5.1.1 <"
						+ mailFrom
						+ ">... User unknown");
				return false;
			}
			// This is always true here, since the false case returned above.
			return isValidUser;
		}

		// Not a local domain, and not a valid IP, so return false
		response.append("5.7.1 <"
				+ mailFrom
				+ ">... Relaying denied");
		return false;
	}

	/**
	 * Check if the domain of the given address is one handled by this server.
	 * 
	 * @param mailFrom
	 */
	public boolean isValidDomain(String mailFrom) {

		String domain = VelroniaMail.extractDomain(mailFrom);
		if (domain == null) {
			LoggingFW.log(
					Level.DEBUG_INT,
					this,
					"Invalid e-mail address. Cannot accept e-mail from this address. E-Mail address = "
							+ mailFrom);
			return false;
		}
		// The leading "@" makes the suffix test an exact domain match: "@mail.example.com" does
		// not end with "@example.com", so subdomains are not accepted.
		domain = "@" + domain.toLowerCase();

		Vector<String> domains = handledDomains;
		for (int i = 0; i < domains.size(); i++) {
			String localDomain = domains.get(i);
			if (domain.endsWith("@" + localDomain.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Make sure that the e-mail is coming from trusted source
	 * 
	 * @param ip
	 */
	public boolean isValidIP(String ip) {

		// With open relay on, every caller is accepted, including a null ip.
		if (StagingServerConfig.getInstance().isOpenRelay()) {
			return true;
		}

		if (ip == null) {
			return false;
		}

		// Entries containing a wildcard match by the prefix before it
		Vector<String> hosts = relayHosts;
		for (int i = 0; i < hosts.size(); i++) {
			String host = hosts.get(i);
			int j = host.indexOf("*");
			if (j > 0) {
				String firstHalf = host.substring(0, j);
				if (ip.startsWith(firstHalf)) {
					return true;
				}
			} else if (ip.equals(host)) {
				return true;
			}
		}
		return false;
	}
}
