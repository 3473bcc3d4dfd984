/*
 * Scores a message whose main body holds more than five numeric-entity fragments such as '#97;' or
 * percent escapes such as '%2e', the kind of encoding used to disguise URLs in HTML.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EncodedUrlFilter extends CustomFilter {

	public EncodedUrlFilter() {}

	public int parseMessage( EmailMessage email, StringBuffer failureBuffer, SMProfile userData, MessageDetail messageDetail ) {
		int numberOfMatches = 0;
		
		FormattedEmail m = (FormattedEmail)email;
		String body = m.getMainBody();
		// Null bodies and bodies shorter than 10 characters are not scanned.
		if( body == null || body.length() < 10 ) {
			return 0;
		}
		// The whole body goes to the log at debug level.
		LoggingFW.log( Level.DEBUG_INT, this, body );
		
		List <RegexMatch> matches = new ArrayList <RegexMatch>( 50 );
		// Matches '#' plus one to three digits and ';', or '%' plus two hex digits; '&#97;' counts
		// through its '#97;' part and '%2e%2f' counts twice. The list starts sized for 50 but
		// grows as needed.
		String pattern = "(#[0-9]{1,3};|%[0-9A-Fa-f]{2})";
		com.velronia.commons.fileupload.PatternUtil.findMatches( body, pattern, matches );
		
		if( LoggingFW.isDebugEnabled( this ) ) {
			for( int i=0; i<matches.size(); i++ ) {
				RegexMatch match = matches.get( i );
				LoggingFW.log( Level.DEBUG_INT, this, match.toString());
			}
		}
		numberOfMatches = matches.size();

		// Adjust score based on the number of matches found. 
		if( numberOfMatches > 5 ) {
			// Six or more matches anywhere in the body score; they need not sit inside tags.
			printScoreString( failureBuffer, weight, "Body contains unnecessary character encoding." );
			return weight;
		}
		
		return 0;
	}
	
	@Override
	public String getFilterName() {
		return "Encoded URL Filter";
	}

	@Override
	public String getFilterDescription() {
		return "Many spammers use encoded URLs to avoid being blocked. For example you can write <b>http://abc.com</b> like <b>http://&amp;#97;&amp;#98;&amp;#99;.com</b> and the browser will convert this to a valid URL. Typically, this type of encoding is never used by an actual person. Therefore, assign a score if such encoding is found within HTML tags";
	}

    /**
     * Percent-decodes a fixed sample URL as UTF-8 with URLDecoder and prints it; numeric entities
     * in it stay as they are, and the encoding exception, which cannot occur for UTF-8, is
     * ignored.
     */
    public static void main( String [] args ) {
    	try {
    		String url = "http://0nM&#80;YRe.&#115;fCYS.&#115;wee&#103;&#117;r.com/6AMZ/Z9J&#115;ej/eW7qC/B4kM&#117;hZ?&#112;o&#115;=01%2e01%2e02&dest=htt&#112;%3a%2f%2f&#103;o%2e__7772__%2eez&#103;ree&#110;%2ecom%2f&#103;o%2ef&#120;%3fB085_ALT&v=9%2eG0W89Vp7%7bzp%2f%26S%5e8%26Q%2eGW%40%25TAS%3bA%269%5e%268%40HAW%3b%26S%40QH%40%2fxG0S%3b0%3bp%2e08%5eIH%25Wt_o%40%25TAS%3bA%269oVhhM_hVho%7c%21v%2c%7d%23o_zMnzo%40%25TAS%3bA%269ohhM%2e9378%2e62";
			url = java.net.URLDecoder.decode( url, "UTF-8" );
			System.out.println( "Acutual URL is " + url );
		} catch (UnsupportedEncodingException e) {
		}
    }

}
