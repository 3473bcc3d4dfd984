/*
 * Adds the filter's weight when the shared SpellChecker reports at least one word of the subject
 * as misspelled, logging each such word; a null subject scores 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;
import com.velronia.xeams.rulesengine.SpellChecker;

public class MisspelledWordInSubject extends CustomFilter {
	@Override
	public int parseMessage(final EmailMessage message, final StringBuffer buffer, SMProfile profile, MessageDetail details) {		
		final String msgSubject = ((AnalyzedMessage)message).getSubject();
		
		if (msgSubject == null) return 0 ;
		
		// Splitting on single whitespace characters leaves empty tokens where spaces repeat, and
		// the length check skips those. Every token is checked even after a hit, so each
		// misspelled word gets its own log line.
		String[] words = msgSubject.split("\\s"); 
		int found = 0 ;
		for (int i=0; i<words.length; i++) {
			String str = words[i].trim();
			if (str.length() == 0) continue;
			
			if (!SpellChecker.getInstance().isMisspelled(str)) continue ;
			
			LoggingFW.log(10000, this, str + " is a misspelled word");
			found++ ;
		}

		if (found > 0) {
			printScoreString(buffer, weight, "Misspelled words found in subject.");
			return weight;
		}
		return 0 ;
	}

	@Override
	public String getFilterName() {
	    return("M!sspelled W0rds - Subject");
	}
	
	@Override
	public String getFilterDescription() {
		return ("This filter checks for misspelled words like c@sh, ph@rmacy in subject");
	}
}
