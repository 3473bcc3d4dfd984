package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.MailPart;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.HashSet;

public class MultipartComparator extends CustomFilter {

	/**
	 * Tokens must be longer than MIN_WORD_LENGTH, so at least 4 characters.
	 */
	public final static int MIN_WORD_LENGTH = 3;
	public final static int MAX_WORDS_TO_CHECK = 100;
	public final static int MATCH_PERCENTAGE = 85;

	private HashSet ignoredTokens = new HashSet( 51 );
	
	public MultipartComparator() {
		ignoredTokens.add ( "content-transfer-encoding:" );
		ignoredTokens.add( "quoted-printable");
	}
	
	@Override
	public String getFilterName() {
		return "Multipart comparator";
	}

	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail fe = (FormattedEmail) m;
		if ( fe.getMultipartSections().size() == 0 ) {
			return 0;
		}
		
		String plainText = null;
		String html = null;
		// A later part of the same type replaces an earlier one until both types are found.
		for ( int i = 0; i < fe.getMultipartSections().size(); i++ ) {
			MailPart part = (MailPart) fe.getMultipartSections().get( i );
			
			if (  part.getContentType() != null && part.getContentType().toLowerCase().startsWith( "text/plain") ) {
				plainText = part.getContent();
			}
			
			if ( part.getContentType() != null && part.getContentType().toLowerCase().startsWith( "text/html") ) {
				html = part.getContent();
			}			
			
			if ( plainText != null && html != null ) {
				break;
			}
		}
		
		
		boolean identical = true;
		// If either part is missing, identical stays true and the message scores 0.
		if ( plainText != null && html != null ) {
			int checked = 0;
			int contained = 0;
			
			String[] toks = plainText.split( "[^\\w:-]" );
			for ( int i = 0; i < toks.length; i++ ) {
				if ( toks[i].length() > MIN_WORD_LENGTH && ignoredTokens.contains( toks[i].toLowerCase() ) == false
						&& toks[i].indexOf( "<<" ) == -1 && toks[i].indexOf( ">>" ) == -1 ) {
					
					checked++;
					// Case-sensitive substring search in the raw HTML, markup included.
					if ( html.indexOf( toks[i] ) >= 0 ) {
						contained++;
					}
				}
				
				// Stops after MAX_WORDS_TO_CHECK counted tokens; skipped tokens do not count
				// toward the limit.
				if ( checked >= MAX_WORDS_TO_CHECK ) {
					break;
				}
			}
			
			if ( checked == 0 ) {
				identical = true;
			} else {
				// Integer division: 6 of 7 gives 85, which is not above MATCH_PERCENTAGE, so the
				// parts count as different and score.
				identical = ( contained * 100 / checked ) > MATCH_PERCENTAGE ? true : false;
			}
		}
		
		if ( !identical ) {
			printScoreString( htmlBuffer, weight, "Two parts in a multipart email are significantly different from each other." );
			return weight;
		} else {
			return 0;
		}
	}
	
	@Override
	public String getFilterDescription() {
		return "This filter checks if two parts in a multi-part message have similar contents. " +
				"Emails having completely different contents are penalized";
	}
}
