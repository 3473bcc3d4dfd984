package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MessageSource;

/**
 * This class checks if an email is an NDR - Non-Delivery Report. It helps fending off a Reverse
 * NDR attack. In case of an NDR, MAIL_FROM section of hte SMTP protocol is empty. 
 */
public class NonDeliveryReportFilter extends CustomFilter {

	@Override
	public String getFilterName() {
		return "Non-Delivery Report filter";
	}
	
	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {
		
		// This filter never scores messages whose source is MS_SIMULATION.
		if ( detail.getMessageSource() == MessageSource.MS_SIMULATION) {
			return 0;
		}
		
		// A missing or blank envelope sender, as an NDR carries, earns the full weight; the header
		// From is not checked.
		if ( m.getSmtpMailFrom() == null || m.getSmtpMailFrom().trim().length() == 0 ) {
			printScoreString( htmlBuffer, weight, "Message is a non-delivery report.");
			return weight;
		}
		
		return 0;
	}

	@Override
	public String getFilterDescription() {
		return "This filter checks if an email is an NDR (non-delivery report). Typically, " +
				"you should not enable this filter. However, it is an important filter to enable if you are under a reverse NDR attack" ;
	}
}
