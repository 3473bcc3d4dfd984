/*
 * Counts outgoing messages per authenticated sender address and raises an admin alert when one
 * address passes the configured threshold. addAnEmail lower-cases the address and increments that
 * address's UserCounter in a shared Hashtable. Above the threshold it logs a warning and starts a
 * KickOffAnAlertMT thread, with lastAlertTime allowing at most one alert per hour. The reporting
 * methods read the same table, and createSummaryBeans walks its keys to fill one bean per address
 * from getMessageCountFor24Hours and getDetails.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.bean.AuthUserSummaryBean;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class AuthenticatedUserTracker {

	// Singleton .......................................................
	
	private static AuthenticatedUserTracker instance = null;
	
	// Implementation ..................................................

	final static long startTime = System.currentTimeMillis();	

	/**
	 * Maps each lower-cased address to its UserCounter; resetHolders replaces it wholesale,
	 * dropping every count.
	 */
	private Hashtable holders = null;
	/**
	 * Milliseconds of the last claimed alert; it starts at 0, so the first over-threshold message
	 * passes the one-hour check.
	 */
	private long lastAlertTime;
	
	private AuthenticatedUserTracker(){
		resetHolders();
	}
	
	public static AuthenticatedUserTracker getInstance(){
		if ( instance == null ) {
			instance = new AuthenticatedUserTracker();
		}
		return instance;
	}
	
	public void addAnEmail( String address ){
		if ( address == null || address.trim().length() == 0 ) {
			return;
		}
		// Keys are stored lower case, so USER@x and user@x share one counter; the lookup methods
		// below use the key as given and need lower-case input.
		address = address.toLowerCase();
		UserCounter counter = (UserCounter) holders.get(address);
		if ( counter == null ) {
			counter = new UserCounter(this);
			holders.put(address, counter);
		}

		int currentFootPrintTotal = counter.incrementAndGetCount();
		// Example: with a threshold of 100, the 101st counted message gives 101 > 100 and enters
		// the alert path, and the hourly check below limits how often alerts go out.
		if ( currentFootPrintTotal > AppConfig.getInstance().getAuthUserMessageThreshold() ) {
			// At most one alert per hour
			synchronized ( this ) {
				// 3600000 ms is one hour; the check and the update of lastAlertTime share one
				// synchronized block, so two concurrent senders cannot both claim the same alert
				// slot.
				if ( lastAlertTime > System.currentTimeMillis() - 3600000L ) {
					LoggingFW.log(
						Level.INFO_INT, this,
						"Wanted to send an alert for too many authenticated messages but last alert was sent less than one hour ago."
					);				
					return;
				}
				lastAlertTime = System.currentTimeMillis();
			}
			LoggingFW.log(
				Level.WARN_INT, this,
				"Too many authenticated messages are being sent out by "+ address +", total count: "+currentFootPrintTotal
			);
			// Send MT alert
			KickOffAnAlertMT t = new KickOffAnAlertMT(this, address, currentFootPrintTotal);
			new Thread(t).start();
		}
		
	}
	
	protected void sendAlertMT( String address, int currCount ){
		
		// A threshold of zero or below suppresses the mail; otherwise lastAlertTime is stamped
		// again at send time.
		if( AppConfig.getInstance().getAuthUserMessageThreshold() <= 0 ){
			return;
		}

		lastAlertTime = System.currentTimeMillis();
		
		Alerter alerter = new Alerter();
		StringBuilder sb = new StringBuilder();
		sb.append(alerter.getAlertBodyHeader())
			.append("Too many messages are being sent out by ").append(address).append(". ")
			.append("The alert threshold is set to ").append(AppConfig.getInstance().getAuthUserMessageThreshold()).append(" emails per hour.")
			.append(" However, ").append(address).append(" has sent around ").append(currCount).append(" emails in the past hour.")
			;
		alerter.sendAlertToAdmin(
			"Automated alert from Xeams - your attention required",
			sb.toString()
		);
	}
	
	/**
	 * Constructs Summary list...
	 * If includeDetails is true, beans include detailed data and not just the count
	 * 
	 * @param includeDetails If true returns a bean which includes details
	 * @return list of summary beans, one per tracked user
	 */	
	public List createSummaryBeans(boolean includeDetails){		
		AuthUserSummaryBean aBean;
		List beans = new ArrayList();
		Enumeration emails = holders.keys();
		String email;
		while(emails.hasMoreElements()){
			email = (String) emails.nextElement();
			aBean = new AuthUserSummaryBean();
			aBean.setUid(email);		
			aBean.setMessageCount(getMessageCountFor24Hours(email));
			if(includeDetails){
				aBean.setDetails(getDetails(email));
			}
			beans.add(aBean);
		}		
		return beans;		
	}
	
	/**
	 * Sums column 0 of the first 24 rows of the per-user count array; a blank address yields 0.
	 */
	public int getMessageCountFor24Hours(String emailID){
		int[][] counts = getMessageCountForAUser(emailID);
		int total = 0;
		for(int i=0; i < 24; i++){
			total += counts[i][0];	// just counts
		}
		return total;		
	}
	
	public String getDetails(String email){
		UserCounter uc = (UserCounter) holders.get(email);
		if ( uc == null ) {
			return "";
		}else{			
			return uc.describe();
		}
	}
	
	public int[][] getMessageCountForAUser(String email){
		int[][] ret = new int[24][2];
		if ( email == null || email.trim().length() == 0 ) {
			return ret;
		}
		UserCounter counter = (UserCounter) holders.get(email);
		// An unknown address gets a throwaway counter that is not put into holders, so lookups
		// never add entries.
		if ( counter == null ) {
			counter = new UserCounter(this);
		}
		return counter.messageCounts;
	}
	
	public String printMessageCountForAUser(String email){
		if ( email == null || email.trim().length() == 0 ) {
			return "";
		}
		UserCounter counter = (UserCounter) holders.get(email);
		if ( counter == null ) {
			counter = new UserCounter(this);
		}
		return counter.describe();
	}
	
	public void resetHolders(){
		holders = new Hashtable();
	}

}
