package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.AnchorTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks for misleading links in an email. Such links usually have one thing in the description
 * but point to a different place on the web.  
 * 
 * @see UrlGroup
 */
public class MisleadingLinks extends CustomFilter {

	/**
	 * Returns the description of this Filter
	 */
	@Override
	public String getFilterDescription() {
		return "Searches for multiple links referring to the same URL but with different description";
	}
	
	/**
	 * Returns the name of this Filter
	 */
	@Override
	public String getFilterName() {
		return "Misleading links";
	}

	/**
	 * Looks within the HTML email body for more than three links referring to the same URL 
	 * with different descriptions. In an 'accidently' case, typically the 
	 * URL description and the link itself are the same. 
	 * 
	 * @param m		The instance of EmailMessage to parse.
	 * @return		Returns weight of this filter or 0 if it does not pass this filter.
	 */
	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		if ( !m.isBodyInHtml() ) {
			return 0;
		}
		FormattedEmail fm = (FormattedEmail) m;
		List anchors = fm.getAllAnchorTagsComplete();

		// Only anchors that AnchorTag.parse accepts and whose URL starts with "http" in any case
		// are kept; parse failures are dropped.
		anchors = parseHttpAnchors ( anchors );
		StringBuffer domainName = new StringBuffer();
		int occurences = countMisleadingLinks ( anchors, domainName );
		
		// First out, try to take care of the bulk mail... cases where a LOARGE number 
		// of legimate links are detected
		if ( ( anchors.size() - occurences ) > 10 ) {
			return 0;
		}

		// 4 or more such links = spam mail
		if ( occurences > 3 ) {
			printScoreString( htmlBuffer, weight, "Misleading links found referring to <b>" + escapeHtml( domainName.toString() ) + "</b>" );
			return weight;
		} else {
			return 0;
		}
	}
	
	/**
	 * Counts the number of links referring to the same URL but with different 
	 * descriptions and appends the URL to string buffer.  
	 * 
	 * @param anchorTags - The list of AnchorTags we are interested in
	 * @param domainName The output domain name of the offending anchor.
	 * @return Number of links
	 */
	private int countMisleadingLinks ( List anchorTags, StringBuffer domainName ) {
		
		// Create a HashSet where we would put descriptions so that 
		// one offending description does not result in more than one count
		Set descriptions = new HashSet();
		
		// URLs are grouped case-insensitively. Each text is kept with its group's URL, so a later
		// link counts as a duplicate only when an earlier link to the same URL had the same text.
		ArrayList grouping = new ArrayList();
		for ( int i = 0; i < anchorTags.size(); i++ ) {
			int index = indexOfUrl ( ((AnchorTag)anchorTags.get( i)).getUrlValue(), grouping );
			if ( index == -1) { // not found
				
				// Each object of UrlGroup holds information about one unique domain, duplicate 
				// count for that domain and total count for the domain. We basically keep adding 
				// to those counts 
				UrlGroup ug = new UrlGroup();
				// Duplicates starts at 1 so that count minus duplicates counts only later links:
				// texts A, B, C, D on one URL give 4 - 1 = 3.
				ug.count = 1;
				ug.duplicates = 1;
				ug.url = ((AnchorTag)anchorTags.get( i)).getUrlValue();
				descriptions.add( ug.url + '\n' + ((AnchorTag)anchorTags.get( i)).getDisplayText() );
				grouping.add( ug );
			} else {
				UrlGroup ug = (UrlGroup) grouping.get( index );
				
				if ( !descriptions.add( ug.url + '\n' + ((AnchorTag)anchorTags.get( i)).getDisplayText() ) ) {
					ug.duplicates ++;
				}
				ug.count ++;
			}
		}
		
		int max = 0;
		String maxUrl = null;
		
		for ( int i = 0; i < grouping.size(); i++ ) {
			int duplicateCount = ((UrlGroup)grouping.get( i)).count  - ((UrlGroup)grouping.get( i) ).duplicates;
			// Strict comparison keeps the first URL on ties; if no group exceeds 0, domainName
			// stays empty and 0 is returned.
			if ( duplicateCount > max ) {
				max = duplicateCount;
				maxUrl = ((UrlGroup)grouping.get( i) ).url;
			}
		}
		
		// We get here - we know the line that offends the most
		if ( maxUrl != null ) {
			domainName.append( maxUrl );
		}
		return max;
	}
	
	/**
	 * The URL goes into the HTML score text, so the five markup characters are replaced by
	 * entities.
	 */
	private static String escapeHtml( String text ) {
		StringBuffer sb = new StringBuffer( text.length() + 16 );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			switch ( c ) {
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '&': sb.append( "&amp;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
	
	private static List parseHttpAnchors ( List anchorTags ) {
		List ret = new ArrayList();
		for ( int i = 0; i < anchorTags.size(); i++ ) {
			try {
				AnchorTag tag = AnchorTag.parse( (String)anchorTags.get( i ));
				if ( tag.getUrlValue().toLowerCase().startsWith( "http") ) {
					ret.add( tag );
				}
			} catch( VelroniaException se ) {
			}
		}
		return ret;
	}
	
	/**
	 * Returns the index of the URL 
	 * If not found, then returns -1 otherwise returns
	 * the index.
	 */
	private static int indexOfUrl( String url, ArrayList groups ) {
		// Case-insensitive linear search, so grouping costs one scan of the groups per anchor.
		for ( int i = 0; i < groups.size(); i++ ) {
			if ( ((UrlGroup)groups.get( i)).url.equalsIgnoreCase( url ) ) {
				return i;
			}
		}
		return -1;
	}
}
