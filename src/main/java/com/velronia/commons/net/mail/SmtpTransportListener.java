package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.Arrays;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Logs the connection and delivery events of an SMTP transport, naming the SMTP host last set.
 */
public class SmtpTransportListener implements TransportListener, ConnectionListener {

	private static String smtpHost;

	public static void setSmtpHost(String host) {
		smtpHost = host;
	}

	public void opened(ConnectionEvent e) {
		LoggingFW.log(Level.DEBUG_INT, this, "Connected to SMTP server " + smtpHost);
	}

	public void disconnected(ConnectionEvent e) {
		LoggingFW.log(Level.DEBUG_INT, this, "Disconnected from SMTP server " + smtpHost);
	}

	public void closed(ConnectionEvent e) {
		LoggingFW.log(Level.DEBUG_INT, this, "Closed connection to SMTP server " + smtpHost);
	}

	public void messageDelivered(TransportEvent e) {
		LoggingFW.log(Level.DEBUG_INT, this, "Message delivered by " + smtpHost + " to " + addresses(e.getValidSentAddresses()));
	}

	public void messageNotDelivered(TransportEvent e) {
		LoggingFW.log(Level.WARN_INT, this, "Message not delivered by " + smtpHost + ". Invalid: " + addresses(e.getInvalidAddresses())
				+ ", not sent: " + addresses(e.getValidUnsentAddresses()));
	}

	public void messagePartiallyDelivered(TransportEvent e) {
		LoggingFW.log(Level.WARN_INT, this, "Message partially delivered by " + smtpHost + ". Sent: " + addresses(e.getValidSentAddresses())
				+ ", invalid: " + addresses(e.getInvalidAddresses()) + ", not sent: " + addresses(e.getValidUnsentAddresses()));
	}

	private static String addresses(Address[] a) {
		return a == null ? "" : Arrays.toString(a);
	}
}
