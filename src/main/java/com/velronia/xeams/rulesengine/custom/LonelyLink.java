package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

public class LonelyLink extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return "Searches for messages containing just a link to an external website";
	}

	@Override
	public String getFilterName() {
		return "Lonely link";
	}

	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail email = (FormattedEmail) m;
		
		// If the email body is in HTML, then most likely it does not qualify as lonely link
		if (email.isBodyInHtml()) {
			return 0;
		}
		
		// Only short plain-text bodies qualify: a missing body or one over 1000 characters scores
		// 0.
		if ( email.getMainBody() == null || email.getMainBody().length() > 1000) {
			return 0;
		}
		
		String body = email.getMainBody().trim();
		if (body.matches("(?i)https?://[\\S]*")) {
			printScoreString(htmlBuffer, weight, "A lonely link found.");
			return weight;
		} 
			
		
		return 0;
	}
}
