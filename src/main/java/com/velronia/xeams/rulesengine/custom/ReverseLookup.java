package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.MXRecord;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.SMFrontResourceHandler;

import java.util.List;

/**
 * Checks if the server sending an email is in the same class C network as one of the
 * MX records of the sender's domain.
 */
public class ReverseLookup extends CustomFilter {

	/**
	 * Compares the class C address of the sender's IP with the class C addresses of the
	 * MX records of the sender's domain.
	 * 
	 * @param m		The instance of EmailMessage to parse.
	 * @return		Returns weight of this filter or 0 if it does not pass this filter.
	 */
	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		FormattedEmail email = (FormattedEmail) m;
		String ip = email.getSendersIP();
		String senderDomain = email.extractDomain();
		
		if ( ip == null || ip.length() == 0) {
			return 0;
		}
		
		if ( senderDomain == null || senderDomain.length() == 0 ) {
			return 0;
		}
		
		// A null or empty MX list for the sender's domain scores 0.
		List mxList = DNSLookup.getAllIpFromMXRecord( "", senderDomain ); 
		if ( mxList == null || mxList.size() == 0 ) {
			return 0;
		}
		
		// Any MX entry in the same class C network as the sender yields the weight; per the
		// description, that weight should be negative to credit such mail.
		for ( int i = 0; i < mxList.size(); i++ ) {
			String networkAddr = TGlob.extractClassCAddress( ((MXRecord)mxList.get( i)).toString() );
			
			// MX entries with no extractable network address are skipped instead of failing the
			// check.
			if ( networkAddr == null || networkAddr.length() == 0 )
				continue;
			
			// The sender's network is the same on every pass, and the comparison is exact string
			// equality.
			String senderNetwork = TGlob.extractClassCAddress( email.getSendersIP() );
			if ( networkAddr.equals( senderNetwork ) ) {
				printScoreString( htmlBuffer, weight, "Sender\'s IP is among the IP listed as MX record for this domain.");
				return weight;
			}
		}
		
		return 0;
		
	}
	
	@Override
	public String getFilterName() {
		return "Reverse IP Lookup (1-way)";
	}
	
	@Override
	public String getFilterDescription() {
		return "This filter checks if the server sending an email also accepts messages for " +
				"the sender\'s domain. Do not put a positive score for this rule - it should " +
				"always be negative so that " + SMFrontResourceHandler.getProductName() + " gives " +
				"credit to such emails";
	}
}
