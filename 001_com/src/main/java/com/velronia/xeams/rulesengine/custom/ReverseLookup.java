/*
 * Returns the weight when the sender's IP matches one of the MX record entries for the sender's
 * domain. Both are compared after passing through CommonUtils.extractClassCAddress, not as full
 * addresses. The filter description says this rule's weight should be negative.
 */
package com.velronia.xeams.rulesengine.custom;

import app.profile.ProductInfo;

import com.velronia.commons.util.net.DnsLookup;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import app.common.CommonUtils;

import java.util.List;

public class ReverseLookup extends CustomFilter {

	public ReverseLookup() {
	}
	
	@Override
	public int parseMessage(final EmailMessage message, final StringBuffer buffer, SMProfile profile, MessageDetail details) {
		final AnalyzedMessage msg = (AnalyzedMessage)message;

		final String sendersIP = msg.getSendersIP() ;
		final String from = msg.extractDomain(); 
		
		if (sendersIP == null || sendersIP.length() == 0) return 0;
		if (from == null || from.length() == 0) return 0;

		final List ipList = DnsLookup.getMxRecords("", from);
		// A missing sender IP, domain or MX list scores 0. Entries whose derived form is null or
		// empty are skipped, and the first match ends the loop.
		if (ipList == null || ipList.size() == 0) return 0 ;
		
		for (int i=0; i<ipList.size(); i++) {
			final String tmpIP = CommonUtils.extractClassCAddress(ipList.get(i).toString());
			if (tmpIP == null || tmpIP.length() == 0) continue ;
			if (tmpIP.equals(CommonUtils.extractClassCAddress(msg.getSendersIP()))) {
				printScoreString(buffer, weight, "Sender's IP is among the IP listed as MX record for this domain.");
				return weight;
			}
		}
		
		return 0;
	}

	@Override
	public String getFilterName() {
		return ("Reverse IP Lookup (1-way)");
	}
	   
	@Override
	public String getFilterDescription() {
		return ("This filter checks if the server sending an email also accepts messages for the sender's domain. Do not put a positive score for this rule - it should always be negative so that " + ProductInfo.getProductName() + " gives credit to such emails");
	}
}
