package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.XmlConfigReader;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * This object contains information about supported version.
 *  
 */

public class Supporter extends XmlConfigReader {

	private static Supporter instance = null;
	
	private long expiresOn = 0L;
	private boolean supportPurchased = false;
	private boolean trial;
	
	/**
	 * Get an instance of Supporter object. Try <code>checkForSupport</code> method to check 
	 * validity and details of a support account
	 * @return Instance of this Supporter object
	 */
	public static Supporter getInstance() {
		if ( instance == null )
			instance = new Supporter();
		return instance;
		
	}
	
	/**
	 * Private constructor is used for Singleton
	 */
	private Supporter() {
		// Building the first instance makes a blocking HTTP call to the support server.
		checkForSupport();
	}

	/**
	 * Explicit call to check for validity of support account. 
	 */
	public void checkForSupport() {
		String st = XeamsHttpAgent.fetchUrlThroughProxy(SMFrontResourceHandler.getResourceURL() + "app?operation=xeams.controller&st=checksupport&sn=" + AppConfig.getInstance().getSerialNumber() );
		// If the response is not valid XML, every field keeps its previous value.
		if ( readConfig(TGlob.strToInputStream(st) ) ) {
			supportPurchased = getEmbeddedNodeValue("supportPurchased", "false" ).equals("true");
			// isTrial is read only when support is purchased; otherwise trial keeps its previous
			// value.
			if ( supportPurchased )
				trial = getEmbeddedNodeValue("isTrial", "false" ).equals("true");
			try {
				// If parsing fails, expiresOn keeps its previous value and the error is only
				// logged.
				expiresOn = Long.parseLong( getEmbeddedNodeValue("expiresOn", "0") );
			} catch (NumberFormatException nfe) {
				LoggingFW.log(30000, this, nfe.getMessage() );
			}
		} else {
			// Nothing much to do at this point
			LoggingFW.log(40000, this, "Invalid XML string returned from server. " + st);
		}

	}
	
	/**
	 * Runs the check for support on a separate thread
	 */
	public static void delayedCheck() {
		SupporterStarter supporterStarter = new SupporterStarter();
		// The check runs on a new thread so the caller does not wait on the network.
		new Thread( supporterStarter ).start();
	}	

	/**
	 * Get expiration date as a long value
	 * @return The expiration date of support. 0 Is returned if access to the server is not available 
	 */
	public long getExpiresOn() {
		return expiresOn;
	}
	
	/**
	 * Get a string representation of expires on date.
	 * @return The expiration date, or "N/A" if it is not set
	 */
	public String getExpiresOnString() {
		if ( expiresOn == 0L )
			return "N/A";
		return TGlob.formatDateOnly( expiresOn );
	}

	/**
	 * Check if support has been purchased
	 * @return true if support has been purchased
	 */
	public boolean isSupportPurchased() {
		return supportPurchased;
	}

	/**
	 * Check if support has been purchased and it is valid.
	 * @return true if support has been purchased and it is valid
	 */
	public boolean isSupportPurchasedAndIsValid() {
		if ( ! supportPurchased )
			return false;
		
		// expiresOn is compared with epoch milliseconds, so the default 0 always counts as
		// expired.
		if ( expiresOn > System.currentTimeMillis() )
			return true;
		return false;
	}

	/**
	 * Check if the support purchased is a trial
	 * @return true if this account is a trial support account; false otherwise
	 */
	public boolean isTrial() {
		return trial;
	}

	/**
	 * Set expiration date. 
	 * @param l Support's expiration date
	 */
	public void setExpiresOn(long l) {
		expiresOn = l;
	}
	/**
	 * Set a boolean indicating is support has been purchased
	 * @param b true if support has been purchased
	 */
	public void setSupportPurchased(boolean b) {
		supportPurchased = b;
	}
}
