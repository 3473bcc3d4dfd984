/*
 * Adds the filter weight when the shared ImageFingerprintManager instance reports any attachment's
 * bytes as black-listed. It checks attachments in list order, stops at the first match, and
 * returns 0 otherwise.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.ImageFingerprintManager;
import com.velronia.xeams.util.EmailAttachment;

import java.util.List;

public class ImageFingerprint extends CustomFilter {

	

	@Override
	public String getFilterName() {
		return "Image Fingerprinting";		
	}

	
	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail fe = (FormattedEmail) eemail;
		List attachments = fe.getAttachments();
		
		// A null or empty attachment list scores 0 with no lookups.
		if(attachments == null || attachments.size() == 0) {
			return 0;
		}
		
		for(int j=0; j<attachments.size(); j++) {
			EmailAttachment att = (EmailAttachment) attachments.get(j);
			byte[] attBytes = att.getBytes();
			
			// Every attachment is checked here, whatever its type, and its raw bytes go to the
			// manager as they are.
			if(ImageFingerprintManager.getInstance().isBlackListed(attBytes)) {
				printScoreString(scoreReasons, this.weight, "Message contains a black-listed attachment.");
				return this.weight;
			}
		}
		
		return 0;
	}

	
	@Override
	public String getFilterDescription() {
		return "This filter prevents email that do not contain any external links " +
				"but the entire message contain an image";
	}

}
