/*
 * Keeps IMAP messages unread on the server. On each flag-change event it clears the SEEN flag if
 * it is set. If checking or clearing the flag fails, it logs the error together with all of that
 * message's headers.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.Enumeration;

import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;

/**
 * Listens for flag changes on IMAP messages and clears the SEEN flag again
 * when it was set.
 */
public class VelroniaMailMessageChangeEvent implements MessageChangedListener{

	public void messageChanged(MessageChangedEvent event) {
		if (event.getMessageChangeType() == MessageChangedEvent.FLAGS_CHANGED ) {
			Message m = event.getMessage();
			if (m == null) {
				return;
			}
			try {
				// Only a set SEEN flag is cleared. A later event for a message that is already
				// unread therefore makes no further call to the server.
				if (!m.isSet(Flags.Flag.SEEN)) {
					return;  // <-----
				}
				m.setFlag(Flags.Flag.SEEN, false);	    
			} catch (MessagingException e) {			
				// Collect the headers for the log
				StringBuffer sb = new StringBuffer(2048);
				// Header collection has its own try, so if it fails the flag error is still logged
				// below.
				try {
					Enumeration enumeration = m.getAllHeaders();
					while (enumeration.hasMoreElements()) {
						Header h = (Header)enumeration.nextElement();
						sb.append(h.getName()).append(" = ").append(h.getValue()).append("\r\n");
					}					
				} catch (Exception ex) {					
					LoggingFW.log(Level.ERROR_INT, this, "Unable to get the freeking headers from message. " + ex.getMessage());
				}
				LoggingFW.log(Level.ERROR_INT, this, " UNABLE to get the Message Flag Status. " + e.getMessage() + "\r\n\r\nMessage Headers\r\n-----------------\r\n" + sb.toString());
			}
		}
	}
	
	@Override
	public void finalize() {
		LoggingFW.log(Level.DEBUG_INT, this, " MessageChangeListener is Removed Finalized Called ");		
	}
}
