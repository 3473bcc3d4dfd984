package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;

/**
 * This class disects the tag an A tag will have in a man er, the way IE handles the corrupt, junk HTML
 * For example,
 * <a href=  "item something" >CLICK</a>
 * <a 
 * href = 
 * "item something" >CLICK</a>
 * <a href=
 * "item something" | >CLICK</a>
 * are all valid way to have the HREF tag
 */
public class AnchorTag {

	private String urlValue;
	private String displayText;
	
	/**
	 * Test driver
	 */
	public static void main( String[] arg) {
		try {
			System.out.println( AnchorTag.parse( "<a href='singleQuote.htm'>Click here</a>").toString());
			System.out.println( AnchorTag.parse( "<a href=\"doubleQuote.htm\">Click here</a>").toString());
			System.out.println( AnchorTag.parse( "<a href3d = 'withTarget.htm' target=\"_blank\">Click here</a>").toString());
			System.out.println( AnchorTag.parse( "<a href3d = withoutQuotes.htm >Click here</a>").toString());
			System.out.println( AnchorTag.parse( "<a href=\"withNewL=\r\nine.htm\" >Click here</a>").toString());
			System.out.println( AnchorTag.parse( "<a href=\"withImage.htm\"><img src='hello.gif'></a>").toString());
			System.out.println( AnchorTag.parse( "<a href=\"http://shop.example/\" target=\"_blank\">http://my.<span\r\nclass=\"il\">opera</span>.com</a>"));
			System.out.println( AnchorTag.parse( "<a href=3D\"http://water.example/=\r\n3.htm\"><img src=3D\"http://ak.buy.com/buy_assets/v7/email/template/2009/emai=\r\nlheader_goGreen.gif\" border=3D\"0\"></a>"));
		} catch ( VelroniaException se) {
			se.printStackTrace();
		}
	}
	
	/**
	 * This is a state machine with following states
	 * 0: Looking for the equal sign after HREF
	 * 1: Looking for a quote or non-space text (start of the URL value)
	 * 2: Collecting the URL value until the closing quote
	 * 4: Looking for the end of the opening tag
	 * 5: Collecting the display text until the closing A tag
	 * 6: Closing A tag found, the rest is ignored
	 * @param taggy The text from which the A tag should be parsed
	 * @return An AnchorTag holding the URL value and the display text
	 * @throws VelroniaException
	 */
	public static AnchorTag parse( String taggy) throws VelroniaException {
		// Removes quoted-printable soft line breaks before anything else, so a URL split across
		// lines is joined back together.
		taggy = taggy.replaceAll( "=\r\n", ""); // See what happens in the following test case
		// <a href=3D"http://water.example/=
		// 3.htm"><img src=3D"http://ak.buy.com/buy_assets/v7/email/template/2009/emai=
		// lheader_goGreen.gif" border=3D"0"></a>
		taggy = taggy.replaceAll( "\r\n", " "); // Treat remaining line breaks as spaces
		AnchorTag anchorTag = new AnchorTag();
		// Step 1) Look for the word href
		int hrefTagIndex = taggy.toLowerCase().indexOf( "href");
		if ( hrefTagIndex == -1)
			throw new VelroniaException( "HREF not found", 1);
		// Skips only "hre"; the remaining 'f' hits the default branch in state 0 and is ignored.
		taggy = taggy.substring( hrefTagIndex + 3);
		// invoke the sate machine
		StringBuffer urlValue = new StringBuffer();
		StringBuffer displayText = new StringBuffer();
		char[] taggyChars = taggy.toCharArray();
		int state = 0;
		for( int ctr = 0; ctr < taggyChars.length; ctr++){
			switch( taggyChars[ ctr]) {
			case '=':
				if ( state == 0)
					state = 1;
				else if ( state == 5)
					displayText.append( taggyChars[ ctr]);
				break;
			// Either quote character ends the value, whichever one opened it.
			case '"' :
			case '\'' :
				if ( state == 2)
					state = 4;
				else if ( state == 1)
					state = 2;
				else if ( state == 5)
					displayText.append( taggyChars[ ctr]);
				break;
			case '>':
				// Accepting '>' in state 2 handles unquoted values. For "href3d =
				// withoutQuotes.htm >" the value collected is "withoutQuotes.htm " and is trimmed
				// below.
				if ( state == 4 || state == 2)
					state = 5;
				else if ( state ==5)
					displayText.append( taggyChars[ ctr]);
				break;
			case '<':
				if ( state ==  5)
					if ( taggyChars.length > ctr + 3 && taggyChars[ ctr + 1] == '/' && Character.toLowerCase( taggyChars[ ctr + 2]) == 'a' && taggyChars[ ctr + 3] == '>')
						state = 6;
					else
						displayText.append( taggyChars[ ctr]);
				break;
			default:
				// This runs before the state 1 check below, so the first character of an unquoted
				// value is appended exactly once.
				if ( state == 2)
					urlValue.append( taggyChars[ ctr]);
				else if ( state == 5)
					displayText.append( taggyChars[ ctr]);
				// Spaces after '=' are skipped; the first non-space character starts an unquoted
				// value.
				if ( state == 1 && taggyChars[ ctr] != ' ') {
					state = 2;
					urlValue.append( taggyChars[ ctr]);
				}
				break;
			}			
		}
		// STEP 5: Set the values
		anchorTag.setUrlValue( urlValue.toString().trim());
		anchorTag.setDisplayText( displayText.toString().trim());
		return anchorTag;
	}

	/**
	 * Compares two Anchor Tags, ignoring case
	 */
	public boolean equals( Object otherObj) {
		if ( otherObj instanceof AnchorTag) {
			// parse always sets both fields, so they are non-null for parsed tags.
			if ( urlValue.equalsIgnoreCase( ((AnchorTag) otherObj).urlValue) && displayText.equalsIgnoreCase( ((AnchorTag) otherObj).displayText)) {
				return true;
			} else 
				return false;
		} else {
			return false;
		}
	}

	/**
	 * @return the urlValue
	 */
	public String getUrlValue() {
		return urlValue;
	}

	/**
	 * @return the displayText
	 */
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * @param urlValue the urlValue to set
	 */
	public void setUrlValue( String urlValue) {
		this.urlValue = urlValue;
	}

	/**
	 * @param displayText the displayText to set
	 */
	public void setDisplayText( String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Returns the tag rebuilt as a normalized A tag
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Always rebuilt with double quotes and an uppercase tag, whatever the input used.
		sb.append( "<A HREF=\"").append( urlValue).append( "\">").append( displayText).append( "</A>");
		return sb.toString();
	}

}
