package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.imap.server.ImapLogViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the commands exchanged between client and server, prefixed with the 
 * current time, to the registered LogViewer objects.
 */
public class Pop3CommandLogger {
    
    /**
     * Holds LogViewer objects
     */
    
    private List viewers = new ArrayList(10);
    
    /**
     * Created on the first call to getInstance().
     */
    private static Pop3CommandLogger instance = null;
    
    /**
     * Adds a LogViewer
     * 
     * @param viewer the LogViewer to be added.
     */
    
    public void addViewer(
            final ImapLogViewer viewer
    ) {
        // Viewers are notified in the order added. A viewer added twice gets every line twice.
        viewers.add(viewer);
    }
    
    public static synchronized Pop3CommandLogger getInstance() {
        if (instance == null) {
            instance = new Pop3CommandLogger();
        }
        
        return instance;
    }
    
    /**
     * Traps a comand received from the client and passes it along to 
     * the LogViewer objects.
     */
    
    public void fromClient(
            final String commandString
    ) {
        // Each line is prefixed with the formatted current time and " - ".
        String cmdStr = TGlob.formatDate(System.currentTimeMillis()) + " - " + commandString;
        // An exception from one viewer ends the loop, so the viewers after it miss this line. The
        // exception is logged, not rethrown.
        try {
            for (int i = 0; i < viewers.size(); i++) {
                ImapLogViewer viewer = (ImapLogViewer) viewers.get(i);
                viewer.receivedFromClient(cmdStr);
            }
        } catch (Exception e) {
            LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
        }
    }

    /**
     * Traps a comand sent to the client and passes it along to 
     * the LogViewer objects.
     */
    
    public void toClient(
            final String commandString
    ) {
        // Same format and failure handling as fromClient.
        String cmdStr = TGlob.formatDate(System.currentTimeMillis()) + " - " + commandString;
        try {
            for (int i = 0; i < viewers.size(); i++) {
                ImapLogViewer viewer = (ImapLogViewer) viewers.get(i);
                viewer.sentToClient(cmdStr);
            }
        } catch (Exception e) {
            LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
        }
    }
}
