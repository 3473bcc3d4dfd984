package com.velronia.commons.util.net.imap.server;

/**
 * Lines arrive already prefixed with a timestamp by ImapCommandLogger.
 */
public interface ImapLogViewer {

    /**
     * @param command IMAP command received from the client
     */
    void receivedFromClient(String command);


    /**
     * @param response We send to client
     */
    void sentToClient(String response);

}
