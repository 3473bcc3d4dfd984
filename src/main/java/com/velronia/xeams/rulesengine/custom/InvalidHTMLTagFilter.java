package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.HtmlTags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Detects invalid HTML tags in the body
 *
 */
public class InvalidHTMLTagFilter extends CustomFilter {
	
	
	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		
		
		FormattedEmail fe = (FormattedEmail) eemail;
		if(fe==null) {
			return 0;
		}
		
		if(HtmlTags.getInstance().isValid()==false) {
			// HTML TAGS DID NOT LOAD
			return 0;
		}

		String body = fe.getMailBodyInHtml();
		if(body==null) {
			return 0;
		}
		
		// The following prvents email originating from outlook from being rejected. 
		// These emails have many HTML tags that are not listed in trusted HTML tag file
		if(body.indexOf("schemas-microsoft-com:office")>0) {
			return 0;
		}
		
		// Now check the tags
		HashMap htmlTagMap = fe.getHtmlTagMap();
		Iterator keys = htmlTagMap.keySet().iterator();
		// The set keeps each distinct normalized tag once, so repeated tags count once.
		HashSet set = new HashSet(50);
		while(keys.hasNext()) {
			String key = (String) keys.next();
			key = normalizeTag(key);
			set.add(key);
		}

		/***************** Code for checking invalid tags ***********************/
		
		int count = 0;
		int badTagCount = 0;
		
		keys = set.iterator();
		while(keys.hasNext()) {
			String tag = (String)keys.next();
			char[] cc = tag.toCharArray();
			// Tags shorter than 2 characters are skipped. cc[1] is the character right after '<'.
			if(cc==null || cc.length<=1 ) continue; // EMPTY
			
			if(cc[1]=='!') { // comment pattern
				count++;
				continue; 
			}
			
			if(HtmlTags.getInstance().isTagValid(tag)) {
				count++;
				continue;
			}
			
			if(cc[1]=='/') { // used for closing tags
				// A closing tag is accepted when its opening form is a known tag or also appears
				// in the message.
				String openingTag = "<" + tag.substring(2); // </div> => <div> 
				if(HtmlTags.getInstance().isTagValid(openingTag) || set.contains(openingTag)) {
					count++;
					continue;						
				}				
			}
			else { // used for opening tag
				// size is the index of the character before the final '>'. In "<br/>" (length 5),
				// cc[3] is '/'.
				int size = tag.length() -2;
				if(cc[size]=='/') { // used for closing tags <div/> where / comes just before >
					count++;
					continue;						
				}
				
				// Look if the corresponding closing tag is available in the set
				String closingTag = "</" + tag.substring(1); // <div> => </div> 
				if(set.contains(closingTag)) {
					count++;
					continue;					
				}
			}
			
			LoggingFW.log(Level.DEBUG_INT, this, tag + " is an invalid tag");			
			badTagCount++;
		}
		
		// Now fire the rule if any unknown tags are found
		LoggingFW.log(Level.DEBUG_INT, this, "Good HTML tags count: " + count);
		LoggingFW.log(Level.DEBUG_INT, this, "Bad HTML tags count: " + badTagCount);
		// More than 3 distinct bad tags are needed, so 4 bad tags fire the rule and 3 do not.
		if(badTagCount>3) {
			printScoreString(scoreReasons, this.weight, "Invalid HTML tags found in the body.");
			return this.weight;			
		}

		return 0;
	}

	/** Prepare the tag the way it is stored in the file. Accepts input such as <div  class id=1> and 
	 * cuts it at the first whitespace.
	 * 	1- <div/>		<div /> 	: in case of empty tag
	 * 	2- <div>		<div name=1	: in case of other tags
	 */
	private static String normalizeTag(String input) {
		if(input==null || input.length()==0) {
			return input;
		}
		
		char[] cc = input.toCharArray();
		int index = -1;
		for(int j=0; j<cc.length; j++) {
			boolean done = false;
			switch(cc[j]) {
				case '\t':
				case '\r':
				case '\n':
				case ' ' : {index = j; done = true; break;}
			}
			if(done) {
				break;
			}
		}

		if(index>=0) {
			if(cc[input.length()-2]=='/') { // Empty tag <div /> or <div/>
				return input.toLowerCase().substring(0, index) + "/>";
			}
			else return input.toLowerCase().substring(0, index) + ">"; 			
		}
		else {
			return input.toLowerCase();
		}
	}

	
	@Override
	public String getFilterName() {
		return "Invalid HTML tags filter";
	}

	
	@Override
	public String getFilterDescription() {
		return "Searches for invalid HTML tags in the document and assigns a score";
	}

}
