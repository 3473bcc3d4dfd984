package com.velronia.commons.util.net.imap.server;

/**
 * Reads the bytes of a message given its messageFileDescription.
 */
public interface ImapFileReader
{
	/**
	 * Called with the message file name held by ImapMessageHolder, turned into a String.
	 */
	byte[] readMessageFile( String messageFileDescription );
}
