/*
 * Adds the filter weight when FormattedEmail.isInvalidIpFound reports an invalid IP in the parsed
 * message, and returns 0 otherwise.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

/**
 * Scores messages whose Received headers contain an invalid IP address.
 *
 */
public class InvalidIPDetector extends CustomFilter {

	
	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		// The cast requires the engine to pass a FormattedEmail; any other EmailMessage type
		// throws ClassCastException here.
		FormattedEmail me = (FormattedEmail) eemail;
		
		// The detection itself happens in FormattedEmail; this filter only turns the flag into a
		// score and a reason.
		if(me.isInvalidIpFound()) {
			printScoreString(scoreReasons, this.weight, "Invalid IP address found in the Received header.");
			return this.weight;
		}
		
		return 0;
	}

	
	@Override
	public String getFilterName() {
		return "Invalid IP Address detector";
	}

	
	@Override
	public String getFilterDescription() {
		return "This filter detects invalid IP addresses in the Header of the message.";
	}

}
