package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;

/**
 * Scores a message when its HELO/EHLO host is a bare IP, does not resolve to an IP, or resolves
 * outside the sender's first three octets. Every exemption below returns 0 before any DNS lookup
 * is made.
 */
public class HelloInspector extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return "Inspects the HELO or EHLO command of the SMTP communication";
	}

	@Override
	public String getFilterName() {
		return "Hello Inspector";
	}

	@Override
	public int parseMessage(EmailMessage eemail, StringBuffer scoreReasons, SMProfile profile, MessageDetail detail) {
		
		String gatewayIP = null;
		
		// Accept if message is coming from another gateway
		gatewayIP = eemail.getHeader("X-SM_GatewayIP", ",");
		// A gateway header value longer than 3 characters counts as coming from a gateway. A
		// shorter or missing value falls through to the other checks.
		if(gatewayIP!=null && gatewayIP.length()>3) {
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "Message came from a gateway. Accept HELO command");
			return 0;
		}
		
		// If this is an outbound message
		if(detail.isSenderIsAuthenticated()) {
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "User is authenticated. Accept HELO command");
			return 0;
		}
		
		// Check if sender is among white listed domain
		if(detail.isSenderIPWhiteListed()) {
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "Sender IP is white listed. Accept HELO command");
			return 0;
		}
		
		// Check if sender is allowed to relay email
		if(detail.isSenderAllowedToRelay()) {
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "Sender IP is allowed to relay. Accept HELO command");
			return 0;
		}
				
		// Check if the HELO command is valid
		if(eemail.getHelloCommand()==null || eemail.getHelloCommand().equalsIgnoreCase("NOT_ASSIGNED") || eemail.getHelloCommand().length()<4) {
			LoggingFW.log(Level.DEBUG_INT, this, "Invalid HELO command found for LCID: " + detail.getLcid());
			return 0;			
		}

		// Check if the sender is on the same network then accept
		if(detail.isSenderOnTheSameNetwork()) {
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "Sender is on the same network. Accept HELO command");
			return 0;
		}

		// Check if the sender is among the trusted ips by SPF then accept
		if(detail.isTrustedBySpf()) {
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "Sender is among trusted domain by SPF. Accept HELO command");
			return 0;
		}

		
		// This relies on the length check above, so substring(4) cannot throw. "EHLO
		// mail.example.com" becomes "mail.example.com" after trim.
		String smtpHeloHost = eemail.getHelloCommand().substring(4); // skip the EHLO or HELO part
		smtpHeloHost = smtpHeloHost.trim();
		
		// Check if HELO host is an IP as opposed to fully qualified domain name
		if(TGlob.isValidIP(PatternUtil.findMatch(smtpHeloHost, "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))) {
			printScoreString(scoreReasons, this.weight, "A FQDN was not used in HELO greeting.");
			LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "A FQDN was not used in HELO greeting - " + eemail.getHelloCommand());
			return this.weight;		
		}
		
		{
			 // Resolve the host name from SMTP HELO string
			String ipFromHeloString = DNSLookup.getInstance().lookupA("", smtpHeloHost);
			// A failed lookup (null, empty, ERROR or NOTFOUND) is retried exactly once before the
			// result is judged.
			if(ipFromHeloString==null || ipFromHeloString.equals("") || ipFromHeloString.equalsIgnoreCase("ERROR") || ipFromHeloString.equalsIgnoreCase("NOTFOUND")) {
				ipFromHeloString = DNSLookup.getInstance().lookupA("", smtpHeloHost);
			}
			if(!TGlob.isValidIP(ipFromHeloString)) {
				printScoreString(scoreReasons, this.weight, "The host name in HELO string does not resolve to a valid IP address.");
				LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "The host name in HELO string does not resolve to a valid IP address - " + eemail.getHelloCommand());
				return this.weight;		
			}

			// Verify Resolve IP in SMTP HELO string matches the sender IP. If they don't that could be SPAM
			String senderIp = detail.getSenderIP();
			int index = ipFromHeloString.lastIndexOf('.');
			// A resolved value with no dot skips the comparison, and the message is accepted.
			if(index>0) {
				if(!senderIp.startsWith(ipFromHeloString.substring(0, index + 1))) { // Check only first 3 octets
					printScoreString(scoreReasons, this.weight, "Resolved IP in HELO string does not match with Sender IP.");
					LoggingFW.log(Level.DEBUG_INT, "HelloInspector", "Resolved IP in HELO string does not match with Sender IP - " + eemail.getHelloCommand());
					return this.weight;				
				}
			}
		}
		
		return 0;
	}

}
