package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.EmailAttachment;

import java.util.List;

/**
 * Detects HTML files that -
 * 	1- Contains Java script
 * 	2- Meta tag is missing
 * 
 *
 */
public class HtmlAttachment extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return "An attached HTML file redirects to a website on the Internet";
	}

	@Override
	public String getFilterName() {
		return "HTML Attachment";
	}

	// Only one attachment and its html. We should look for script, and meta tag refresh 
	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail me = (FormattedEmail) eemail;
		List attachments = me.getAttachments();
		// Exactly one attachment is required. No attachments or several of them score 0.
		if(attachments.size()==0 || attachments.size()>1) { // only one file must be attached
			return 0;
		}

		// Check if the attached file is with extension HTML or HTM
		if(((EmailAttachment)attachments.get(0)).getFileName()==null) {
			return 0;
		}
		
		String fileName = ((EmailAttachment)attachments.get(0)).getFileName().toLowerCase();
		if(fileName.endsWith(".htm") || fileName.endsWith(".html")) {

			byte[] bytes = ((EmailAttachment)attachments.get(0)).getBytes();
			if(bytes==null) {
				return 0;
			}
			// Files larger than 10000 bytes are never inspected and score 0.
			if(bytes.length>10000) { // 10 KB
				return 0;
			}
			
			// Decoded with the platform default charset.
			String content = new String(bytes);
			boolean foundRedirect = false;

			String lowerContent = content.trim().toLowerCase(); // content to lowercase makes is easy to search for JS file
			// FIND INDEX OF SCRIPT TAG AND
			int scriptStart = lowerContent.indexOf("<script"); // open tag
			int scriptEnd = lowerContent.indexOf("</script>"); // close tag
			if(scriptStart>=0 && scriptEnd==-1) { // script found without a closing tag
				foundRedirect = false;
			}
			else if(scriptStart>=0) { // open tag(s) found
				// For example, "<script" at 100 and "</script>" at 400 give scriptSize = 300. htmlSize is the
				// text from "</script>", or from "</noscript>" when present, to the end.
				int scriptSize = scriptEnd - scriptStart; // script size
				int noscriptEnd = lowerContent.indexOf("</noscript>"); // noscript tag
				int htmlSize = lowerContent.length() - scriptEnd; // html code size 
				if(noscriptEnd>0) htmlSize = lowerContent.length() - noscriptEnd; // count only till noscript
				// if the script is large 
				if(htmlSize<scriptSize) { 
					foundRedirect = false;
				}
				else {
					foundRedirect = !PatternUtil.containsPattern(lowerContent, "http-equiv[\\s]*=[\\s]*['\"]refresh");					
				}
			}
			// No Javascript found now look for http-equiv=refresh
			else {
				foundRedirect = !PatternUtil.containsPattern(lowerContent, "http-equiv[\\s]*=[\\s]*['\"]refresh");
			}
			
			// foundRedirect is false, and the weight is added, in three cases: an unclosed script
			// tag, a script span longer than the markup after it, or an http-equiv refresh meta
			// tag.
			if(foundRedirect) {
				return 0;
			}
			printScoreString(scoreReasons, this.weight, "An html attachement found that is redirecting to an external website");
			return this.weight;
		}
		
		return 0;
	}

}
