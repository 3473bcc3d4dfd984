package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.net.LdapConfiguration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * Checks users against an LDAP server such as Active Directory with a simple JNDI bind: either
 * the user's own credentials are tried, or, with administrator credentials, the directory is
 * searched for the email address given to the constructor.
 */
public class LdapAuthenticator {

	private String email;

	public LdapAuthenticator() {
	}

	/**
	 * @param email address looked up by authenticate(4 args) and validateUser
	 */
	public LdapAuthenticator(String email) {
		this.email = email;
	}

	/**
	 * Binds as the user. The principal is the local part of email at root (the directory's
	 * domain) when root is set, else email as given; a name without '@' and no root is bound
	 * as cn=name,cn=Users,baseDN.
	 * 
	 * @return a result if the server accepted the password, null otherwise
	 */
	public LdapAuthResult authenticate(String email, String pwd, String root, String host, String baseDN) {
		// An empty password would make a simple bind anonymous, which most servers accept
		if (email == null || pwd == null || pwd.length() == 0)
			return null;
		String principal = email;
		if (root != null && root.trim().length() > 0)
			principal = (email.indexOf('@') >= 0 ? email.substring(0, email.indexOf('@')) : email) + "@" + root.trim();
		LdapConfiguration conf = new LdapConfiguration();
		conf.setLdapUrl(host);
		conf.setAdministratorBase(principal, baseDN);
		conf.setAdministratorPassword(pwd);
		try {
			new InitialDirContext(conf.getConfigurationData()).close();
			return new LdapAuthResult();
		} catch (NamingException e) {
			LoggingFW.log(Level.INFO_INT, this, "LDAP authentication failed for " + principal + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Same as validateUser.
	 */
	public boolean authenticate(String root, String user, String pwd, String host) throws VelroniaException {
		return validateUser(root, user, pwd, host);
	}

	/**
	 * Binds as the administrator user and returns true if an entry below root has this
	 * authenticator's email as its mail or as one of its SMTP proxy addresses. root is a base DN
	 * (dc=corp,dc=example) or a domain name (corp.example), which is turned into one.
	 * 
	 * @throws VelroniaException if the server cannot be reached or refuses the bind
	 */
	public boolean validateUser(String root, String user, String pwd, String host) throws VelroniaException {
		String base = root.indexOf('=') >= 0 ? root : "dc=" + root.replace(".", ",dc=");
		LdapConfiguration conf = new LdapConfiguration();
		conf.setLdapUrl(host);
		conf.setAdministratorBase(user, base);
		conf.setAdministratorPassword(pwd);
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(conf.getConfigurationData());
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[0]);
			NamingEnumeration results = ctx.search(base, "(|(mail={0})(proxyAddresses=smtp:{0}))", new Object[]{email}, controls);
			return results.hasMore();
		} catch (NamingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
				}
			}
		}
	}
}
