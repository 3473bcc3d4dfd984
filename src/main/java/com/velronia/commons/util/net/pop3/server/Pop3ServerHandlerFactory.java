package com.velronia.commons.util.net.pop3.server;

/**
 * 
 * The POP3 server uses this interface to create a client specific class that 
 * makes the library an extension of the client program. The classes that implement this 
 * interface needs to make no assumption about how many instances of it are created
 * because the library will not implement any reuse algorithm.
 * 
 */

public interface Pop3ServerHandlerFactory {
    
    /**
     * Creates the consumer that serves a newly accepted connection.
     * 
     * @return
     */
    
    public Pop3ServerConsumer createConsumer();
}
