/*
 * Scores an HTML message that holds more than three anchors with nothing but whitespace between
 * the opening and closing tags.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.List;

public class EmptyUrl extends CustomFilter {
	
	public EmptyUrl() {}
	
	public int parseMessage( EmailMessage email, StringBuffer failureBuffer, SMProfile userData, MessageDetail detail ) {
		
		FormattedEmail	m = (FormattedEmail)email;
		// Only HTML bodies are checked, and the email must be a FormattedEmail or the cast throws.
		if( !m.isBodyInHtml()) {
			return 0;
		}
		
		List <String> links = m.getAllAnchorTagsComplete();
		int urlCount = 0;

		for( int i=0; i<links.size(); i++ ) {
			String url = links.get( i );
			
			if( url == null ) {
				continue;
			}
			
			// The tag must start with '<a href=', hold no further '<' or '>' and be followed only
			// by whitespace before '</a>'; so '<a href="x"> </a>' counts while '<a class=y
			// href="x"></a>' does not.
			String pattern = "<a href=[[^<>]&&\\s\\S]*>[\\s]*</a>";
			if( com.velronia.commons.fileupload.PatternUtil.matches( url, pattern, false )) {
				urlCount++;
			}
		}
		
		// Check how many empty URLs are found 
		if( urlCount > 3 ) {
			printScoreString( failureBuffer, weight, "Too many empty URLs found in the message." );
			return weight;
		}
		
		return 0;		 
	}
	
	@Override
	public String getFilterName() {
		return "Empty URL detector";
	}

	@Override
	public String getFilterDescription() {
		return "This rule assigns a score if too many empty URLs are found in a message. " +
				"Empty URLs are usually added to trick a bayesian filter. An example of empty URL is " +
				"&lt;a href=\"http://www.cnn.com\"&gt;&lt;/a&gt;";
	}
	
}
