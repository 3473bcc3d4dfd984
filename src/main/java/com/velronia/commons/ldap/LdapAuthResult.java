package com.velronia.commons.ldap;

/**
 * Returned by LdapAuthenticator.authenticate when the LDAP server accepted the user's
 * credentials; a failed bind returns null instead.
 */
public class LdapAuthResult {
}
