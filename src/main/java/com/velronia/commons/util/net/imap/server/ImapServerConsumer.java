package com.velronia.commons.util.net.imap.server;

import java.util.List;

/**
 * This interface specifies methods that client application must implement. 
 * 
 */

public interface ImapServerConsumer {

        /**
         * This method is used to check if the user credentials are valid. 
         *  
         * @param userName
         * @param password
         * @param remoteAddress IP address of the remote computer
         * 
         * @return <code>true</code> if user name and password is valid, <code>false</code> otherwise.
         */
        boolean login(String userName, String password, String remoteAddress);

        /**
         * This method is invoked when the user access a folder. 
         * 
         * @param folderName 
         * @return the size of the folder
         */
        long handleSELECT(String folderName);

        /**
         * This method is used to add new emails in the specified folder.
         * <BR>
         * The email data should be stored in the given folder 
         * @param folderName
         * @param data 
         * @param flags 
         */
        void appendData( String folderName, String data, List flags); 

        /**
         * Check if additions (appending) is supported in the given folder. 
         * 
         * It is assumed that the <code>login</code> method was previously invoked and that the user name and password is valid 
         * at the time when this method is invoked. 
         */
        boolean isAppendSupportedForTheGivenFolder(String folderName);

        /**
         * Closes the session. When a client closes the socket, this method is also invoked. Implementation of this method must 
         * remove any locks (raised during login, for example, or as a result of accessing a particular folder).
         */
        void logout();

        /**
         * Check the folder for new messages. 
         */
        void handleCHECK();

        /**
         * Return the list of flags that can be used by the client. This method is used to respond to the <code>FLAG</code>
         * command from the client.
         * 
         * @return All flags suppoted by the IMAP server
         */
        String[] getSupportedFlags();

        /**
         * Process the search request. The criteria is built using the <code>ImapSearchHolder</code> class and passed on to
         * this method. Implementation of this method is expected to interact with the underlying database and return the list
         * of all email Ids that match the search criteria
         * 
         * @param subFolderName
         * @param searchHolder
         * @param isUidCommand
         * @return
         */
        long[] handleSEARCH(String subFolderName, ImapSearchHolder searchHolder, boolean isUidCommand);

        /**
         * Process the given copy request (copy emails to a different folder). It is assumed that the source and target folders are
         * within the same root folder. The implementation of this method should open a connection to the underlying data store and
         * complete this COPY operation.
         *
         * @return Number of emails in the <b>destination</b> folder after the copy request is completed.
         */
        int handleCOPY(String destination, long from, long to, boolean uidSet);

        /**
         * Process the STORE request. The same method handles both UID-based and non-UID-based requests. 
         * 
         * @param from
         * @param to
         * @param replace
         * @param flags
         * @param uidSet
         * @param writeToFile
         * @return
         */
        List handleSTORE(long from, long to, boolean replace, List flags, boolean uidSet, boolean writeToFile);

        /**
         * Close the current mailbox.
         */
        void handleCLOSE();

        /**
         * Delete all flagged emails. This method is invoked when the client issues the <code>EXPUNGE</code> command. 
         * 
         * @return list of IDs of emails that have been deleted.
         */
        List handleEXPUNGE();

        /**
         * Return the response to the <code>CAPABILITY</code> command.
         * 
         * @return
         */
        String sendCapability();

        /**
         * Authenticate the client. 
         * 
         * @return
         */
        String handleAuthentication();

        /**
         * Queries the string items of the status of the named mailbox or mailbox folder. The server shall return an untagged STATUS 
         * response from the mailbox or mailbox folder represented by mailbox with the data items as requested. 
         * 
         * @param mailbox that the caller is interested in get more information about
         * @param statusDataItem information that the caller is requesting
         * @return returns the value of that data item
         */
        long getFolderStatus(String mailbox, String statusDataItem);

        /**
         * Updates the given data item for the given mailbox or mailbox folder.
         * 
         * @param mailbox that the caller is interested in update more information about
         * @param statusDataItem the data item to update
         * @param statusValue the new value of the data item
         */
        void setFolderStatus(String mailbox, String statusDataItem, long statusValue);

        /**
         * Creates the named folder 
         * 
         * @param mailboxName that the caller is interested in creating 
         * @return if successful a response to get connection
         */
        String createNewFolder(String mailboxName);

        /**
         * Deletes the named folder 
         * 
         * @param mailboxName that the caller is interested in deleting 
         * @return if successful a response to get connection
         */
        String deleteFolder(String mailboxName);

        /**
         * Renames the named folder to the new name 
         * 
         * @param oldMailboxName that will be renamed 
         * @param newMailboxName new name for the mailbox
         * @return if successful a response to get connection
         */
        String renameFolder(String oldMailboxName, String newMailboxName);

        /**
         * Retrieve the specified parts/headers/body/etc from the mail. 
         */
        List handleFETCH(long start, long end, boolean isUid);

        /**
         * Subscribe caller to the specified mailbox
         * 
         * @param mailboxName name of the mailbox to subscribe to
         * @return if successful a response to get connection
         */
        String subscribe(String mailboxName);

        /**
         * Unsubscribe caller to the specified mailbox
         * 
         * @param mailboxName name of the mailbox to unsubscribe
         * @return if successful a response to get connection
         */
        String unsubscribe(String mailboxName);

        /**
         * Returns a list of folders that the user is subscribe to
         * 
         * @param reference 
         * @param mailboxName 
         * @return list of mailboxes the caller is subcribed to. 
         */
        List getSubscribedFolderList(String reference, String mailboxName);

        /**
         * Returns a list of folders that the user is can have access to
         * 
         * @param reference 
         * @param mailboxName 
         * @return list of mailboxes the caller can have access to
         */
        List getAvailableFolderList(String reference, String mailboxName);

        /**
         * Each accepted connection gets its own consumer from
         * ImapServerHandlerFactory.createConsumer. Per-session state such as the login or the
         * selected folder can therefore live in the implementation's fields.
         */
        void displayError(String string);


}
