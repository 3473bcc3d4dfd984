package com.velronia.commons.util.net.imap.server;

import java.util.List;

/**
 * Supplies account data to the server: credential checks, folder names (a List of String), folder
 * flags, message counts and permissions. getPermission takes only a folder name, with no user.
 */
public interface ImapRequestProvider
{

	/**
	 * @param yahooid		The user id
	 * @param password		The password for the user id
	 * @return True if the username and password is valid, false
	 * otherwise
	 */
	boolean validateUser( String yahooid, String password );


	/**
	 * Returns list of folder names of the specified user
	 * Note, this must be a list of String
	 *
	 * @param userName Username whose folders to return
	 */
	List getFolderNames( String userName);


	/**
	 * Return folder description (IMAP flags)
	 *
	 * @param userName Username
	 * @param folderName Name of the folder whose description to return
	 * as imap flags
	 */
	String getFolderDescription( String userName, String folderName);

	/**
	 * Return count of messages in the given folder for the given user
	 *
	 * @param userName Username
	 * @param folderName Name of the folder whose count to return
	 */
	int getFolderCount( String userName, String folderName );


	/**
	 * Return list of permissions for the specified folder
	 *
	 */
	List getPermission(String folderName);

}
