package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

/**
 * Checks if a message complies with RFC 822 specifications and scores a message that does not
 * comply
 */
public class Rfc822Verifier extends CustomFilter  {
	
	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		// The cast requires a FormattedEmail; another EmailMessage type throws ClassCastException.
		FormattedEmail fe = (FormattedEmail) m;
		// FormattedEmail alone decides compliance; any non-compliant message gets the full weight,
		// with no partial score.
		if ( !fe.isMessageRFC822Compliant() ) {
			printScoreString( htmlBuffer, weight, "Message does not comply with RFC 822 specs." );
			return weight;
		} else {
			return 0;
		}
	}
	
	@Override
	public String getFilterName() {
		return "RFC 822 Verifier";
	}
	
	@Override
	public String getFilterDescription() {
		return "In order to trick anti-spam products, Spammers sometimes send messages that do not comply with RFC 822 specifications." ;
	}
}
