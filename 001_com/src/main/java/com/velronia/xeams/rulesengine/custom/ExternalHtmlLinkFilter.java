/*
 * Scores HTML mail whose content is mostly remote images or links rather than text. parseMessage
 * first checks how alike the anchors are, then walks at most ten anchors, summing declared img
 * width and height and calling hasLargeImage, which hands img tags to checkImageSize; that method
 * may download the image and read its real pixel size. Two static synchronized sets shared by
 * every instance remember image URLs found to be over 325 x 325 pixels and URLs whose fetch
 * returned nothing, so repeat URLs are not fetched again. A static initializer registers an
 * instance with CacheManager so those sets can be printed, sized or cleared from outside.
 */
package com.velronia.xeams.rulesengine.custom;

import app.common.CacheManager;
import app.common.CommonUtils;
import common.HtmlTagParser;
import common.ImageReader;
import common.RegexCache;
import app.profile.ContentFetcher;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This filter extract image links from a message body and calculates whether 
 * most of the message is referring to external links.
 * 
 * 	- It uses Similarity score to determine if most of the URLs are pointing to similar URL
 * 	- Also takes in the total number of URLs found in the message. 
 *
 */
public class ExternalHtmlLinkFilter extends CustomFilter implements CacheContract{

	// Images that are larger than 325 x 325 pixels
	private static Set <String>			badImageUrls  			= java.util.Collections.synchronizedSet( new HashSet <String> ( 5999 ));
	
	// URLs that are not found
	private static Set <String>			unreachableImageUrls  	= java.util.Collections.synchronizedSet( new HashSet <String> ( 5999 ));

	// Used to know when this cache was created
	private static String  				creationStack;

	// Register with cache manager as soon as this class is loaded into the memory 
	static {
		// The instance exists only to run registerWithCacheManager, which records the current
		// stack in creationStack and hands the instance to CacheManager; any later call overwrites
		// that stack.
		ExternalHtmlLinkFilter  cm = new ExternalHtmlLinkFilter();
		cm.registerWithCacheManager();
	}
	

	// Clear the cache	
	public boolean clearCache() {
		// Empties both current sets in place and always reports success; every URL will be fetched
		// again on its next appearance.
		unreachableImageUrls.clear();
		badImageUrls.clear();
		return true;
	}
	
	public String getCacheName() {
		// The cache is identified by the filter's display name, so changing getFilterName changes
		// the name CacheManager sees.
		return getFilterName();
	}

	public int getCacheSize() {
		// The two sizes are read one after the other without a common lock, so the sum is only a
		// snapshot.
		return unreachableImageUrls.size() + badImageUrls.size();
	}


	public String getCreationStack() {
		// Never returns null, so callers can print the result directly.
		return creationStack == null 
				? "" : creationStack;
	}
	

	public String getFilterDescription() {
		return "This filter verifies that the email being sent does not point to an "+
			   "external page. In order to avoid being deleted, many spam messages "+
			   "point to an external web site rather than putting the contents" +
			   "in the message itself. This rules assigns a spam score if an email fits " +
			   "into this category.";
	}

	public String getFilterName() {
		return "External HTML Link Filter";
	}
	
	/**
	 * Rough measure of how word-like text is: each vowel adds one, each of q, j, z and x subtracts
	 * two, and the total becomes a percentage of all characters, spaces and punctuation included.
	 * Example: "banana" scores 3 over 6 characters, giving 50; "quiz" scores -2 and returns 0.
	 * Null or empty input returns 0.
	 */
	public int getVowelPercentage( String input ) {
		if( input == null || input.length() == 0 ) {
			return 0;
		}
		
		int score = 0;

		char [] c = input.toLowerCase().toCharArray(); 
		for( int i = 0, length = c.length; i<length; i++ ) {
			switch( c[i] ) {
				
				case 'a':
				case 'e':
				case 'i':
				case 'o':
				case 'u':
					score++;
					break;
					
				case 'q':
				case 'j':
				case 'z':
				case 'x':
					score -= 2 ;
					break;
					
				default:
					break;
			}
		}

		if( score < 0 ) {
			LoggingFW.log( 10000, this, "Vowel score is less than 0. It is " + score );
			return 0;
		}
		else {
			// Integer division truncates, so 1 vowel in 3 characters gives 33.
			return score * 100/c.length;
		}
	}
	
	
	public boolean isCacheClearable() {
		return true;
	}

	/**
	 * Finds the aggregated value of the image attribute in the specified input.
	 */
	private static int sumAttributeValues( String input, String attributeName ) {
		
		// Adds the named attribute up over every img tag in the input, so widths of 100 and 250
		// give 350. A value that is not a plain integer, such as "50%", throws inside the loop and
		// the sum built so far is returned.
		int sumValues = 0;

		HtmlTagParser parser = new HtmlTagParser();
		
		try {
			List <String> values = parser.parseAttributeValues( input, "img", attributeName );
			if( values == null || values.size() <= 0 ) {
				return sumValues;
			}
			
			for( int i=0; i<values.size(); i++ ) {
				sumValues += Integer.parseInt((String)values.get( i ));
			}
		}
		catch (Exception e ) {
			// Eat this
		}
		return sumValues;
	}
	
	/**
	 * Checks whether the image in the specified tag is larger than 325 x 325 pixels.
	 * The dimensions found are stored in the given point.
	 */
	private boolean checkImageSize( String input, Point p ) {

		/**
		 * Step 1. Check if the width data is found
		 */
		p.x = sumAttributeValues( input, "width" );
		p.y = sumAttributeValues( input, "height" );

		// Declared sizes decide first: width 400 and height 300 give 120000, above 325 * 325 =
		// 105625, so the tag counts as large with no download. Widths and heights are each summed
		// over all img tags in the input before multiplying.
		long totalPixels = p.x * p.y;
		if( totalPixels > 325 * 325 ) {
			return true;
		}

		
		/**
		 * Reset the counters 
		 */
		p.x = 0 ;
		// p is cleared so that, whenever the method returns false below, p holds either the
		// downloaded image's size or zero; hasLargeImage adds that product to its running total.
		p.y = 0 ;

		/**
		 * Find out the URL of the image
		 */
		String imageUrl = com.velronia.commons.fileupload.HostNameResolver.findFirstMatch( input, "<img[\\s\\S]*src=\"?[\\S&&[^\"]]*" );
		// Without a src value the image cannot be fetched, so the tag is judged only by its
		// declared size.
		if( imageUrl == null || imageUrl.length() == 0 ) {
			return false;
		}

		/**
		 * Got the URL of the image. Now, examine the size of the image	
		 */
		int pos = imageUrl.toLowerCase().indexOf( "http://" );
		if( pos == -1 ) {
			pos = imageUrl.toLowerCase().indexOf( "https://" );
		}
		if( pos == -1 ) {
			pos = imageUrl.indexOf( "&#104;&#116;&#116;&#112;&#58;&#47;&#47;" );
		}
		
		if( pos < 0 ) { 
			return false;
		}
		
		String finalUrl = imageUrl.substring( pos );
		pos = finalUrl.indexOf( " ");
		if( pos > 0 ) {
			LoggingFW.log( 10000, this, finalUrl + " contains spaces. Will trim it" );

			finalUrl = finalUrl.substring( 0, pos );
			if( finalUrl.endsWith( "\"")) {
				finalUrl = finalUrl.substring( 0, pos-1 );
			}
		}

		// Cached verdicts skip the download: a URL already known to be large returns true, one
		// already known to be unreachable returns false.
		try { 
			
			/**
			 * Quick check to see if such a image is already obtained
			 */
			if( badImageUrls.contains( finalUrl )) {
				return true;
			}
			else {
				if( unreachableImageUrls.contains( finalUrl )) {
					return false;
				}
			}
			
			// An image on a local or private address is never fetched.
			if( !DeepFetch.isPublicHost( com.velronia.commons.fileupload.HostNameResolver.findFirstMatch( finalUrl, "(?<=://)[^/?#]*" ))) {
				return false;
			}
			
			ContentFetcher cf = new ContentFetcher( 10000 );
			byte [] raw = cf.fetch( finalUrl );
			
			// A null body marks the URL as unreachable, and it is remembered so it is not
			// requested again.
			if( raw == null ) {

				// Past 10000 entries the set is replaced by a new empty one rather than grown, so
				// earlier unreachable URLs will be tried again.
				if( unreachableImageUrls.size() > 10000 ) {
					unreachableImageUrls = java.util.Collections.synchronizedSet( new HashSet <String> ( 5999 ));
				}
				
				unreachableImageUrls.add( finalUrl );
				return false;
			}

			ImageReader r = new ImageReader();
			// Only pixel dimensions are needed, so metadata is skipped; an image the reader cannot
			// parse counts as small and is not cached, so it is fetched again next time.
			r.setIgnoreMetadata(true);
			r.read(new java.io.ByteArrayInputStream(raw));
			if (!r.isValid()) {
				LoggingFW.log(10000, this,"Unable to parse the image located at " + finalUrl);
				return false;
			}
			p.x = r.getWidth();
			p.y = r.getHeight();
			LoggingFW.log( 10000, this, "Height = " + p.y + ", Width = " + p.x );

			
			totalPixels = p.x * p.y;
			// A fetched image within 105625 pixels, for example 300 x 300 = 90000, is small and is
			// not cached, so the same URL is downloaded again on its next appearance.
			if( totalPixels <= 325 * 325 ) {
				return false;
			}

			LoggingFW.log(10000, this,"Image is bigger than 325 x 325 pixels");
			
			
			// Past 50000 entries the large-image set is swapped for an empty one through the
			// static field; a thread already holding the old reference may still add to it.
			if( badImageUrls.size() > 50000 ) {
				LoggingFW.log(20000, this,"Too many image URLs were save in the cache. Cached is being cleared" );
				badImageUrls = java.util.Collections.synchronizedSet( new HashSet <String> ( 5999 ));
			}
			
			badImageUrls.add( finalUrl );
			return true;
			
		} 
		catch( VelroniaException x ) {
			// Fetch failures reported as VelroniaException count as small and are not cached;
			// unchecked exceptions go to the caller.
			LoggingFW.log(10000, this, "Unable to retrieve a url for " + finalUrl);
			return false;
		}	
	}


	/**
	 * Returns weight when the message looks like a thin wrapper around remote content, 0
	 * otherwise; the order below matters because early tests return before later ones are reached.
	 */
	public int parseMessage( EmailMessage email, StringBuffer failureBuffer, SMProfile userData, MessageDetail messageDetail ) {

		// The email must be an AnalyzedMessage or the cast throws; plain-text bodies are never
		// scored.
		AnalyzedMessage	m = (AnalyzedMessage)email;
		if( !m.isBodyInHtml()) {
			return 0;
		}
		String externalLinkFound = "Most of the email message is referring to an image " +
									"on a remote site.";

		// Both lengths are read once and feed every size and ratio test below.
		int rawMessageLength = m.getMainBody().length();
		int trimmedTextDoc = m.getTrimmedBody().length();
		
		// Get links
		List <String> links = m.getAnchors();
		if( LoggingFW.isDebugEnabled( "ExternalHtmlLinkFilter" )) {
			for( int i=0; i<links.size(); i++ ) {
				LoggingFW.log( 10000, "ExternalHtmlLinkFilter", "One Anchor: " + (String)links.get( i ));
			}
		}

		int totalUrls = links.size();
		int urlsReferringToURLs = 0;
		
		// Mutually similar anchors, scoring above 70, win at once, before the anchor count limits;
		// the reason text gets a trailing dash that marks this path.
		if( AnalyzedMessage.similarityScore( links, 3, 3, true, true ) > 70 ) {
			printScoreString( failureBuffer, weight, externalLinkFound + "-" );
			return weight;
		}

		if( totalUrls == 0 ) {
			return 0;
		}
		
		// Only messages with 1 to 10 anchors go on to the per-anchor checks.
		if( totalUrls > 10 ) {
			return 0;
		}

		int maxSurfaceArea = 325 * 325;
		// totalX and totalY run across anchors, so sizes add up: two anchors each declaring 200 by
		// 200 give 400 * 400 = 160000 after the second, over 105625, and the message scores.
		int totalX = 0;
		int totalY = 0;

		
		for( int i=0; i<totalUrls; i++ ) {
			try {
				String url = (String)links.get( i );
				// Anchors mentioning either of two fixed domains after their first character are
				// skipped, adding nothing to the totals or the remote count.
				if( url.indexOf( "velronia.com" ) > 0 || url.indexOf( "aboutmyx.com" )> 0 )  {
					continue;
				}
				
				int ix = 0 ;
				ix = sumAttributeValues( url, "width" );
				totalX += ix;
				totalY += sumAttributeValues( url, "height" );
				
				int surfaceArea = totalX * totalY;
				if( surfaceArea > maxSurfaceArea ) {
					printScoreString( failureBuffer, weight, externalLinkFound );
					return weight;
				}
				
				
				// Check if the surface area is more than 325 * 325 which is really big
				if( hasLargeImage( url )) {
					printScoreString( failureBuffer, weight, externalLinkFound );
					return weight;
				}
				
				// Only anchors whose text has a src starting with http, quoted or not, count as
				// pointing to remote content.
				if( url.indexOf( "src=\"http" ) < 0 &&  url.indexOf( "src=http" ) < 0 ) {
					continue;
				}
				
				urlsReferringToURLs++;
			}
			catch( NullPointerException x ) {
				continue;
			}
		}

		// Long messages are not scored here: more than 500 trimmed characters or 3000 raw
		// characters returns 0.
		if( trimmedTextDoc > 500 || rawMessageLength > 3000 ) {
			return 0;
		}
		
		if( urlsReferringToURLs == 0 ) {
			return 0;
		}
		
		// textDocPercent is trimmed length as a share of raw length, e.g. 100 of 1000 gives 10;
		// the URL ratio divides remote anchors by all anchors, skipped ones included, so 2 of 3
		// gives 66 and scores.
		int textDocPercent = trimmedTextDoc * 100 / rawMessageLength; 
		int rawMessageToURLRatio = urlsReferringToURLs * 100 / totalUrls; 
		if( rawMessageToURLRatio >= 50 ) {
			printScoreString( failureBuffer, weight, externalLinkFound );
			return weight;
		}
		
		// Bodies that are 40 percent or more text are left unscored.
		if( textDocPercent >= 40 ) {
			return 0;
		}
		
		if( m.getMainBody().indexOf( "http://" ) == -1 ) {
			return 0;
		}

		
		
		if( rawMessageLength == 0 ) {
			return 0;
		}
		
		// With no text left after trimming, remote content is all there is, so the message scores.
		if( trimmedTextDoc == 0 ) {
			printScoreString( failureBuffer, weight, externalLinkFound );
			return weight;
		}
		
		if( trimmedTextDoc > 500 ) {
			return 0;
		}
		
		if( LoggingFW.isDebugEnabled( this )) {
			LoggingFW.log( 10000, this, "Full length = " + rawMessageLength + ", trimmed length = " + trimmedTextDoc + " (" + textDocPercent + "%)" );
		}
		
		if( textDocPercent < 40  ) {
			
			int vowelScore = getVowelPercentage( m.getTrimmedBody());
			
			// Under 20 percent text scores at once; from 20 to 39 percent the trimmed text must
			// also have a vowel percentage under 30 to score.
			if( textDocPercent < 20 ) {
				printScoreString( failureBuffer, weight, externalLinkFound );
				return weight;
			}

			LoggingFW.log( 10000, this, "Vowel percentage = " + vowelScore );
			if( vowelScore < 30 ) {
				// This path appends the bare reason text instead of going through
				// printScoreString.
				failureBuffer.append( externalLinkFound );
				return weight;
			}
			else {
				return 0;
			}
		}
		
		return 0;
		
	}
	

	/**
	 * One img tag sends the whole input to checkImageSize and none returns false. With several,
	 * each tag is checked alone and any large one returns true; otherwise the sizes each check
	 * leaves in p, fetched sizes or zero, are multiplied and summed, so two fetched 250 x 250
	 * images give 125000, over 105625, and return true.
	 */
	private boolean hasLargeImage( String input )  {
		
		ArrayList<RegexMatch> al = new ArrayList<RegexMatch>(5);
		// The regex cache's pattern label is swapped for this method's and restored straight after
		// the search, so callers see their own label again.
		String prevPattern = RegexCache.getInstance().setPattern( "ExternalHtmlLink - <img[^>]*", false );
		int imgCount = com.velronia.commons.fileupload.HostNameResolver.findAllMatches( input, "<img[^>]*", al);
		RegexCache.getInstance().restorePattern( prevPattern );
		Point p = new Point();

		if( imgCount == 1 ) { 
			return checkImageSize( input, p);
		}
		else if(imgCount == 0) {
			return false;
		}
		
		int totalPixels = 0;
		for( int i=0; i<al.size(); i++ ) {
			RegexMatch q = al.get( i );
			if( LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log( 10000, this, "Text = [" + q.getText() + "] - Position = " + q.getPosition() + ", end = " + q.getEnd() );
			}
			if( checkImageSize( q.getText(), p )) {
				return true;
			}
			
			totalPixels += ( p.x * p.y );
		}

		if( totalPixels > 325 * 325 ) {
			return true;
		}
		
		return false;
	}

	@Override
	public String printCachedData() {
		// The set references are copied first so the sets locked are the ones iterated, even if
		// checkImageSize swaps a field meanwhile; iterating a synchronized set needs its lock
		// held.
		Set <String> badSet 			= badImageUrls;
		Set <String> unreachableSet 	= unreachableImageUrls;
		synchronized( badSet ) {
		synchronized( unreachableSet ) {
		Iterator <String> bad 			= badSet.iterator();
		Iterator <String> unreachable 	= unreachableSet.iterator();
		
		// Large-image URLs are listed first, then unreachable ones, one per line with CRLF
		// endings.
		StringBuffer buffer	= new StringBuffer( 1024000 );
		buffer.append( "Printing images that are bad. Total Count = " + badImageUrls.size());
		
		while( bad.hasNext()) {
			buffer.append( bad.next()).append( "\r\n" );
		}
		
		buffer.append( "\r\n\r\n-----------------------------------------------\r\n" +
				"Printing images that are bad. Total Count = " + unreachableImageUrls.size());
		
		while( unreachable.hasNext()) {
			buffer.append( unreachable.next()).append( "\r\n" );
		}
		
		return buffer.toString();
		}
		}
	}

	
	@Override
	public String printCachedSize() {
		// Read without locking, so the two figures may come from slightly different moments.
		return "There are " + badImageUrls.size() + " links in bad images and " + 
					unreachableImageUrls.size() + " links that are not found";
	}
	
	public void registerWithCacheManager() {
		// Keeps the stack trace of this registration for getCreationStack.
		creationStack = CommonUtils.getStackTrace(new Throwable());
		CacheManager.getInstance().register(this);
	}
	
	public void removeFromCacheManager() {
		CacheManager.getInstance().unregister( this );
	}
	
	public void trimCache() {
		// Trimming empties both sets completely rather than removing only some entries.
		clearCache();
	}

	
}
