package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.util.ArrayList;

public class CustomRecipientRejector implements com.velronia.commons.util.scheduler.ScheduledTask {
	
	private java.util.List rejectionRules = new java.util.ArrayList();
	
	//------------------------------------------------------------------------------------
	// Singleton
	//------------------------------------------------------------------------------------		
	private static CustomRecipientRejector instance = null;

	private CustomRecipientRejector() {
		super();
		loadRejectionRules();
		// Registering makes the scheduler call runScheduledTask, which reloads the rules file.
		com.velronia.commons.util.scheduler.ScheduledTaskManager.getInstance().register(this);
	}
	public static CustomRecipientRejector getInstance(){
		if ( instance == null ) {
			instance = new CustomRecipientRejector();
		}
		return instance;		
	}
	
	//------------------------------------------------------------------------------------
	// Implementation 
	//------------------------------------------------------------------------------------
	/**
	 * Determines if a sender-recipient combination is acceptable 
	 * @param sender
	 * @param recipient
	 * @return false if any rejection rule matches, true otherwise
	 */
	public boolean isAcceptable(String sender, String recipient){
		
		for(int i=0; i<rejectionRules.size(); i++){
			try{	
				RejectionRule rule = (RejectionRule) rejectionRules.get(i);
				// A null sender or recipient skips every rule, so the pair is accepted.
				if ( sender == null || recipient == null ) {
					continue;
				}
				// An empty or "all" pattern on one side means only the other side must match.
				// Otherwise both sides must match. The patterns are lower case, so the addresses
				// are compared in lower case.
				if ( (						
						(rule.recipientPattern.length() == 0 || rule.recipientPattern.equalsIgnoreCase("all")) 
						&&						
						sender.toLowerCase().matches(rule.senderPattern)
					) || (
						(rule.senderPattern.length() == 0 || rule.senderPattern.equalsIgnoreCase("all")) 
						&&
						recipient.toLowerCase().matches(rule.recipientPattern)
					) || (
						sender.toLowerCase().matches(rule.senderPattern) && 	// else, check for both
						recipient.toLowerCase().matches(rule.recipientPattern)
					)
				){
					return false;
				}
			}catch(Exception e){
				LoggingFW.log(
					Level.INFO_INT, this,
					"Unexpected value found for either sender or recipient: "+ e.getMessage()
				);
			}
		}
		return true;		
	}	
	
	/**
	 * Loads rejection rules from the configuration file
	 */
	private void loadRejectionRules(){
		File rulesFile = new File(AppConfig.getConfigPath() + "CustomRejection.dat");
		// Without the file, all rules are dropped, so deleting it turns rejection off at the next
		// reload.
		if(!rulesFile.exists()){
			rejectionRules.clear();
			return;
		}
		// A fresh list replaces the old one, so rules removed from the file disappear on reload.
		rejectionRules = new ArrayList();
		java.util.List lines = new java.util.ArrayList();
		if(TGlob.fillSetWithFileEntries(lines, rulesFile)){			
			TokenHolder tokH;
			String line;
			for(int i=0; i<lines.size(); i++){
				line = (String) lines.get(i);
				// Each entry holds a sender pattern and a recipient pattern separated by $$$
				tokH = new TokenHolder(line, "$$$", true);				
				// Lines without a $$$ separator are ignored.
				if(tokH.getTokenCount() < 2){
					continue;
				}
				// There are two sets of elements
				RejectionRule rule = new RejectionRule(this);
				// Both patterns are lower-cased. A missing token becomes an empty pattern.
				rule.senderPattern =  tokH.getTokenAt(0, "").toLowerCase();
				rule.recipientPattern = tokH.getTokenAt(1, "").toLowerCase();
				
				if ( 
					rule.senderPattern.length() == 0 &&
					rule.recipientPattern.length() == 0 
				) {
					continue; // no pattern set, no reason to add this!
				}
				
				// Add to the list
				rejectionRules.add(rule);
			}						
		}
	}
	
	
	//------------------------------------------------------------------------------------
	// ScheduledTask 
	//------------------------------------------------------------------------------------
	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	public String getScheduledTaskName() {
		return "Custom Repient Rejector";
	}

	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
	 */
	public void runScheduledTask(boolean disturbPriority) {
		// Rules are reloaded only when the run is not flagged to disturb priority.
		if(!disturbPriority){
			loadRejectionRules();
		}
	}
}
