package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import app.common.CommonUtils;

import java.util.List;

/**
 * In rare instances Yahoo is used to redirect web users to some other site. A URL that passes through a Yahoo host to another
 * http URL, with the word "yahoo" appearing only once, is flagged.
 */
public class YahooRedirector extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage yourMailMessage, StringBuffer sbMessage, SMProfile objSMProfile, MessageDetail objMessageDetail) {

		// Get a handle to the object that implements the EmailMessage interface
		AnalyzedMessage analyzedMessage = (AnalyzedMessage) yourMailMessage;
		String mainBody = analyzedMessage.getMainBody();
		if (mainBody == null) {
			return 0;
		}
		// This is to ignore regular Yahoo Groups messages
		if (mainBody.indexOf("Do You Yahoo!") > 0 || mainBody.indexOf("Your use of Yahoo! Groups") > 0) {
			return 0;
		}
		// To investigate if any Yahoo Link in the body contains another link
		List<String> urlList = analyzedMessage.getUrls();
		// The first URL that qualifies scores the message.
		for (int i = 0; i < urlList.size(); i++) {
			String s = (String) urlList.get(i);
			if (s == null) {
				continue;
			}
			if (isYahooRedirect(s)) {
				String sMessage = CommonUtils.fixHtmlString(s) + "</b>, which exploits Yahoo's redirection service.";
				String userMessage = "Email contains <b>" + sMessage;
				printScoreString(sbMessage, weight, userMessage);
				return weight;
			}
		}
		return 0;
	}

	@Override
	public String getFilterName() {
		return "Yahoo Redirector";
	}

	@Override
	public String getFilterDescription() {
		return "Yahoo uses redirection on their site to move users from one URL to another. Spammers offen exploit this facility to redirect users to their site instead.";
	}

	public boolean isYahooRedirect(String sURL) {

		if (sURL == null) {
			return false;
		}

		// Lower-cased first, so the pattern's literal "http:" and "yahoo" also catch upper-case
		// forms. https links never match.
		sURL = sURL.toLowerCase();
		// The match runs from "http:", through a ".yahoo." host, to a later "http:", and stops at
		// whitespace or '>'.
		String sMatchedStr = HostNameResolver.firstMatch(sURL, "http:[\\S]*\\.yahoo\\.[\\S&&[^>]]*http:[\\S&&[^>]]*");
		if (sMatchedStr != null && sMatchedStr.length() != 0) {
			// Find the position of a second "yahoo" in the matched link
			int iYahoo = sMatchedStr.indexOf("yahoo");
			iYahoo = sMatchedStr.indexOf("yahoo", iYahoo + 5);
			if (iYahoo < 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
