package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import com.velronia.commons.util.TGlob;

import java.util.ArrayList;

public class WebBugResources extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage yourMailMessage, StringBuffer sbMessage, SMProfile objSMProfile, MessageDetail objMessageDetail) {

		FormattedEmail analyzedMessage = (FormattedEmail) yourMailMessage;
		String sHTMLBody = analyzedMessage.getMainBody();

		// Collect all the strings that appear to match image strings
		ArrayList<RegexMatch> listResults = new ArrayList<RegexMatch>(20);
		PatternUtil.findMatches(sHTMLBody, " src=(\"|')?http[s]?://[^ ('|\")>]*", listResults);

		// It is a two step process, first find matching string, and then based on nature of string look for some "clue"
		for (int e = 0; e < listResults.size(); e++) {
			try {
				RegexMatch matchedString = listResults.get(e);
				String sMatchedString = matchedString.getMatchedString();

				if (sMatchedString == null || sMatchedString.trim().length() == 0) {
					continue;
				}
				int questionMarkPos = sMatchedString.indexOf('?');
				// Not a web bug, because there is no dynamic url
				if (questionMarkPos < 0) {
					continue;
				}

				if (sMatchedString.length() > 50) {
					// Long URLs are cut to their first 49 characters plus "..." before being
					// shown.
					sMatchedString = sMatchedString.substring(0, 49) + "...";
				}
				String sUserMessage = "Email contains a web bug <b>" + TGlob.fixHtmlString(sMatchedString) + "</b>, allowing the sender to validate recipients address.";
				// The first qualifying URL scores the message. The remaining matches are not
				// examined.
				printScoreString(sbMessage, weight, sUserMessage);
				return weight;
			} catch (Exception e2) {
				// A failure on one match is logged and the loop goes on to the next match.
				LoggingFW.log(Level.WARN_INT, this, e2.getMessage());
			}
		} // End of two step processing
		return 0;
	}

	@Override
	public String getFilterName() {
		return "Web Bug Filter";
	}

	@Override
	public String getFilterDescription() {
		return "This filter looks for images containing identifying data. For example:<br> &lt;img src=\"http://xyz.com/load.jpg?id=23x22ss\" /&gt;";
	}
}
