/*
 * Scores the trimmed body when SpellChecker reports at least three distinct misspelled words.
 * Bodies under 500 characters are checked whole, and longer ones only in their first and last 255
 * characters.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;
import com.velronia.xeams.rulesengine.SpellChecker;

import java.util.HashSet;

public class MisspelledWordsInBody extends CustomFilter {
	@Override
	public int parseMessage(final EmailMessage message, final StringBuffer buffer, SMProfile profile, MessageDetail details) {		
		final String trimmedBody = ((AnalyzedMessage)message).getTrimmedBody();
		if (trimmedBody == null) return 0 ;
		
		// Long bodies: only the first and last 255 characters are checked
		int count = trimmedBody.length() < 500 
		? getMisspelledCount(trimmedBody, true)
			: getMisspelledCount(trimmedBody.substring(0, 255), true) +
			getMisspelledCount(trimmedBody.substring(trimmedBody.length() - 255), false);
		// Example: a head with two distinct misspelled words and a tail with one give 3 and the
		// weight. A word misspelled in both halves counts once per half, since each call keeps its
		// own set.
		if (count < 3)
			return 0 ;

		printScoreString(buffer, weight,"Misspelled words found in body.");
		return weight;
	}

	protected int getMisspelledCount(String str, boolean majorWords) {
		String[] words = str.split("\\s"); 
		int found = 0 ;
		HashSet<String> set = new HashSet<String>(31);
		// A token at a cut edge may be a partial word. With majorWords true the last token is
		// skipped, otherwise the first, and the whole-body call also runs with true.
		int start = majorWords ? 0 : 1 ;
		int end   = majorWords ? words.length-1 : words.length;

		for (int i=start; i<end; i++) {
			String s = words[i].trim();
			if (s.length() == 0) continue;
			if (set.contains(s)) continue ;
			if (SpellChecker.getInstance().isMisspelled(s)) {
				LoggingFW.log(10000, this, s + " is misspelled");
				set.add(s);
				found++;
			}
		}
		return found ;		
	}
	
	@Override
	public String getFilterName() {
		return ("M!sspelled W0rds - Body");
	}
	
	@Override
	public String getFilterDescription() {
		return ("This filter checks for misspelled words like c@sh, ph@rmacy in body");
	}
	

}
