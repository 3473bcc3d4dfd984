package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SmtpQueue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The purpose of this class is to catch any messages that are being sent by a certain sender
 * or to one of the specified recipients, and to forward them to the configured addresses.
 */
public class MessageTracker extends CustomFilter {
	
	/**
	 * Settings are read once from tracking.dat under the config path when the filter is built;
	 * this instance does not see later edits to the file.
	 */
	private Properties properties;
	private boolean enabled = false;

	/**
	 * Constructor - Loads properties 
	 */
	public MessageTracker() {
		// Leaves the filter disabled if the file cannot be read or lacks ForwarderEmail or
		// ForwardTo; only Subject gets a default.
		properties = new Properties();
		try {
			properties.load( new FileInputStream ( AppConfig.getConfigPath() + "tracking.dat"));
			
			if ( properties.getProperty( "ForwarderEmail") == null ) {
				LoggingFW.log( Level.WARN_INT, this, "No values specified for ForwarderEmail. Cannot use Message Tracker.");
				return;
			}
			
			if ( properties.getProperty( "ForwardTo") == null ) {
				LoggingFW.log( Level.WARN_INT, this, "No values specified for ForwardTo. Cannot use Message Tracker.");
				return;
			}
			
			if ( properties.getProperty( "Subject") == null ) {
				LoggingFW.log( Level.WARN_INT, this, "No values specified for Subject. Will set it to a default value.");
				properties.setProperty( "Subject", "Intercepted message");
			}
			enabled = true;
			
		} catch ( IOException e ) {
			LoggingFW.log( Level.ERROR_INT, this, "Message Tracker is enabled but config/tracking.dat file not found.");
		}
			
	}
	
	@Override
	public String getFilterDescription() {
		return "Custom filter for Norvale Corp.";
	}

	@Override
	public String getFilterName() {
		return "Message Tracker";
	}

	@Override
	public int parseMessage(EmailMessage m, StringBuffer htmlBuffer, SMProfile profile, MessageDetail detail) {

		if ( !enabled ) {
			return 0;
		}

		FormattedEmail email = (FormattedEmail) m;
		
		try {
			String[] allRecipients = email.getAllRecipients();
			boolean performAction = false;
			
			// An absent or empty LookupRecipient skips the recipient test; one matching recipient
			// is enough.
			if ( properties.getProperty ( "LookupRecipient") != null && properties.getProperty ( "LookupRecipient").length() > 0 ) {
				for ( int i = 0; i < allRecipients.length; i++ ) {
					if ( PatternUtil.matches( allRecipients[i], properties.getProperty ("LookupRecipient") ) ) {
						performAction = true;
						break;
					}
				}
			} 
			
			// The sender is only checked when no recipient matched
			if ( !performAction && properties.getProperty ( "LookupSender") != null && properties.getProperty ( "LookupSender").length() > 0 ) {
				performAction = PatternUtil.matches( email.getFrom(), properties.getProperty ("LookupSender") );
			}
			
			if ( !performAction ) {
				return 0; // nothing to do
			}
			
			// At this point, we need to blindly forward the message...
			TokenHolder recipients = new TokenHolder( properties.getProperty( "ForwardTo") , "," );
			for ( int i = 0; i < recipients.getTokenCount(); i++ ) {
				String recipient = recipients.getTokenAt( i ).trim();
				
				StringBuffer body = new StringBuffer( 512);
				StringBuffer to = new StringBuffer( 512);
				
				String[] recipientsToUse = email.getAllRecipients();
				// Joins recipients with ", " and no trailing separator, so three recipients give
				// "r1, r2, r3".
				for ( int j = 0; j < recipientsToUse.length; j++ ) {
					if ( j == recipientsToUse.length - 1) {
						to.append( email.getAllRecipients()[j] );
					} else {
						to.append( email.getAllRecipients()[j] ).append( ", " );
					}
				}
				
				body.append( "This is an automatically generated message. The original message is attached.");
				body.append ( "\r\n\r\n").append( "Original Sender: " + email.getFrom() );
				body.append( "\r\n").append( "Original Recipient(s): " + to.toString());
				body.append( "\r\n").append ("Original Subject: " + email.getSubject() );
				
				// A failed forward is logged and the loop moves on, so one bad ForwardTo address
				// stops neither the others nor the score.
				try {
					JavaMailWrapper jmw = new JavaMailWrapper();
					MimeMessage forward = jmw.prepareForward( email.getMimeMessage(), recipient, body.toString() );
					forward.setFrom( new InternetAddress( properties.getProperty ( "ForwarderEmail" ) ) );
					forward.setRecipient( Message.RecipientType.TO, new InternetAddress( recipient) );
					forward.setSubject( properties.getProperty ( "Subject" ) );
					
					String data = JavaMailWrapper.getRfc822String( forward );
					SmtpQueue.getInstance().pushInQueue( new EmailBodyBytes( data.getBytes() ), null);
				} catch ( Exception e ) {
					LoggingFW.log( Level.ERROR_INT, this, "Unable to forward message from MessageTracker. " + e.getMessage() );
				}
			}
				
			// The weight is returned whenever a lookup matched, even if every forward failed.
			printScoreString( htmlBuffer, weight, "Message violates Norvale Corp\'s company policies.");
			return weight; 
		} catch ( Exception e ) {
			// Any other error, such as one from reading the recipients, is logged and the message
			// scores 0.
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage() );
		}
		
		
		return 0;
	}
}
