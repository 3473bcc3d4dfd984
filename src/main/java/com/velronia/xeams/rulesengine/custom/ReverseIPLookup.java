package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.util.AppConfig;

/**
 * Reverse IP Lookup 
 * 
 */
public class ReverseIPLookup extends CustomFilter {

	/**
	 * Returns the description of this Filter
	 */
	@Override
	public String getFilterDescription() {
		return "Checks if a reverse IP lookup succeeds for the sender IP address.";
	}

	@Override
	public String getFilterName() {
		return "Reverse IP Lookup";
	}


	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		String sendersIP = m.getSendersIP();
		if ( sendersIP == null || sendersIP.length() == 0) {
			return 0;
		}
		
		RulesProfile rp = (RulesProfile) profile;
		if ( rp.getTrustedIPList().contains( sendersIP ) ) {
			return 0; // Trusted
		}

		// Relay hosts only skip the lookup when the staging server is enabled and not an open
		// relay.
		if ( AppConfig.getInstance().isStagingServerEnabled() && !StagingServerConfig.getInstance().isOpenRelay() ) {
			if ( StagingServerConfig.getInstance().getRelayHost().contains( sendersIP ) ) {
				return 0; // from staging server appliance
			}
		}
		
		// Intranet addresses are not looked up
		if ( TGlob.isIntranetIP( sendersIP ) ) {
			return 0;
		}
		
		// A lookup succeeds only with a non-empty name that differs from the IP; getting the IP
		// itself back counts as a failure.
		String reversedS = DNSLookup.getHostNameThruDNS( sendersIP );
		if ( reversedS != null && reversedS.length() != 0 && !reversedS.trim().equals( sendersIP.trim())) {
			return 0;
		} 

		
		// The same lookup is tried once more, so the weight needs two failed answers in a row.
		String reversedAgain = DNSLookup.getHostNameThruDNS( sendersIP );
		if ( reversedAgain != null && reversedAgain.length() != 0 && !reversedAgain.trim().equals( sendersIP.trim())) {
			return 0;
		} 
		
		printScoreString( htmlBuffer, weight, "Reverse IP lookup on <b>" + sendersIP +  "</b> failed." );
		return weight;
	}
}
