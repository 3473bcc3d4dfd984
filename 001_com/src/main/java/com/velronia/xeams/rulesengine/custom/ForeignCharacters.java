/*
 * Scores a message when too large a share of its trimmed body or its subject is characters with
 * codes above 126, outside the ASCII range.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

/**
 * This rule performs the following:
 * 		- Checks how many special characters there are in the body and the subject.
 * 
 */
public class ForeignCharacters extends CustomFilter {

	public ForeignCharacters( ) {
		
	}

	private static int countForeignCharacters( String input ) {
		if( input == null || input.length()== 0 )  {
			return 0;
		}

		int count = 0;
		
		char [] c = input.toCharArray();
		for( int i=0;i<  c.length; i++ ) {
			// Counts UTF-16 units, so a character outside the Basic Multilingual Plane adds two.
			if( c[i] > 126 ) {
				count++;
			}
		}
		
		return count;
	}
		
	public int parseMessage( EmailMessage email, StringBuffer failureBuffer, SMProfile userData, MessageDetail messageDetail ) {
		

		AnalyzedMessage m = (AnalyzedMessage)email;
		
		// A null email passes the cast and returns 0 here, as does a missing trimmed body.
		if( m == null || m.getTrimmedBody() == null ) {
			return 0;
		}

		int bodyLength = m.getTrimmedBody().length();
		int subjectLength = m.getSubject() == null ? 0 : m.getSubject().length();
		
		int totalSpecialChars = countForeignCharacters( m.getTrimmedBody() ) ;
		int totalSpecialCharsInSubject = countForeignCharacters( m.getSubject() ) ;
		// Limits use integer division: a 70-character body allows 10 such characters, and a
		// subject under 10 characters allows none, so one there scores. A null subject counts as
		// length 0 with 0 foreign characters and passes.
		if( totalSpecialChars <= bodyLength /7 && totalSpecialCharsInSubject <= subjectLength/10 ) {
			return 0;
		}
		
		printScoreString(failureBuffer, weight, "Too many foreign characters found in the message.");
		return weight;
	}
	

	@Override
	public String getFilterName() {
		return "Identify foreign characters";
	}

	@Override
	public String getFilterDescription() {
		return "This rule checks if there are too many foreign characters in the email";
	}
}
