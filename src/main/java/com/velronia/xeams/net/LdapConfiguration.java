package com.velronia.xeams.net;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * Holds the JNDI environment for a simple-bind LDAP connection. getConfigurationData returns this
 * same table, so later setter calls still change what a caller already holds.
 */
public class LdapConfiguration {
    private Hashtable properties = new Hashtable();
    private String root;

    public LdapConfiguration() {
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        properties.put(Context.REFERRAL, "follow");
        properties.put(Context.SECURITY_AUTHENTICATION, "simple");
    }

    public void setLdapUrl(String host) {
        properties.put(Context.PROVIDER_URL, "ldap://" + host);
    }

    public void setAdministratorPassword(String password) {
        properties.put(Context.SECURITY_CREDENTIALS, password);
    }

    public void setAdministratorBaseOld(String user, String companyBase) {
        // For example, user "admin" and base "dc=corp,dc=example" give
        // "cn=admin,cn=Users,dc=corp,dc=example".
        properties.put(Context.SECURITY_PRINCIPAL, "cn=" + user + ",cn=Users," + companyBase);
    }
    
    public void setAdministratorBase(String user, String companyBase) {
    	// This is to support two forms of logins, one of x@y.com and of form cn=x,cn=y,cn=.....
    	if (user.matches("(.+)@(.+)")) { // matches "some string then '@' then another string"
    		properties.put(Context.SECURITY_PRINCIPAL, user);  // Allow user names like x@y
    		return;  // so we don't set it back below
    	} else if (user.matches("(.*)cn=(.+)")) { // matches search string cn=xyz => cn = Common Name
    		properties.put(Context.SECURITY_PRINCIPAL, user);      	
    		return;  // so we don't set it back below
    	} 
    	
    	// Neither form matched: build the principal under cn=Users of the company base
    	properties.put(Context.SECURITY_PRINCIPAL, "cn=" + user + ",cn=Users," + companyBase);	
    }    

    public Hashtable getConfigurationData() {
        return properties;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getRoot() {
        return this.root;
    }
}
