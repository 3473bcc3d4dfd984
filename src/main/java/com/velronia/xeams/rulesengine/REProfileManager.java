package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maintains a hashtable of profiles
 */
public class REProfileManager {
	private Hashtable profiles = new Hashtable(11); 	// Keeps the reference to the rules profile instances. Key's	
														// are of Integer type representing the profile ID and values
														// are the references to RulesProfile.
	private static REProfileManager instance = null;	// This class is a singleton
	
	/**
	 * Constructor made private because this class is a singleton
	 */
	private REProfileManager(){}
	
	/**
	 * Returns the singleton instance, creating it on first use
	 */
	public static synchronized REProfileManager getInstance()
	{
		// Created lazily on the first call.
		if(instance == null)
		{
			instance = new REProfileManager();
		}
		return instance;
	}
	
	/**
	 * Returns an enumeration of profiles
	 */
	public Enumeration getAllProfiles()
	{
		return profiles.elements();
	}
	
	/**
	 * Returns the profile with the given profile ID.
	 */
	public synchronized RulesProfile getProfile(int id)
	{
		RulesProfile profile;

		// Missing profiles are built on demand and cached under their ID, so this never returns
		// null.
		if( (profile = (RulesProfile) profiles.get(new Integer(id))) == null)
		{
			profile = new RulesProfile(id);
			// The filter counts are only computed when debug logging is on.
			if(LoggingFW.isDebugEnabled(this))LoggingFW.log(Level.DEBUG_INT, this, "Creating a new profile with ID " + id + ". Body filters = " + profile.getBodyFilters().size() + ", Subject filters = " + profile.getSubjectFilters().size() + ", Sender filters = " + profile.getSenderFilters().size());
			profiles.put(new Integer(id), profile);
		}
		return profile;
	}
	
	/**
	 * Destroy all profiles. This triggers creation of all profiles from
	 * scracth. Use this method with extreme care.
	 */
	public void resetAllProfiles()
	{
		// Replaces the table instead of clearing it. An enumeration taken earlier from
		// getAllProfiles keeps walking the old table.
		profiles = new Hashtable(11); 		
	}
	
	/**
	 * Destroys the profile with the given ID. It is created again
	 * on the next request.
	 */
	public void resetProfile(int id)
	{
		// Removing an ID that is not cached does nothing.
		profiles.remove(new Integer(id));
	}
	
}
