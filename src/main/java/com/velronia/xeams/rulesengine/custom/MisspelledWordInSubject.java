package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.Scrabble;

/**
 * Just like MisspelledWordsInBody, but for the subject
 */
public class MisspelledWordInSubject extends CustomFilter {
	
	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail email = (FormattedEmail) m;
		
		String subject = email.getSubject();
		if ( subject == null ) {
			return 0;
		}
		
		int errCount = 0;
		
		// Splitting on single whitespace characters leaves empty tokens between repeated spaces;
		// they are skipped below.
		String[] words = subject.split( "\\s" );
		for ( int i = 0; i < words.length; i++ ) {
			String word = words[i].trim();
			if ( word.length() == 0 ) {
				continue;
			}
			// Every occurrence is counted and logged, repeats included.
			if ( Scrabble.getInstance().isMisspell( word ) ) {
				LoggingFW.log( Level.DEBUG_INT, this, word + " is a misspelled word" ); 
				errCount ++;
			}
		}

		// One misspelled word is enough here, while the body filter needs three.
		if ( errCount > 0 ) {
			printScoreString( htmlBuffer, weight, "Misspelled words found in subject." );
			return weight;
		} else {
			return 0;
		}
	}

	@Override
	public String getFilterName() {
		return "M!sspelled W0rds - Subject";
	}

	@Override
	public String getFilterDescription() {
		return "This filter checks for misspelled words like c@sh, ph@rmacy in subject";
	}
}
