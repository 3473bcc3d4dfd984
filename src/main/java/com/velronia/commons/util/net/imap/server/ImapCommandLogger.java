/*
 * Passes IMAP traffic to registered ImapLogViewer objects. Each command received or response sent
 * is prefixed with a timestamp and " - ", then given to every viewer in registration order. One
 * shared instance comes from getInstance, so viewers added there see traffic from all callers that
 * use it.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.ArrayList;
import java.util.List;

public class ImapCommandLogger {

    /**
     * Viewers in the order added; a viewer added twice is called twice.
     */
    private List viewers = new ArrayList(10);

    public void addViewer(ImapLogViewer viewer) {
        viewers.add(viewer);
    }


    private static ImapCommandLogger instance = null;

    /**
     * Creates the shared instance on first call; synchronized so that concurrent first calls
     * cannot create two instances.
     */
    public static synchronized ImapCommandLogger getInstance() {
        if (instance == null) {
            instance = new ImapCommandLogger();
        }
        return instance;
    }

    /**
     * Process the given command received from client
     *
     * @param command IMAP command string
     */
    public void fromClient(String command) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TGlob.formatDate(System.currentTimeMillis()));
        buffer.append(" - ");
        buffer.append(command);

        try {
            ImapLogViewer logViewer;
            for (int i = 0; i < viewers.size(); i++) {
                logViewer = (ImapLogViewer)viewers.get(i);
                logViewer.receivedFromClient(buffer.toString());
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so a viewer that throws stops delivery to the viewers
            // after it; the error is logged and not rethrown.
            LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
        }
    }


    /**
     * Record the response, or data, sent to the client
     *
     * @param response Response to client, can be data or response
     */
    public void toClient(String response) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(TGlob.formatDate(System.currentTimeMillis()));
        buffer.append(" - ");
        buffer.append(response);

        try {
            ImapLogViewer logViewer;
            for (int i = 0; i < viewers.size(); i++) {
                logViewer = (ImapLogViewer)viewers.get(i);
                logViewer.sentToClient(buffer.toString());
            }

        } catch (Exception e) {
            // As in fromClient, one failing viewer ends delivery of this response to the remaining
            // viewers.
            LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
        }


    }
}
