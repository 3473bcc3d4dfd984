package com.velronia.xeams.users;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This class gets loaded and holds all the user level information loaded from the UserConfig.xml file. It tries to be as efficient
 * as possible so that there is no lag occurs while running the email's process.
 */
public class UserManager{
	/**
	 * Keys are lower-cased user names, so every lookup must lower-case its argument first.
	 */
	private Hashtable usersByName = new Hashtable();
	/**
	 * Maps a lower-cased email to the user name as it was passed in; getUser lower-cases that name
	 * again on lookup.
	 */
	private Hashtable userNamesByEmail = new Hashtable();

	private static UserManager instance = null;

	// ---------------------------- Constructors ----------------------

	public UserManager(){
		super();

		long startTime = System.currentTimeMillis();
		
		// Read the file from UserManagerAdapter
		UserManagerAdapter manager = new UserManagerAdapter();
		// The adapter receives this object before the constructor returns, so the tables are
		// filled while the instance is still being built.
		manager.readUserManagerConfig(this);
		LoggingFW.log(Level.DEBUG_INT, this, "It took "+(System.currentTimeMillis()-startTime)+" ms to read UserConfig.xml file");
		
		// If there are any automatic corrective measures to be taken for fixing the user repositories, do that
		//
		if(AppConfig.getInstance().isAutoFixUserRepository()){
			// Repairs run here with false, so nothing is saved while loading.
			fixUserRepository(false);
		}
	}

	// ---------------------------- Public Methods ----------------------
	public boolean addAssociatedEmail(String name, String associatedEmail){
		User user = (User) usersByName.get(name.toLowerCase()); 
		if(user!=null){
			user.addAssociatedEmail(associatedEmail.toLowerCase());
			// An email maps to only one user; adding it again replaces the earlier owner's mapping
			// in this table.
			userNamesByEmail.put(associatedEmail.toLowerCase(), name);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Add a user to the system. It does not automatically save. So saveUserInfo should be called explicitly
	 *
	 * @param name		Name of the user
	 * @param user		User properties
	 */
	public void addUser(String name, User user){
		// The user is stored even when it has no associated emails.
		usersByName.put(name.toLowerCase(), user);
		String []associatedEmails = user.getAssociatedEmails();
		if(associatedEmails==null)
			return;
		for(int i=0;i<associatedEmails.length;i++){
			if(associatedEmails[i]==null)
				continue;
			userNamesByEmail.put(associatedEmails[i].toLowerCase(), name);
		}
	}


	/**
	 * This is meant for debugging purposes only and does nto provide serialization values (like a unique ID to the user)
	 * hence should not be used for storing purposes.
	 */
	public String debugPrint(){
		StringBuffer b = new StringBuffer(32768);
		List allUsers = getAllUsers();
		
		for(int k=0;k<allUsers.size();k++){
			User user = (User) allUsers.get(k);
			b.append("\r\n===============================\r\n");
			b.append(user.toString() + ", notify = " + user.isNotify());
			String []associatedEmails = user.getAssociatedEmails();
			for(int k2=0;k2<associatedEmails.length;k2++){
				b.append("\r\n\t" + associatedEmails[k2] + "\r\n");
			}
		}
		return b.toString();
	}


	/**
	 * The user must exist, because its emails are read before anything is removed.
	 */
	public void deleteUser(String userName){
		User user = getUser(userName);
		
		//remove this user from the userNamesByEmail table
		String []associatedEmails = user.getAssociatedEmails();
		if(associatedEmails!= null){
			for(int k=0;k<associatedEmails.length;k++){
				if(associatedEmails[k]!=null && getUser((String) userNamesByEmail.get(associatedEmails[k].toLowerCase()))==user){
					userNamesByEmail.remove(associatedEmails[k].toLowerCase());
				}
			}
		}

		//delete this user from usersByName table
		usersByName.remove(userName.toLowerCase());
	}

	/**
	 * Goes through each and every user and checks to see if their repository works fine and fixes the repository.
	 */
	public void fixUserRepository(boolean saveChanges){
		StringBuffer b = new StringBuffer(1024);
		
		// Findings from every repository go into one buffer and are logged together after the
		// loop.
		for(User user : (Collection<User>) usersByName.values()){
			//get the folders for this user
			UserFolders folders = null;
			if((folders = user.getFolders())!= null){
				folders.fixRepository(saveChanges, true, b);
			}else{
				LoggingFW.log(Level.INFO_INT, this, "One folder is null");
			}
		}
		
		if(b.length()>0){
			LoggingFW.log(Level.INFO_INT, this, b.toString());
		}
	}

	public List getAllUsers(){
		//Iterate over everything and create a list
		Enumeration en = usersByName.elements();
		// Returns a new list in the table's unspecified order, so changing the list leaves the
		// tables untouched.
		List allUsers = new ArrayList(usersByName.size());
		while(en.hasMoreElements()){
			User user = (User) en.nextElement();
			allUsers.add(user);
		}
		return allUsers;
	}

	public User getUser(String name){
		if(name == null)
			return null;
		return (User) usersByName.get(name.toLowerCase());
	}

	public User getUserByEmail(String email){
		// The email must not be null, because it is lower-cased before the lookup.
		String name = (String) userNamesByEmail.get(email.toLowerCase());
		if(name!=null)
			return getUser(name);
		return null;
	}

	public static synchronized UserManager getInstance(){
		// The single instance is created on the first call, and that call loads the whole user
		// file.
		if(instance==null){
			instance = new UserManager();
		}
		return instance;
	}


	/**
	 * Accepts either a user name or an associated email.
	 */
	public boolean isUserValid(String name){
		if(getUser(name)!=null)
			return true;
		if(getUserByEmail(name)!=null)
			return true;
		return false;
	}

	/**
	 * Goes through all user repositories and check for their integrity. Issues are flaged in the List
	 */
	public boolean markCorruptedRepositories(List corruptedRepositories){
		LoggingFW.log(Level.INFO_INT, this, "Checking repository integrity...");
		
		// Iterate over all users and check their repository
		//
		int numRepositories = 0;
		long startTime = System.currentTimeMillis();
		for(Enumeration i = usersByName.elements();i.hasMoreElements();){
			
			//get the folders for this user
			UserFolders folders = null;
			if((folders = ((User) i.nextElement()).getFolders())!= null){
				folders.markRepositoryForCorrection(corruptedRepositories);
				// Only users that have folders are counted.
				numRepositories++;
			}
		}
		LoggingFW.log(Level.INFO_INT, this, "Integrity checked for "+numRepositories + " repositories in "+(System.currentTimeMillis()-startTime)+" milliseconds.");
		// Always returns true; any problems are reported only through the list.
		return true;
	}

	public synchronized boolean saveUserInfo(){
		long startTime = System.currentTimeMillis();
		// Save the file through UserManagerAdapter
		UserManagerAdapter manager = new UserManagerAdapter();
		boolean retValue = manager.saveUserManagerConfig(this);
		LoggingFW.log(Level.DEBUG_INT, this, "It took "+(System.currentTimeMillis()-startTime)+" ms to save UserConfig.xml file");
		return retValue;
	}

	public boolean userAssociationExists(String email){
		if(email == null)
			return false;
		return userNamesByEmail.containsKey(email.toLowerCase());
	}

	public boolean userExists(String name){
		if(name == null)
			return false;
		return usersByName.containsKey(name.toLowerCase());
	}

	/**
	 * Verifies user's name and password
	 */
	public boolean validateUser(String name, String password){
		// Looks the user up in the shared instance, not in this object.
		User user = UserManager.getInstance().getUser(name);
		if(user==null)
			return false;
		else{
			if(user.checkPassword(password)){
				return true;
			}else{
				return false;
			}
		}
	}
}
