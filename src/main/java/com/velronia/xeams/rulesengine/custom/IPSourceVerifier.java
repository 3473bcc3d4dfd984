/*
 * Compares the sender's IP with the addresses that DNS MX lookups return for the message's domain.
 * It subtracts the filter weight on a match and adds it when MX addresses exist but none match. A
 * static initializer loads an optional domain list from ipVerifierDomain.dat in the config path
 * once per class load. parseMessage consults that list to decide which domains to check, and
 * checkMxRecords does the lookup and scoring.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.MXRecord;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class IPSourceVerifier extends CustomFilter {
    
	private static final String domainFilePath = AppConfig.getConfigPath() + "ipVerifierDomain.dat";
	/**
	 * Stays null when the file is absent; parseMessage then checks every domain instead of only
	 * the listed ones.
	 */
	private static HashSet domainSet = null;

	static {
		File domainFile = new File(domainFilePath);
		if(domainFile.exists()==false) {
			LoggingFW.log(Level.DEBUG_INT, IPSourceVerifier.class.getName(), "ipVerifierDomain.dat file is not found. Do NOT enable the Sender IP verifier rule.");			
		}
		else {
			// Filled once, when the class loads, from the file's entries; nothing in this class
			// reloads it.
			domainSet = new HashSet(20);
			TGlob.fillSetWithFileEntries(domainSet, domainFile);
		}
	}
	
	
	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		FormattedEmail me = (FormattedEmail) eemail;
		int ret = 0;
		
		String domain = me.extractDomain();
		if(domain==null || domain.trim().length()==0) {
			return ret;
		}

		if(me.getSendersIP()==null) {
			return ret;
		}
		
		// Verify from the user defined list
		if(domainSet!=null) {
			// With a list loaded, a domain not on it falls through to return 0 with no DNS lookup.
			if(domainSet.contains(domain)) {
				return checkMxRecords(domain, me, scoreReasons);
			}
		}
		
		else {
			return checkMxRecords(domain, me, scoreReasons);
		}
		
		return ret;
	}

	/**
	 * Check if the sender's IP is listed as MX record
	 */
	private int checkMxRecords(String domain, FormattedEmail me,	StringBuffer scoreReasons) {

		List ipList = DNSLookup.getAllIpFromMXRecord("", domain);
	
		// A domain with no MX addresses leaves the score unchanged rather than adding to it.
		if(ipList==null || ipList.size()==0) { // No match found
			return 0;
		}
	
		// Checkif there is a IP that is listed as MX record
		for(int j=0; j<ipList.size(); j++) {
			// The comparison uses exact strings, so a match depends on the MXRecord's text form
			// equalling the sender IP text.
			String mxIP = ((MXRecord)ipList.get(j)).toString();
			if(mxIP.equals(me.getSendersIP())) { // MATCH
				printScoreString(scoreReasons, -this.weight, "Sender's IP <b>" + me.getSendersIP() + "</b> is among the IP listed as MX record in DNS for " + domain);
				return -this.weight;
			}
		}
	
		// There is a MX record but could not find a match with sender's IP - Increase the score
		printScoreString(scoreReasons, this.weight, "Sender's IP <b>" + me.getSendersIP() + "</b> is NOT among the IP listed as MX record in DNS for " + domain);
		return this.weight;
	}

	
	@Override
	public String getFilterName() {
		return "Reverse IP Lookup (2-way)";
	}

	
	@Override
	public String getFilterDescription() {
		return "This filter checks if the sender's IP address has a valid MX record. " +
				"This is a two-way rule - meaning if a IP is validated, the email score is decreased otherwise it is increased. " +
				"<b>IMPORTANT: </b>Before enableing this rule make sure you understand the implications this can have on your incoming emails. " +
				"<a href=\"" + SMFrontResourceHandler.getResourceURL() + "IPSourceVerifier.htm\">Click here </a>" +
				"to learn more.";
	}
}
