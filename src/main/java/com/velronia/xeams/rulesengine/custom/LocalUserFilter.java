/*
 * Adds the filter weight when FormattedEmail.relayServerIP returns an empty list, treating that as
 * a message sent from the local SMTP server, and returns 0 otherwise.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.List;

public class LocalUserFilter extends CustomFilter {


	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		
	    FormattedEmail ff = (FormattedEmail) eemail;
	    List ips = ff.relayServerIP();
	    // An empty list triggers the score. Because the weight is added unchanged, setting a
	    // negative score turns this rule into a bonus for local mail, as the description says.
	    if (ips.size() <= 0) {
	      printScoreString(scoreReasons, this.weight, "Message sent from local SMTP server.");
	      return this.weight;
	    }
	    
		return 0;
	}

	
	@Override
	public String getFilterName() {
		return "Local user verifier";
	}

	
	@Override
	public String getFilterDescription() {
		return "This filter identifies if the email was sent by local SMTP server. " +
				"Specify a negative value for the score for this filter to accept any messages sent from local server.";
	}
}
