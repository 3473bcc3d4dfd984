/*
 * Returns the weight for any message that AnalyzedMessage.isRfc822Compliant reports as
 * non-compliant, and 0 otherwise.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

public class Rfc822Verifier extends CustomFilter {
    @Override
    public int parseMessage(final EmailMessage message, final StringBuffer buffer,
    SMProfile profile, MessageDetail details) {
    		// The cast requires an AnalyzedMessage, and the compliance decision is made entirely
    		// by that class.
    		final AnalyzedMessage msg = (AnalyzedMessage)message;
    		if (msg.isRfc822Compliant()) return 0 ;
    		
    		printScoreString(buffer, weight, "Message does not comply with RFC 822 specs.");
    		return weight ;
    }

    @Override
    public String getFilterName() {
        return ("RFC 822 Verifier");
    }
    
	@Override
	public String getFilterDescription() {
		return ("In order to trick anti-spam products, Spammers sometimes send messages that do not comply with RFC 822 specifications.");
	}

}
