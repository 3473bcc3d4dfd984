package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.ArrayList;

import javax.mail.MessagingException;

/**
 * Builds the list of relay IPs from an email's Received headers.
 */
public class EmailTracer {
    private FormattedEmail formattedEmail;

    public EmailTracer( byte[] email ) {
        formattedEmail = new FormattedEmail( email );
    }


    public EmailTracer( FormattedEmail email ) {
        this.formattedEmail = email;
    }


    public ArrayList trace() {
        ArrayList origin = new ArrayList(10);

        try {
            // Get all 'Received' headers
            String headers[] = formattedEmail.getMimeMessage().getHeader( "Received" );

            // Empty list if there are no such headers
            if(headers == null)
            {
                return origin;
            }

            // Go to each header and filter out the IP Address
            int ii = headers.length-1;
            // Each hop adds its Received header above the existing ones, so walking from the last
            // header lists hops from the earliest relay to the receiving server.
            for( ; ii>=0; ii-- ) {
                String ip = formattedEmail.parseIP( headers[ii] );

                // Add the header to the list
                if( ip != null && ip.length() > 0) {
                    origin.add( new TraceRecord( headers[ii], ip ));
                }
            }

            return origin;
        }
        catch( MessagingException me ) {
            // On failure the empty list is returned, never null.
            LoggingFW.log( Level.WARN_INT, this, "Unable to retrieve Recieved Headers from an email. " + me.getMessage() );
        }

        return origin;
    }

}
