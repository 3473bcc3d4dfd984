package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.Scrabble;

import java.util.HashSet;

/**
 * This class searches words that can qualify as misspelled words. 
 * Usually a misspelled word is intentionally misspelled like $er!ous. 
 * 
 */
public class MisspelledWordsInBody extends CustomFilter { 
	
	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail email = (FormattedEmail) m;
		
		String body = email.getTrimmedBody();
		if ( body == null ) {
			return 0;
		}

		// Long bodies are only checked at the beginning and at the end
		int score = 0;
		// Bodies of 500 characters or more are only checked in their first and last 255
		// characters; a 600-character body checks 0-254 and 345-599.
		if ( body.length() < 500 ) {
			score = getMisspelledCount( body, true);
		} else {
			score = getMisspelledCount( body.substring( 0, 255), true);
			score += getMisspelledCount( body.substring( body.length() - 255), false);
		}
		
		
		// Head and tail counts add up, so a word misspelled in both counts twice; three are needed
		// to score.
		if ( score >= 3 ) {
			printScoreString( htmlBuffer, weight, "Misspelled words found in body." );
			return weight;
		} else {
			return 0;
		}
	}
	
	/**
	 * With lastOne true the last token is skipped, otherwise the first, so a one-token text checks
	 * nothing. Each distinct word counts once per call.
	 */
	protected int getMisspelledCount( String text, boolean lastOne) {
		
		int errCount = 0;
		HashSet counted = new HashSet( 31);
		
		String[] words = text.split( "\\s" );
		
		int start = 0;
		int end = words.length;
		if ( lastOne ) {
			end--;
		} else { // Start at the second word
			start++;
		}
		for ( int i = start; i < end; i++ ) {
			String word = words[i].trim();
			if ( word.length() == 0 ) {
				continue;
			}
			if ( counted.contains( word ) ) { // already added the count for this dude
				continue;
			}
			if ( Scrabble.getInstance().isMisspell( word ) ) {
				LoggingFW.log( Level.DEBUG_INT, this, word + " is misspelled" ); 
				counted.add( word );
				
				errCount ++;
			}
		}
		
		return errCount;
	}

	@Override
	public String getFilterName() {
		return "M!sspelled W0rds - Body";
	}

	@Override
	public String getFilterDescription() {
		return "This filter checks for misspelled words like c@sh, ph@rmacy in body";
	}
}
