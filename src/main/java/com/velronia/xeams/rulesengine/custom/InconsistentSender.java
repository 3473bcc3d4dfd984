package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;

/**
 * This rule applies to all messages.
 * 
 * Compares the sender's domain in the From header with the one in SMTP MAIL FROM.
 *
 */
public class InconsistentSender extends CustomFilter {

	
	@Override
	public String getFilterDescription() {
		return "Sender's email address is specified twice in email communication. " + 
					"This filter assigns a score if the sender is not the same in both places. " +
					"Refer to <a href='http://www.product.example/InconsistentSenders.htm' target='_blank'>this link</a> for details.";
	}

	
	@Override
	public String getFilterName() {
		return "Inconsistent sender";
	}

	
	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		String from = eemail.getSmtpMailFrom();
		String fromHeader = eemail.getFromEmail();
		String senderHeader = eemail.getSenderHeader();
		
		if(from == null || from.trim().length()==0) {
			return 0;
		}
		
		// Missing headers become "" so that extractDomain always receives a string.
		if(fromHeader == null) {
			fromHeader = "";
		}
		if(senderHeader == null) {
			senderHeader = "";
		}
		
		String fromHeaderDomain = JavaMailWrapper.extractDomain(fromHeader);
		String fromDomain = JavaMailWrapper.extractDomain(from);
		String senderHeaderDomain = JavaMailWrapper.extractDomain(senderHeader);
		
		// If sender's domain is the same in From and MAIL FROM, then it is Ok
		if(fromHeaderDomain.equalsIgnoreCase(fromDomain)) {
			return 0;
		}
		
		// Only From domains that publish an SPF TXT record ("v=spf") are judged. Without SPF the
		// message is accepted.
		String txtRecord = DNSLookup.getInstance().lookupTXT(null, fromHeaderDomain);
		if(txtRecord==null || txtRecord.toLowerCase().indexOf("v=spf") == -1) { // Check if domain does not have SPF
			return 0;
		}
		
		txtRecord = DNSLookup.getInstance().lookupTXT(null, fromDomain);
		// Accept if the MAIL FROM domain has SPF or matches the Sender header's domain
		if((txtRecord!=null && txtRecord.toLowerCase().indexOf("v=spf") != -1) || senderHeaderDomain.equalsIgnoreCase(fromDomain)) {
			return 0;
		}

		printScoreString(scoreReasons, this.weight, "Inconsistent sender specified. " +
				"SMTP FROM: " + from + ", " +
				"FROM: " + fromHeader);
		return this.weight;
	}

}
