/*
 * Scores a message whose sender IP has no usable reverse DNS name. parseMessage first returns 0
 * for a missing IP, an IP in IpChecker's ranges or in the profile's whitelist, a staging-server IP
 * while staging is enabled and not suspended, and an intranet address. Only after all of these
 * does it look up the name, up to twice.
 */
package com.velronia.xeams.rulesengine.custom;

import staging.StagingSettings;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.WhiteListProfile;

import app.common.CommonUtils;

import ipcheck.IpChecker;

public class ReverseIPLookup extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return ("Checks if a reverse IP lookup succeeds for the sender IP address.");
	}
	
	@Override
	public String getFilterName() {
		return ("Reverse IP Lookup");
	}

	@Override
	public int parseMessage(EmailMessage message, StringBuffer buffer, SMProfile profile, MessageDetail details) {

    	final String rdns1;
    	final String rdns2;

    	final String IP = message.getSendersIP();
    	if (IP == null || IP.length() == 0) return 0;

    	// Whitelisted?
   		try {
			// Skip if already on whitelist
			if (IpChecker.getInstance().isInRange(IP)) {
				return 0 ;
			}
		} catch (InvalidInputException e) {
			// An IP that IpChecker rejects as invalid input is left unscored.
			return 0 ;
		}

    	// The profile must be a WhiteListProfile; any other type fails this cast.
    	final WhiteListProfile wlProfile = (WhiteListProfile)profile;
		if (wlProfile.getWhiteList().contains(IP)) {
			return 0 ; // This email came from a trusted IP
		}

		// Staging rules?
		if (AppConfig.getInstance().isStagingServerEnabled() && !StagingSettings.getInstance().isSuspended()) {
			if (StagingSettings.getInstance().getIpList().contains(IP)) {
				return 0 ;
			}
		}
		
		// Intranet addresses are skipped
		if (CommonUtils.isIntranetIP(IP)) {
			return 0 ;
		}
		
		// If this IP succeeded in RDNS, then there is no score (give it benfit of doubt)
		rdns1 = DnsLookup.reverseLookup(IP);
		// A lookup succeeds only if it returns a non-empty name that differs from the IP once both
		// are trimmed. The second lookup gives a failed first one another chance before the
		// message is scored.
		if (rdns1 != null && rdns1.length() != 0 && !rdns1.trim().equals(IP.trim())) {
			return 0 ;
		}
		
		// Second level verification
    	rdns2 = DnsLookup.reverseLookup(IP);
		if (rdns2 != null && rdns2.length() != 0 && !rdns2.trim().equals(IP.trim())) {
			return 0 ;
		}

		printScoreString(buffer, weight, "Reverse IP lookup on <b>" + IP + "</b> failed.");
		return weight;
	}
}
