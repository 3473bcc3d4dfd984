package com.velronia.commons.util.net.pop3.server;

import java.io.File;
import java.util.List;

/**
 * 
 * Pop3ServerConsumer defines those methods that most POP3 servers
 * would need.
 * 
 */

public interface Pop3ServerConsumer {
    
    /**
     * These constants are used by the authenticate() method to return the 
     * status of the authentication procedure.
     */
    
    int AUTH_RESPONSE_INCORRECT_PASS = 0;
    
    /**
     * AUTH_RESPONSE_OK is the only success value. Any new error code must not reuse 1.
     */
    int AUTH_RESPONSE_OK = 1;
    
    /**
     * authenticate() returns one of these three values. Implementations must not return
     * AUTH_RESPONSE_OK when the username or password is null.
     */
    int AUTH_RESPONSE_UNABLE_TO_LOCK = 2;
    
    /**
     * Closes the session with this particular client.
     */
    
    void close();
    
    /**
     * Deletes the messages with the supplied message numbers.
     */
    
    public void deleteMessages(
        final List messageNumbers
    );
    
    /**
     * Authenticates the username and password.
     * If either username or password is null then 
     * it MUST NOT return AUTH_RESPONSE_OK.
     * 
     * @return AUTH_RESPONSE_OK if successful or one of the error constants.
     */
    
    int authenticate(
            final String username,
            final String password,
            final String clientIPAddr
    );
    
    /**
     * getStatistics returns number of messages and the total 
     * size occupied by those messages.
     * 
     * @return PopStatHolder
     */
    
    public PopStatHolder getStatistics();
    
    /**
     * getMessageList returns a list of messages which match the 
     * supplied message number.
     * 
     * @param messageNumber
     * @return
     */
    
    public List getMessageList(
            final int messageNumber
    );
    
    /**
     * getMessage returns the file holding the supplied message number.
     * 
     * @param messageNumber
     */
    
    public File getMessage(
            final int messageNumber
    );
    
    /**
     * getMessageUID returns a List of the unique IDs 
     * for the supplied message number.
     * 
     * @return
     */
    
    public List getMessageUID(
            final int messageNumber
    );
    
    /**
     * Callback routine used by the POP3 server when it encounters an internal
     * error.
     */
    
    void displayError(
            final String errorCode
    );
}
