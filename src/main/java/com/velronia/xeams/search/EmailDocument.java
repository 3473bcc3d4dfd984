/*
 * Turns a stored message into a Lucene document for the search index. createDocument reads the
 * message file and parses it with FormattedEmail. It adds subject, body, sender, recipient and IP
 * fields that are tokenized for searching. File name, message type and profile id are only stored,
 * so a hit can be mapped back to its file. expandAddresses widens sender and recipient text so
 * parts of an address can be searched on their own.
 */
package com.velronia.xeams.search;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.MessageFileHolder;

import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class EmailDocument {

	/**
	 * Field names shared with EmailSearcher, which queries and reads documents by these keys.
	 */
	public static final String SUBJECT = "subject" ;
	public static final String BODY = "body" ;
	public static final String SENDER = "sender" ;
	public static final String RECIPIENTS = "recipients" ;
	public static final String FILE_NAME = "fileName" ;
	public static final String MSG_TYPE = "msgType" ;
	public static final String PROFILE_ID = "profileId" ;
	public static final String IPADDRESS = "ipaddress" ;
	
	/**
	 * Expands an address list to contain the addresses and the words contained in them
	 * broken down. Returns the list unchanged if it cannot be parsed.
	 */
	private String expandAddresses( String addressList ){
		// Null gives an empty string so callers can concatenate without a check.
		if ( addressList == null ) return "" ;
		
		StringBuffer out = new StringBuffer(512) ;
		try {
			InternetAddress[] iList = InternetAddress.parse ( addressList ) ;
			if ( iList != null ) {
				for ( int i = 0 ; i < iList.length ; i++ ) {
					String address = iList[i].getAddress() ;
					out.append(address).append(" ") ;
					
					address = TGlob.replaceStr(address, "@", " ") ;
					address = TGlob.replaceStr(address, ".", " ") ;
					address = TGlob.replaceStr(address, "_", " ") ;
					
					out.append(address).append(" ") ;
				}
			}
		} catch ( AddressException e ) {
			LoggingFW.log( Level.DEBUG_INT, this, e.getMessage() ) ;
			// On a parse failure the raw text is indexed as is.
			return addressList ;
		}
		return out.toString() ;		
	}
	
	public Document createDocument ( SearchRecordHolder record, int msgType, int profileId ) {
		
		Document doc = new Document() ;
		String recipient ;
		FormattedEmail email ;
		
		// Read the message file from disk
		try { 
			// The message type selects where MessageFileHolder reads the file; a read failure is
			// logged and null returned, so callers must skip null documents.
			email = new FormattedEmail ( MessageFileHolder.getFileContents ( msgType, record.getFileName() ), null, record.getSenderIP(), null, null, false ) ;
		} catch ( IOException e ) {
			LoggingFW.log ( Level.ERROR_INT, this, "Could not read email file " + record.getFileName() + ", MSG Type = " + msgType + ". " + e.getMessage() ) ;
			return null ;
		}
			
		String subject = email.getSubject() ;
		String trimmedBody = email.getTrimmedBody() ;
		
		// Sender address, recipient header value and the senders IP address
		String senderAddress = email.getFromEmail() ;
		// Recipient addresses come from the X-SMRecipient header, with " " as the default, and are
		// joined below with the recipients stored in the search record.
		String smRecipient = email.getHeader("X-SMRecipient"," ") ;
		String senderIP = email.getSendersIP() ;

		// Add Sender
		senderAddress = this.expandAddresses( senderAddress ) ;
		// The address text and display name are joined, and repeated words are then reduced to one
		// occurrence in the field.
		String sender =  senderAddress + " " + email.getFromName() ;
		
		// Remove multiple occurances of same word
		sender = TGlob.removeDuplicatesWords(sender) ;
		
		// Add Recipients
		smRecipient = this.expandAddresses( smRecipient ) ;
		recipient =  smRecipient + " " + record.getRecipients() ;
		
		// Remove multiple occurances of same word
		recipient = TGlob.removeDuplicatesWords(recipient) ;
		
		// Empty strings replace null so each Field receives a value.
		if ( subject == null ) subject = "" ;
		if ( trimmedBody == null ) trimmedBody = "" ;
		if ( sender == null ) sender = "" ;
		if ( recipient == null ) recipient = "" ;
		
		doc.add( new Field( EmailDocument.SUBJECT, subject, Field.Store.YES, Field.Index.TOKENIZED) ) ;
		doc.add( new Field( EmailDocument.BODY, trimmedBody, Field.Store.YES, Field.Index.TOKENIZED) ) ;
		doc.add( new Field( EmailDocument.SENDER, sender, Field.Store.YES, Field.Index.TOKENIZED) ) ;
		doc.add( new Field( EmailDocument.RECIPIENTS, recipient, Field.Store.YES, Field.Index.TOKENIZED) ) ;
		doc.add( new Field( EmailDocument.IPADDRESS, senderIP, Field.Store.YES, Field.Index.TOKENIZED ) ) ;
		
		// Stored but not indexed: these can't be searched, only read back from a hit.
		doc.add( new Field( EmailDocument.FILE_NAME, record.getFileName(), Field.Store.YES, Field.Index.NO) ) ;
		doc.add( new Field( EmailDocument.MSG_TYPE, String.valueOf( msgType ), Field.Store.YES, Field.Index.NO) ) ;
		doc.add( new Field( EmailDocument.PROFILE_ID, String.valueOf( profileId ), Field.Store.YES, Field.Index.NO) ) ;
		
		return doc ;
	}
	
}
