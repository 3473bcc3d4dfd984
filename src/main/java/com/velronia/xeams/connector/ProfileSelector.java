/*
 * Holds the mail-routing profiles as an in-memory list of ProfileSelectorHolder objects, loaded
 * from ProfileSelector.xml by readSelector when the constructor runs in multi-domain mode and
 * written back in full by saveSelector. getProfile maps an incoming message, or a bare envelope
 * recipient, to the first non-deleted profile whose IP, sender or recipient criterion matches,
 * falling back to profile 1. The login lookup, name lookups and index-based accessors read the
 * same list. Deletion only flags an entry, so list positions stay stable for the index-based
 * methods. Some edits mirror the change to cluster slaves through MasterFacade.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.xml.XmlConfigFile;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.EmailMsgHolder;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileSelector extends XmlConfigFile {

	/**
	 * Built once, at class load, from the configured config directory; readSelector and
	 * saveSelector both use this path.
	 */
	private static final String configFilePath = AppConfig.getConfigPath() + "ProfileSelector.xml";
	/**
	 * These codes are stored as plain integers in the XML and dispatched on in matchesCriteria;
	 * changing a value breaks files already saved.
	 */
	public static final int OPP_CONTAINS_WORDS = 1;
	public static final int OPP_CONTAINS = 2;
	public static final int OPP_REGEX = 3;
	
	
	/**
	 * Created lazily by getInstance; the constructor is also public, so extra instances with their
	 * own lists can exist.
	 */
	private static ProfileSelector instance = null;
	/**
	 * Order matters: getProfile picks the first matching entry, and index-based methods address
	 * entries by position, deleted ones included.
	 */
	private ArrayList holders = new ArrayList();

	/**
	 * Outside multi-domain mode nothing is read, the list stays empty and every message resolves
	 * to profile 1.
	 */
	public ProfileSelector() {
		if(AppConfig.getInstance().isMultiDomain()){
			if(!readSelector()){
				LoggingFW.log(Level.ERROR_INT, this, "Error reading profile selector file. Check if the file is in expected format");
			}
		}
	}

	public static void main(String[] args) {
	}

	/**
	 * IDs below 100 are rejected, keeping them apart from the fallback value 1 returned by
	 * getProfile. An entry with an equal profileId is replaced in place, even if it is flagged
	 * deleted; otherwise the holder is appended. Either path rewrites the file.
	 */
	public void add(ProfileSelectorHolder holder) {
		
		if(holder.profileId < 100){
			throw new VelroniaRuntimeException("A profile with ID less than 100 is being added. This is not allowed");
		}
		
		// We need to do search for dup before adding
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder h = (ProfileSelectorHolder)holders.get(a);
			
			// Replace any existing occurrence of the profile ID
			if(h.profileId == holder.profileId){
				holders.set(a, holder);				
				saveSelector();
				return;
			}
		}

		holders.add(holder);
		
		saveSelector();
		
	}
	
	/**
	 * Unlike add(holder), this appends without a duplicate-ID or minimum-ID check and does not
	 * call saveSelector. ipOperator is always set to OPP_CONTAINS, whatever the caller wants.
	 */
	public void add(String friendlyName,String ip, String sender, int senderOperator, String recepient, int recepientOperator, String loginName, String password, int profileId, boolean allowViewingEmails) {
		ProfileSelectorHolder holder = new ProfileSelectorHolder();
		holder.friendlyName = friendlyName;
		holder.ipAddress = ip;
		holder.ipOperator = OPP_CONTAINS;
		holder.profileId = profileId;
		holder.recipient = recepient;
		holder.recipientOperator = recepientOperator;
		holder.sender = sender;
		holder.senderOperator = senderOperator;
		holder.loginName = loginName;
		holder.password = password;
		holder.allowViewingEmails = allowViewingEmails;
		
		// Do not use Add
		holders.add(holder);
		// Sync the slaves if MasterCluster is enabled
		if(AppConfig.getInstance().isClusterMasterEnabled()){
			MasterFacade.getInstance().alterProfileInSlaves(holder);
		}
		

	}

	/**
	 * Changes only the in-memory holder of the first entry with this ID, deleted or not; nothing
	 * is saved to disk.
	 */
	public boolean changePassword(int profileId, String password){
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder h = (ProfileSelectorHolder)holders.get(a);
			if(h.profileId == profileId){
				h.password = password;					
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns true when no non-deleted entry has this ID, so unknown profiles, including the
	 * default 1, may be viewed.
	 */
	public boolean isViewingAllowedForTheGivenProfileId(int profileId){
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder h = (ProfileSelectorHolder)holders.get(a);
			if(h.deleted == true){
				continue;
			}
			if(h.profileId == profileId){
				return h.allowViewingEmails;					
			}
		}
		return true;
	}
	
	/**
	 * Returns null, not an empty array, when there are no holders. Slot i matches list index i,
	 * and deleted entries give 0, so holders [101, 102(deleted), 103] yield {101, 0, 103}.
	 */
	public int[] getAllProfileId(){
		if(holders == null || holders.size() == 0){
			LoggingFW.log(Level.DEBUG_INT, this, "No profile holders found") ;
			return null;
		}
		
		int profileId[] = new int[holders.size()];
		
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder h = (ProfileSelectorHolder)holders.get(a);
			
			if(!h.deleted){
				profileId[a] = h.profileId;
			}else{
				profileId[a] = 0;
			}
		}
		
		return profileId;
	}

	/**
	 * No synchronization, so two first calls at once can each build an instance.
	 */
	public static ProfileSelector getInstance() {
		if (instance == null) {
			instance = new ProfileSelector();
		}
		return instance;
	}

	/**
	 * This method makes it possible to get profile information without having
	 * to build a header. For example, the SMTP command may look like
	 * "RCPT TO: <user@mail.example>". The "user@mail.example" portion
	 * can readily be passed here to get profile information
	 *
	 * @param envelopeRecipient
	 */
	public int getProfile(String envelopeRecipient) {

		// A null or empty address resolves straight to the default profile 1.
		if(envelopeRecipient == null || envelopeRecipient.length() == 0){
			return 1;
		}
		
		ArrayList al = new ArrayList(1);
		al.add(envelopeRecipient);

		EmailMsgHolder emh = new EmailMsgHolder();
		emh.setSenderEmail(envelopeRecipient);
		// The sender ends up empty, so matchesCriteria rejects every sender criterion and only the
		// recipient criterion, or an IP the holder supplies, can match.
		emh.setSenderEmail("");
		emh.setRecipients(al);
		return getProfile(emh);

	}
	
	/**
	 * Returns the ID of the first non-deleted profile whose IP, sender or
	 * recipient criteria match the message, or 1 (the default profile) if none match.
	 *
	 * @param emh
	 */
	public synchronized int getProfile(EmailMsgHolder emh) {

		StringBuffer recipients = new StringBuffer(255);
		
		for(int a = 0; a < emh.getRecipients().size(); a++){
			
			recipients.append((String)emh.getRecipients().get(a)).append(" ");
		}
		
		// Non-deleted profiles are tested in list order and the first one matching wins.
		for (int a = 0; a < holders.size(); a++){
			
			int numOfCriteriaMatches = 0;
			ProfileSelectorHolder holder = (ProfileSelectorHolder)holders.get(a);

			if(holder.deleted){
				// Ignore deleted profiles
				continue;
				
			}
			
			// An empty criterion is skipped, not counted as a match, so a profile with all three
			// criteria empty never matches.
			if(holder.ipAddress.length() > 0){
				if (matchesCriteria(emh.getSenderIP(), holder.ipAddress, holder.ipOperator)){
					numOfCriteriaMatches++;
				}
			}

			if(holder.sender.length() > 0){
				if (matchesCriteria(emh.getSenderEmail(), holder.sender, holder.senderOperator)){
					numOfCriteriaMatches++;
				}
			}

			if(holder.recipient.length() > 0){
				if (matchesCriteria(recipients.toString(), holder.recipient, holder.recipientOperator)){
					numOfCriteriaMatches++;
				}
			}

			// Criteria are ORed. A profile with sender "@x" and recipient "@y" matches a message
			// from "a@x" to "c@z" because one criterion is enough.
			if(numOfCriteriaMatches > 0){
				return holder.profileId;

			}

		}

		return 1;
	}
	
	/**
	 * Returns -1 when nothing matches, unlike the fallback 1 in getProfile. The comparison uses
	 * holder.password as stored in memory; for profiles loaded by readSelector, that is the result
	 * of TGlob.encryptString applied to the file text.
	 */
	public int getProfile(String loginName, String password){
		
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder holder = (ProfileSelectorHolder)holders.get(a);

			if(holder.deleted){
				// Ignore deleted profiles
				continue;
				
			}
			
			// A null password means lookup by login name alone; the first non-deleted entry with
			// that name wins.
			if(password == null){
				if(holder.loginName.equals(loginName)){
					return holder.profileId;
				}
			}else if(holder.loginName.equals(loginName) && holder.password.equals(password)){
					return holder.profileId;
			}

		}
		
		return -1;
	}

	
	/**
	 * Unknown or deleted IDs, the fallback profile 1 among them, get the fixed name "Default
	 * Profile".
	 */
	public String getProfileName(int profileId){
		
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder holder = (ProfileSelectorHolder)holders.get(a);

			if(holder.deleted){
				// Ignore deleted profiles
				continue;
				
			}
			
			if(holder.profileId == profileId){
				return holder.friendlyName;
			}
			
		}
		return "Default Profile";
	}

	/**
	 * Indexes count deleted entries too. An out-of-range index is caught and turned into an error
	 * text rather than thrown, and the two accessors below do the same with "ERROR".
	 */
	public String getProfileNameByIndex(int index){
		ProfileSelectorHolder holder = null;
		try{
			holder = (ProfileSelectorHolder)holders.get(index);
		}catch (Exception ex){
			return "Error. Invalid profile index";
		}
		
		return holder.friendlyName;
	}
	public String getRecipient(int index){
		ProfileSelectorHolder holder = null;
		try{
			holder = (ProfileSelectorHolder)holders.get(index);
		}catch (Exception ex){
			return "ERROR";
		}
		
		return holder.recipient;
	}
	
	public String getSender(int index){
		ProfileSelectorHolder holder = null;
		try{
			holder = (ProfileSelectorHolder)holders.get(index);
		}catch (Exception ex){
			return "ERROR";
		}
		
		return holder.sender;
	}
	
	/**
	 * No range check here: an invalid index throws IndexOutOfBoundsException from ArrayList.get.
	 */
	public ProfileSelectorHolder getSelectorHolder(int index){
		return (ProfileSelectorHolder)holders.get(index);
	}

	/**
	 * Returns false only when readConfigFile fails. A missing file or a missing profiles node
	 * counts as success with no profiles. Entries are appended without clearing the list, so a
	 * second call adds every profile again.
	 */
	public boolean readSelector() {

		File f = new File(configFilePath);
		if(!f.exists()){
			LoggingFW.log(Level.DEBUG_INT, this, configFilePath + " file is not found. Assuming only 1 profile exist.") ;
			return true;
		}else{
			LoggingFW.log(Level.DEBUG_INT, this, configFilePath + " is found. Will read profiles") ;
		}
		
		boolean result = readConfigFile(configFilePath);
		if(result == false){
			return result;
		}
		
		// Searches for the profiles element, passing depth limit 5 to the base class lookup.
		Node n = goDeepAndGetElementNode("profiles", 5);
		if(n == null){
			return true; 
		}

		
		NodeList childList = n.getChildNodes();
		// Read in actual values
        for (int a = 0; a < childList.getLength(); a++) {
        	Node profileNode = childList.item(a) ;

        	if ( profileNode.getNodeType() == Node.ELEMENT_NODE ) {

        		ProfileSelectorHolder holder = new ProfileSelectorHolder();

        		holder.friendlyName = getEmbeddedNodeValue(profileNode, "friendlyName");
        		holder.ipAddress = getEmbeddedNodeValue(profileNode, "ipAddress");
        		holder.ipOperator = getEmbeddedNodeValueInt(profileNode, "ipOperator", OPP_CONTAINS);
        		// A profile without a profileId gets 2, so several such entries share one ID, and
        		// getProfile then only reaches the first of them.
        		holder.profileId = getEmbeddedNodeValueInt(profileNode, "profileId", 2);
        		holder.recipient = getEmbeddedNodeValue(profileNode, "recipient");
        		holder.recipientOperator = getEmbeddedNodeValueInt(profileNode, "recipientOperator", OPP_CONTAINS);
        		holder.sender  = getEmbeddedNodeValue(profileNode, "sender");
        		holder.senderOperator =  getEmbeddedNodeValueInt(profileNode, "senderOperator", OPP_CONTAINS);
        		holder.loginName = getEmbeddedNodeValue(profileNode, "loginName");
        		holder.password = TGlob.encryptString(getEmbeddedNodeValue(profileNode, "password"));
        		// Only the exact text "true" marks an entry deleted; a missing or differently
        		// cased value leaves it active.
        		holder.deleted = getEmbeddedNodeValue(profileNode, "deleted").equals("true") ? true : false ; //if true, deleted will be true. false otherwise.
        		// The three-argument overload supplies "true" as the default, so viewing is
        		// allowed when the element is absent.
        		holder.allowViewingEmails = getEmbeddedNodeValue(profileNode, "allowViewingEmails", "true").equals("true") ? true : false ;

        		holders.add(holder);

       	}

      }

        return true;

	}

	/**
	 * Soft delete: the entry stays in the list so later indexes do not shift. The change is not
	 * saved here. A bad index is logged and reported as false.
	 */
	public boolean removeProfile(int index){
		try{
			ProfileSelectorHolder matchedProfileHolder = (ProfileSelectorHolder)holders.get(index);
			// Mark as deleted instead of removing it from the list
			matchedProfileHolder.deleted = true;
			
			// Remove profile from the slaves if MasterCluster is enabled
			if(AppConfig.getInstance().isClusterMasterEnabled()){
				MasterFacade.getInstance().removeProfileInSlaves(matchedProfileHolder);
			}
		}catch(Exception ex){
			LoggingFW.log(Level.ERROR_INT, this, "Unable to remove profile. Message: " + ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Flags the first entry with this ID as deleted but does not save the file or notify cluster
	 * slaves, unlike removeProfile.
	 */
	public boolean removeProfileByProfileId(int profileId){
		for(int a = 0; a < holders.size(); a++){
			ProfileSelectorHolder h = (ProfileSelectorHolder)holders.get(a);
			if(h.profileId == profileId){
				h.deleted = true;					
				return true;
			}
		}
		return false;
		
	}

	
    @SuppressWarnings("unchecked")
	public void saveSelector( ) {

        // A fresh document replaces the one held by the base class, so the file is rebuilt
        // entirely from holders and deleted entries are written with their flag.
        document = createNewDocument();

        Node existingNode = null;
        Node newNode = null ;

        newNode = document.createElement( "ProfileSelectors" ) ;
        document.appendChild( newNode ) ;
        existingNode = newNode ;

        newNode = document.createElement( "profiles" ) ;
        
        for(int a = 0; a < holders.size(); a++){
        	Node profileNode = document.createElement( "profile" ) ;
        
        	ProfileSelectorHolder holder = (ProfileSelectorHolder)holders.get(a);
        	
        	{
            	Element childNode = document.createElement( "friendlyName" ) ;
            	childNode.appendChild( document.createTextNode( holder.friendlyName ) );
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "ipAddress" ) ;
            	childNode.appendChild( document.createTextNode( holder.ipAddress ));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "ipOperator" ) ;
            	childNode.appendChild( document.createTextNode( holder.ipOperator + ""));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "profileId" ) ;
            	childNode.appendChild( document.createTextNode( holder.profileId + ""));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "recipient" ) ;
            	childNode.appendChild( document.createTextNode( holder.recipient ));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "recipientOperator" ) ;
            	childNode.appendChild( document.createTextNode( holder.recipientOperator + ""));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "sender" ) ;
            	childNode.appendChild( document.createTextNode( holder.sender ));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
            	Element childNode = document.createElement( "senderOperator" ) ;
            	childNode.appendChild( document.createTextNode( holder.senderOperator + ""));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}
        	
        	{
        		profileNode.appendChild( extraPadding(2) ) ;
            	Element childNode = document.createElement( "loginName" ) ;
            	childNode.appendChild( document.createTextNode( holder.loginName ));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	{
        		profileNode.appendChild( extraPadding(2) ) ;
            	Element childNode = document.createElement( "password" ) ;
            	// The password element gets holder.password passed through TGlob.encryptString.
            	childNode.appendChild( document.createTextNode( TGlob.encryptString(holder.password )));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	profileNode.appendChild( extraPadding(2) ) ;
        	{
            	Element childNode = document.createElement( "deleted" ) ;
            	childNode.appendChild( document.createTextNode( holder.deleted + ""));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	profileNode.appendChild( extraPadding(2) ) ;
        	{
            	Element childNode = document.createElement( "allowViewingEmails" ) ;
            	childNode.appendChild( document.createTextNode( holder.allowViewingEmails + ""));
            	profileNode.appendChild( extraPadding(3) ) ;
            	profileNode.appendChild( childNode ) ;
        	}

        	profileNode.appendChild( extraPadding(2) ) ;
        	

        	newNode.appendChild( extraPadding(2 ) );
        	newNode.appendChild( profileNode ) ;
        	// After the last profile the padding level drops from 2 to 1, so the closing profiles
        	// tag lines up with its parent.
        	newNode.appendChild( extraPadding(a == holders.size()-1 ? 1 : 2 ) ); // extra padding for last element
        }

        existingNode.appendChild( extraPadding(1)  );
        existingNode.appendChild( newNode ) ;
        existingNode.appendChild( extraPadding(0)  ) ;


        // Overwrites the file at configFilePath using the element names readSelector looks for, so
        // the two methods must stay in step.
        saveDocument(configFilePath);
        
    }

	/**
	 * Null or empty input never matches, whatever the operator.
	 */
	private static boolean matchesCriteria(String testValue, String checkAgainstValue,
			int operatorValue) {

		if(testValue == null || testValue.length() == 0){
			return false;
		}
		
		if (operatorValue == OPP_CONTAINS_WORDS) {
			return PatternUtil.matchesRegex(testValue, "\\b" + checkAgainstValue + "\\b");
		} else if (operatorValue ==  OPP_CONTAINS){
				if (testValue.indexOf(checkAgainstValue) >= 0) {
				return true;
			}
		} else if (operatorValue == OPP_REGEX){
			return PatternUtil.matchesRegex(testValue, checkAgainstValue);
		}

		// Any operator other than the three codes falls through to no match.
		return false;
	}
	
	
	/**
	 * Edits the entry at a list position, deleted ones included; profileId is kept. ipOperator is
	 * again forced to OPP_CONTAINS. The file is saved before slaves are synced, and any exception,
	 * such as a bad index, is logged and returns false.
	 */
	public boolean setProfile(String friendlyName, String ip, String sender, int senderOperator, String recepient, int recepientOperator, String loginName, String password,  int index, boolean allowViewingEmails) {

		try{
			ProfileSelectorHolder holder = (ProfileSelectorHolder)holders.get(index);
			holder.friendlyName = friendlyName;
			holder.ipAddress = ip;
			holder.ipOperator = OPP_CONTAINS;
			//holder.profileId is not editable
			holder.recipient = recepient;
			holder.recipientOperator = recepientOperator;
			holder.sender = sender;
			holder.senderOperator = senderOperator;
			holder.loginName = loginName;
			holder.password = password;
			holder.allowViewingEmails = allowViewingEmails;

			saveSelector();
			
			// To set profile in the slaves when it is changed in the MasterSync
			if(AppConfig.getInstance().isClusterMasterEnabled()){
				MasterFacade.getInstance().alterProfileInSlaves(holder);
			}
			
			return true;
		}catch (Exception ex){
			LoggingFW.log(Level.ERROR_INT, this, "Failed to set Domain profile in ISP edition. " + ex.getMessage());
			return false;
		}
	}
	    

}
