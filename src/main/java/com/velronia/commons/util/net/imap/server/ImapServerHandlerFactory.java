package com.velronia.commons.util.net.imap.server;

/**
 * This interface enables the system to allow a quick lookup of the implementation of the various calls 
 * dealing with the various elements of a particular mailbox.
 */
public interface ImapServerHandlerFactory {

        /**
         * Create the consumer that handles a user's mailbox.
         * 
         * @return An implementation of ImapServerConsumer 
         */
        ImapServerConsumer createConsumer(); 
}
