package com.velronia.xeams.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.xeams.util.AppConfig;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class UserLookupByEmailForEx55 {
	public static void main(String[] args) {
		
		try {
			if ( validateUser("user1@customer.example", "domain1", "192.168.0.203", "Administrator", "<password>", 389 )) { 
				System.out.println ( "User exists" );
			} else {
				System.out.println ( "User does not exist" );
			}
		} catch (VelroniaException e) {
			System.out.println ( "ERROR: " + e.getMessage());
		}
	}		

	/**
	 * Looks the email up under "Recipients" first, then under each of the
	 * additional LDAP objects configured in AppConfig.
	 * 
	 * @param domain, e.g. mywebsite if your email is me@mywebsite.com
	 * @throws VelroniaException 
	 */
	public static boolean validateUser( String email, String domain, String host, String user, String pass, int port ) throws VelroniaException {
		TokenHolder tokenHolder = null;
		String ldapObjects = null;
		
		// A comma-separated list of extra container names. When it is null or empty, only
		// "Recipients" is searched.
		if (( ldapObjects = AppConfig.getInstance().getAdditionalLdapObjects() ) != null ) {
			if ( ldapObjects.length() > 0 )  {
				tokenHolder  = new TokenHolder( ldapObjects, "," );
			}
		}

		// Holds true when the address was found. A true value skips the fallback, and a false
		// one tries each extra object until the first hit.
		boolean found = validateUser( email, domain, host, user, pass, port, "Recipients" );
		
		// Not found under Recipients: try the additional LDAP objects
		if ( found == false ) {
			if ((tokenHolder != null) && tokenHolder.getTokenCount() > 0)  {
				for (int i = 0; i < tokenHolder.getTokenCount(); i++) {
					if ( validateUser( email, domain, host, user, pass, port, tokenHolder.getTokenAt(i)) == true )  {						
						return true;
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Checks whether an entry with the given email exists under the given LDAP object.
	 * 
	 * @param String - email address to check
	 * @param String - domain name, used as the "ou" of the search base
	 * @param String - LDAP host
	 * @param String - user name used to bind, e.g. "administrator"
	 * @param String - password of that user
	 * @param String - port 389 is LDAP default.
	 * @param String - LDAP object (cn) to search under, or "PARENT_SEARCH" to search the domain's ou itself
	 * @return
	 * @throws VelroniaException 
	 */
	public static boolean validateUser( String email, String domain, String host, String user, 
			String pass, int port, String ldapObject ) throws VelroniaException {
		
		UserLookupByEmailForEx55 q = new UserLookupByEmailForEx55();
		String proxySettingsBase=null;

		boolean userFound = false;
		
		DirContext ldapContext = null;
				
		Hashtable props = new Hashtable();
		props.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		props.put (Context.PROVIDER_URL, "ldap://" + host + ':' + port );
				
		//user= name of the user performing the search
		String adminPrincipal = new String(  "cn=" + user );
		
		// set security credentials, note using simple cleartext authentication
		props.put (Context.SECURITY_AUTHENTICATION, "simple");
		// Binds as "cn=" plus the user with no base appended, e.g. "cn=Administrator".
		props.put ( Context.SECURITY_PRINCIPAL, adminPrincipal ); // Administrator principal
		props.put ( Context.SECURITY_CREDENTIALS, pass );
		
		// initial context
		NamingEnumeration results = null;
		try {
			ldapContext = new InitialLdapContext(props, null);
			
			// Choose the context to search
			SearchControls controls = new SearchControls();
			// Reads only subschemaSubentry from the root entry (empty name) to derive the
			// organization base.
			controls.setSearchScope( SearchControls.OBJECT_SCOPE );
			controls.setReturningAttributes(new String[] {"subschemaSubentry"});

			results = ldapContext.search("", "objectclass=*", controls);
					
			// Get the object with the attributes that match the search
			SearchResult searchResult = (SearchResult)results.next();

			// Part of subschemaSubentry after the first "o="
			String usersBase=((String) searchResult.getAttributes().get("subschemaSubentry").get()).split("o=")[1];
			String usersBaseFull;
						
			// Only the text between the first and any second "o=" is kept. For example,
			// "cn=Schema,cn=Site,o=Corp" gives "o=Corp".
			proxySettingsBase = new StringBuilder( "o=" ).append(usersBase).toString();
			if ( ldapObject.equals("PARENT_SEARCH") ) {
				// For example, object "Recipients" and domain "domain1" give
				// "cn=Recipients,ou=domain1,o=Corp".
				usersBaseFull = "ou=" + domain + ',' + proxySettingsBase;
			} else {
				usersBaseFull = "cn=" + ldapObject + ",ou=" + domain + ',' + proxySettingsBase;				
			}
			
			// The address goes in as a filter argument, so JNDI escapes it. Null controls mean a
			// one-level search below the base.
			// Matches either mail or an otherMailbox entry prefixed with smtp$
			results = ldapContext.search( usersBaseFull, 
					"(|(mail={0}) (otherMailbox=*smtp${0}*))", new Object[] { email }, null );
				 				
			// Get the object with the attributes that match the search
			if ( results.hasMore() ) {
			
				searchResult = (SearchResult)results.next();

				//Retrieve even though we don't use it!
				searchResult.getAttributes().get( "rdn" ).get();
				
				// Set userFound.
				userFound = true;
				
			}
							
		} catch (NamingException ne) {
			// Any LDAP failure is thrown rather than returned as false, so in the outer method it
			// also stops the remaining objects.
			throw new VelroniaException( ne.getMessage(), ne );
		} finally {
			if ( ldapContext != null ) {
				try {
					ldapContext.close();
				} catch (NamingException e1) {
				}
			}
		}

		return userFound;
	}
}
