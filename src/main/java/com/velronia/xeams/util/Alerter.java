package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.InvalidPasswordEventListener;
import com.velronia.commons.util.InvalidPasswordMonitor;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import javax.mail.internet.MimeMessage;

/**
 * 
 * Class to handle notifications sent out to the administrator
 */
public class Alerter implements InvalidPasswordEventListener {

	/**
	 * Returns the header text added to the alert email body
	 */
	public String getAlertBodyHeader(){
		// CRLF line endings, as used in email bodies.
		String nl = "\r\n";
		StringBuilder sb = new StringBuilder();
		sb.append("--------------------------------------------").append(nl);
		sb.append("Automatic alert from Xeams - DO NOT reply   ").append(nl);
		sb.append("--------------------------------------------").append(nl);
		sb.append(nl);
		return sb.toString();
	}
	/**
	 * The number of incorrect password attempts after which the IP gets blocked
	 */
	public int getNumberOfAttemptsBeforeBlockingTheIP(){
		// Read from AppConfig on every call, so a changed threshold applies from the next attempt.
		return AppConfig.getInstance().getIncorrectPasswordThreshold();
	}
	
	/**
	 * A user has entered an incorrect password. This routine will take appropriate action
	 * @param userIP IP address the attempt came from
	 * @param userName login that was attempted
	 * @param totalAttempts number of attempts so far
	 * @param source type of the attempt, as understood by InvalidPasswordMonitor
	 */
	public void invalidPasswordEncountered( String userIP, String userName, int totalAttempts, byte source) {
		// Log
		LoggingFW.log( Level.DEBUG_INT, "PWD_SECURITY_ALERTS", "Incorrect password attempted. IP Address: " + userIP + ". Source: " + InvalidPasswordMonitor.getInstance().getTypeDefinition( source) + ". Attempt number " + totalAttempts + ". Login: " + userName);
		// Equality rather than >= means the admin gets one email per block, when the count first
		// reaches the threshold, not on every later attempt.
		if ( totalAttempts == getNumberOfAttemptsBeforeBlockingTheIP()) {
			// Minutes come from the system property invalid.pwd.blocked.time, default 10. Here
			// they only feed the message text, and a non-numeric value makes parseInt throw.
			int timeForBlocking = Integer.parseInt( System.getProperty( "invalid.pwd.blocked.time", "10"));
			String subject = "Automated alert from Xeams - your attention required";
			StringBuilder sb = new StringBuilder();		
			sb.append( getAlertBodyHeader());
			sb.append( "Too many invalid login attempts made from ").append( userIP).append( ". This IP has be blocked for the next ").append( timeForBlocking).append( " minutes.");
			sb.append( " Some from this IP is trying to connect to the ").append( InvalidPasswordMonitor.getInstance().getTypeDefinition( source));
			sb.append( ". Total attempts so far: ").append( totalAttempts);
			sendAlertToAdmin( subject, sb.toString());
			// Log
			LoggingFW.log( Level.DEBUG_INT, "PWD_SECURITY_ALERTS", "Notification email sent to admin for a blocked IP. (" + userIP + ")");			
		}
	}

	/**
	 * Sends an alert to administrator. If queuing the email fails, the error message is logged instead of thrown
	 */
	public void sendAlertToAdmin( String subject, String messageBody) {
		try {
			String adminEmail = AppConfig.getInstance().getAdminEmail();
			// The message is only built here. It is serialized to RFC 822 text and pushed to
			// SmtpQueue, so delivery happens later, outside this call.
			MimeMessage mm = VelroniaMail.sendMessage( "", messageBody, subject, adminEmail, "", "", AppConfig.getInstance().getReportersName(), adminEmail, false, false, null);
			SmtpQueue.getInstance().pushInQueue( new EmailBodyBytes( VelroniaMail.getRfc822String( mm).getBytes()), adminEmail);
		} catch ( VelroniaException se){
			// Only VelroniaException is caught; other exceptions reach the caller.
			LoggingFW.log( Level.ERROR_INT, this, "Unable to send email to queue. " + se.getMessage());
		}
	}

	/**
	 * When a user is blocked, this routine triggers the event and logs it
	 * @param userIP IP address the attempts came from
	 * @param user login that was attempted
	 * @param totalAttempts number of attempts so far
	 * @param source type of the attempt, as understood by InvalidPasswordMonitor
	 */
	public void userBlockedEvent( String userIP, String user, int totalAttempts, byte source) {
		// Only logs the block; no email is sent from here.
		LoggingFW.log( Level.DEBUG_INT, "PWD_SECURITY_ALERTS", "User blocked for attempting too many incorrect passwords. IP address:" + userIP + ". Source: " + InvalidPasswordMonitor.getInstance().getTypeDefinition( source) + ". Attempt number " + totalAttempts + ". Login: " + user);
	}
	
		
}
