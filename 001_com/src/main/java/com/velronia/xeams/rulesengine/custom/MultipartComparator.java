/*
 * Scores a multipart message whose plain-text and HTML parts share few words. parseMessage takes
 * the bodies of the text/plain and text/html parts, splits the plain text into words, and counts
 * how many occur anywhere in the HTML body. If 85 percent or fewer do, it returns the weight.
 * Messages lacking either part, or whose text yields no word to check, score 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.MailPart;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import java.util.HashSet;

public class MultipartComparator extends CustomFilter {

    public static final int  MIN_WORD_LENGTH = 3;
    public static final int  MAX_WORDS_TO_CHECK = 100 ;
    public static final int  MATCH_PERCENTAGE = 85 ;
    
    /**
     * Lower-cased tokens left out of the comparison, filled by the constructor.
     */
    private HashSet<String> skipWords = new HashSet<String> (51);

    public MultipartComparator() {
    	skipWords.add("content-transfer-encoding:");
    	skipWords.add("quoted-printable") ;
    }
    
    @Override
    public String getFilterName() {
        return ("Multipart comparator");
    }

    @Override
    public int parseMessage(EmailMessage message, StringBuffer buffer, SMProfile profile, MessageDetail details) {
    	final AnalyzedMessage msg = (AnalyzedMessage)message;

    	if (msg.getParts().size() == 0) return 0 ;

    	String txtPart = null;
    	String htmPart = null;

    	// Content types are matched by prefix ignoring case, so parameters such as a charset don't
    	// matter. A later part of a type replaces an earlier one until both types are found, and
    	// then the loop stops.
    	for (int i=0; i<msg.getParts().size(); i++) {

    		final MailPart part = (MailPart)msg.getParts().get(i);
    		
    		if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("text/plain"))
    			txtPart = part.getBody() ;
    		
    		if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("text/html"))
    			htmPart = part.getBody();
    			
    		if (txtPart != null && htmPart != null) break ;
    	}

    	boolean bigMatch = true ;
    	if (txtPart != null && htmPart != null) {
        	int checked = 0 ;
        	int match = 0 ;
	
	    	// Splits on non-word characters other than hyphens and colons. Only tokens longer than
	    	// three characters are counted, at most 100 of them.
	    	String[] words = txtPart.split("[^\\w:-]") ;
	    	for (int i=0; i<words.length; i++) {
		    	if (words[i].length() <= MIN_WORD_LENGTH) continue ;
		    	
		    	// Ignore generic words such content-transfer-encoding
		    	if (skipWords.contains(words[i].toLowerCase())) continue ;
		    	
		    	// Ignore words containing << or >>
		    	if (words[i].indexOf("<<") >= 0) continue ;
		    	if (words[i].indexOf(">>") >= 0) continue ;
		    	
		    	checked++ ;
		    	// This is a case-sensitive substring test on the raw HTML, so a word found inside
		    	// a tag or attribute also counts as a match.
		    	if (htmPart.indexOf(words[i]) >= 0) match++ ;
		    	if (checked >= MAX_WORDS_TO_CHECK) break ;
	    	}
	    	// The percentage uses integer division: 85 matches out of 100 gives 85, which is not
	    	// above MATCH_PERCENTAGE, so the message scores, while 86 out of 100 does not.
	    	if (checked != 0)
	    		bigMatch = match * 100 / checked  > MATCH_PERCENTAGE ;
    	}
    	
    	if (!bigMatch) {
    		printScoreString(buffer, weight, "Two parts in a multipart email are significantly different from each other.");
    		return weight ;
    	}
    	
    	return 0 ;
    }



    @Override
    public String getFilterDescription() {
    	return ("This filter checks if two parts in a multi-part message have similar contents. Emails having completely different contents are penalized");
    }
}
