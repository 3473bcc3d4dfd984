/*
 * Scans each attachment in order with FingerprintScanner and adds the filter weight on the first
 * non-null ScanResult, naming the file and the virus in the score reasons. Messages with no
 * attachments score 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.antivirus.FingerprintScanner;
import com.velronia.xeams.rulesengine.antivirus.ScanResult;
import com.velronia.xeams.util.EmailAttachment;

import java.util.List;

/**
 * Antivirus client
 *
 */
public class ITAAntivirusClient extends CustomFilter {


	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail fe = (FormattedEmail) email;
		List attachments = fe.getAttachments();
		
		if(attachments==null || attachments.size()==0) {
			return 0;
		}
					
		for(int j=0; j<attachments.size(); j++) {
			EmailAttachment att = (EmailAttachment) attachments.get(j);
			// An attachment over 10 MB (10,485,760 bytes) ends the whole filter with 0, so
			// attachments after it are not scanned either.
			if(att.getBytes().length > 10 * 1024 * 1024) { // 10 MB
				LoggingFW.log(Level.INFO_INT, this, "Skip Antivirus filter as attachment is bigger than 10Mb.");				
				return 0;
			}

			ScanResult result = FingerprintScanner.scan(att);
			LoggingFW.log(Level.DEBUG_INT, this, "Checking for Virus in email attachments.");
			
			// A non-null result means a match; the first hit returns at once, so later attachments
			// are not scanned.
			if(result!=null) {
				printScoreString(scoreReasons, this.weight, "Attached file <b>" + att.getFileName() + ") contains a virus: " + result.getVirusName());
				LoggingFW.log(Level.DEBUG_INT, this, "Virus found in email attachments.");
				return this.weight;								
			}
		}
		
		return 0;
	}



	@Override
	public String getFilterDescription() {
		return "Filter messages based on content generated signature";
	}



	@Override
	public String getFilterName() {
		return "Message Fingerprint Analysis Filter";
	}

}
