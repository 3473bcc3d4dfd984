/*
 * Filter that scores a message when one of its anchor tags passes through a redirect URL matched
 * by isYahooRedirect. A main body carrying either of two footer phrases is skipped before any
 * anchor is examined. The first matching anchor is HTML-escaped into buf, and weight is returned;
 * otherwise the result is 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.List;

public class YahooRedirector extends CustomFilter {

	public int parseMessage(final EmailMessage message, final StringBuffer buf, final SMProfile pro, final MessageDetail md) {
		FormattedEmail fm = (FormattedEmail) message;
		String mainBody = fm.getMainBody();
		if (mainBody == null)
			return 0;
		int i;
		
		// If the email comes from Yahoo, ignore it
		i = mainBody.indexOf("Do You Yahoo!");
		// indexOf must exceed 0, so a footer phrase at the very start of the body does not count.
		if (i > 0)
			return 0;
		i = mainBody.indexOf("Your use of Yahoo! Groups");
		if (i > 0)
			return 0;

		List list = fm.getAllAnchorTagsAsArray();
		for (i = 0; i < list.size(); i++) {
			String anchor = (String) list.get(i);
			if (anchor == null)
				continue;
			if (isYahooRedirect(anchor)) {
				printScoreString(buf, weight, "Email contains <b>" + TGlob.fixHtmlString(anchor) + "</b>, which exploits Yahoo's redirection service.");
				return weight;
			}
		}
		
		return 0;
	}

	public String getFilterName() {
		return "Yahoo Redirector";
	}

	public String getFilterDescription() {
		return "Yahoo uses redirection on their site to move users from one URL to another. Spammers offen exploit this facility to redirect users to their site instead.";
	}

	
	/**
	 * A URL in which a Yahoo address is followed by another <tt>http:</tt> address
	 * is a Yahoo redirection
	 */
	public boolean isYahooRedirect(String s) {
		if (s == null)
			return false;
		s = s.toLowerCase();
		// The lowercased text is searched for an http: URL containing .yahoo. followed by a second
		// http:. The part after .yahoo. stops at whitespace or '>'.
		s = PatternUtil.findFirstMatch(s, "http:[\\S]*\\.yahoo\\.[\\S&&[^>]]*http:[\\S&&[^>]]*");
		if (s == null || s.length() == 0)
			return false;
		int pos = s.indexOf("yahoo");
		// The second search starts just past the first hit. If yahoo appears twice in the matched
		// URL the result is false; exactly one occurrence returns true.
		pos = s.indexOf("yahoo", pos + 5);
		
		// A second occurrence of the word is not treated as a redirection
		if (pos >= 0)
			return false;
		return true;
	}

}
