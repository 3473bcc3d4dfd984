/*
 * Searches one profile's per-day Lucene indexes over a range of days and returns matching messages
 * as MessageFileHolder objects. Each search gathers the index directories for the requested days
 * and message types and opens them together as one MultiReader. It queries one or two
 * EmailDocument fields and maps each hit back to its file through the stored file name and type.
 * Addresses added with addUserEmailForFiltering restrict results to mail the user received or
 * sent. Failures are logged and yield fewer results rather than an exception.
 */
package com.velronia.xeams.search;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class EmailSearcher {

	/*
	 * When supplied with users email address, we should only show search results
	 * that contain his/her email addresses.
	 */
	private Set userEmails = new HashSet() ;
	
	public EmailSearcher () {
	}
	
	public void addUserEmailForFiltering ( String userEmail ) {
		// Null or empty addresses are ignored; stored lower-cased to match the lower-cased
		// comparisons in matchesUserFilter.
		if ( userEmail == null || userEmail.isEmpty() ) return ; 
		userEmails.add(userEmail.toLowerCase()) ;
	}
	
	
	
	/**
	 * Opens each directory separately so one corrupt or unreadable index is logged and left out
	 * instead of failing the whole search.
	 */
	private MultiReader openIndexReaders ( List indexFiles ) {
		
		List openedList = new ArrayList ( indexFiles.size() ) ; 
		IndexReader reader ;
		for ( int i = 0 ; i < indexFiles.size() ; i++ ) {
			File indexFile = (File) indexFiles.get(i) ;
			try {
				reader = IndexReader.open( indexFile ) ;
				openedList.add( reader ) ;
			} catch ( CorruptIndexException e ) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
			} catch (IOException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
			}
		}
		IndexReader[] readers = new IndexReader[openedList.size()] ;
		for ( int i = 0 ; i < readers.length ; i++ ) readers[i] = (IndexReader) openedList.get(i) ;
		
		return new MultiReader ( readers ) ;
	}
	
	private boolean matchesUserFilter ( MessageFileHolder holder ) {
		// If no user email is supplied, then show everything
		if ( userEmails == null || userEmails.size() == 0 ) return true ;
		
		// If user recpients contains any of the email address provided, then
		// return true
		Iterator recList = TGlob.csvToList( holder.getEnvelopeRecipient().toLowerCase() ).iterator() ;
		String recipient ;
		while ( recList.hasNext() ) {
			recipient = (String) recList.next() ;
			if ( userEmails.contains( recipient.trim() ) ) return true ;
		}
		
		// Otherwise show the email only if the user sent it
		if ( holder.getFrom() != null && userEmails.contains( holder.getFrom().toLowerCase() ) ) return true ;
		
		return false ;
	}
	
	/**
	 * Lists existing index directories for duration consecutive days starting at dateInput;
	 * missing directories are skipped, and a duration of 0 or less yields an empty list.
	 */
	private static List collectIndexFiles( Date dateInput, int duration, int msgType, int profileId ) {
		List out = new ArrayList() ;
		
		String date ;
		String directory ;
		File indexFile ;
		
		GregorianCalendar calendar = new GregorianCalendar() ;
		calendar.setTime( dateInput ) ;
		
		for ( int i = 1 ; i <= duration ; i++ ) {
			// The date string is taken before the calendar advances, so the first day is dateInput
			// itself; with duration 3 the days are dateInput and the two after it.
			date = TGlob.calculateDateString( calendar.getTime() ) ;
			calendar.add ( Calendar.DATE, 1 ) ;
			
			if ( msgType == RulesProfile.ALL_MESSAGE_TYPES ) {
				// Type 6 collects the indexes of types 1, 2 and 0
				directory = IndexBuilder.getIndexDirectory( date, profileId, RulesProfile.GOOD ) ;
				indexFile = new File( directory ) ;
				if ( indexFile.exists() ) out.add( indexFile ) ;
				
				directory = IndexBuilder.getIndexDirectory( date, profileId, RulesProfile.POSSIBLE_SPAM ) ;
				indexFile = new File( directory ) ;
				if ( indexFile.exists() ) out.add( indexFile ) ;
				
				directory = IndexBuilder.getIndexDirectory( date, profileId, RulesProfile.SPAM ) ;
				indexFile = new File( directory ) ;
				if ( indexFile.exists() ) out.add( indexFile ) ;

			} else {
				// Any other type reads only its own index directory.
				directory = IndexBuilder.getIndexDirectory( date, profileId, msgType ) ;
				indexFile = new File( directory ) ;
				if ( indexFile.exists() ) out.add( indexFile ) ;	
			}
			
			
		}

		return out ;
	}
	
	
	/**
	 * searchIP, searchRecipients and searchSender differ only in the default field passed to
	 * searchField.
	 */
	public List searchIP ( Date dateInput, int duration, String searchTerm, int msgType, int profileId ) {
		return searchField( dateInput, duration, searchTerm, msgType, profileId, EmailDocument.IPADDRESS ) ;
	}
	
	
	
	public List searchRecipients ( Date dateInput, int duration, String searchTerm, int msgType, int profileId ) {
		return searchField( dateInput, duration, searchTerm, msgType, profileId, EmailDocument.RECIPIENTS ) ;
	}
	
	public List searchSender ( Date dateInput, int duration, String searchTerm, int msgType, int profileId ) {
		return searchField( dateInput, duration, searchTerm, msgType, profileId, EmailDocument.SENDER ) ;
	}
	
	
	public List searchSenderAndRecipients( Date dateInput, int duration, String searchTerm, int msgType, int profileId ) {
		String fileName ;
		
		List out = new ArrayList(100) ;

		// Open each days index
		IndexSearcher searcher ;
		// Reader and searcher are opened before the try, so the finally block below closes them
		// whether or not the search succeeds.
		List files = collectIndexFiles ( dateInput, duration, msgType, profileId ) ;
		MultiReader reader = this.openIndexReaders( files ) ;
		searcher = new IndexSearcher( reader ) ;
		
		StandardAnalyzer analyzer = new StandardAnalyzer();
		
		
		// Create multi-field query parser and execute search
		String[] query = new String[2] ;
		String[] fields = new String[2] ;
		fields[0] = EmailDocument.SENDER ;
		fields[1] = EmailDocument.RECIPIENTS ;
		
		// For terms that are not email addresses, replace . with /.
		if ( JavaMailWrapper.isValidEmail( searchTerm ) == false ) searchTerm = TGlob.replaceStr( searchTerm, ".", "/." , true ) ;
		query[0] = searchTerm ;
		query[1] = searchTerm ;
		
		Hits hits = null ;
		try {
			// The static parse builds one query per field and combines them so a match in either
			// sender or recipients is a hit.
			hits = searcher.search(MultiFieldQueryParser.parse( query, fields, analyzer)) ;
			
			// Process search results
			for (int i = 0 ; i < hits.length(); i++) {
				Document doc = null ;
				try {
					doc = hits.doc(i);
					fileName = doc.get(EmailDocument.FILE_NAME) ;
					String storedMsgType = doc.get(EmailDocument.MSG_TYPE) ;
					
					// Filter from results if the email is not for the end user
					MessageFileHolder holder = new MessageFileHolder ( fileName, Integer.parseInt(storedMsgType) ) ;
					if ( this.matchesUserFilter( holder ) ) out.add( holder ) ;

				} catch ( Exception e2 ) {
					LoggingFW.log( Level.ERROR_INT, this, e2.getMessage(), e2 ) ;
				}
			}
			
		} catch (ParseException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ;
		} catch ( IOException e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ;
			
		} finally {
			// An IndexSearcher built on a given reader does not close that reader, so both are
			// closed, each in its own try so a failure on one doesn't skip the other.
			try { searcher.close() ; } catch ( IOException e ) { LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ; }
			try { reader.close() ; } catch ( IOException e ) { LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ; }
		}
	    	    
		return out ;
	}	

	
	/**
	 * Unlike searchSenderAndRecipients, the term goes to the parser unchanged, and a match in
	 * either subject or body is a hit.
	 */
	public List searchSubjectAndBody ( Date dateInput, int duration, String searchTerm, int msgType, int profileId ) {
		String fileName ;
		
		List out = new ArrayList(100) ;

		// Open each days index
		IndexSearcher searcher ;
		List files = collectIndexFiles ( dateInput, duration, msgType, profileId ) ;
		MultiReader reader = this.openIndexReaders( files ) ;
		searcher = new IndexSearcher( reader ) ;
		
		StandardAnalyzer analyzer = new StandardAnalyzer();
		
		// Create multi-field query parser and execute search
		String[] query = new String[2] ;
		String[] fields = new String[2] ;
		fields[0] = EmailDocument.SUBJECT ;
		fields[1] = EmailDocument.BODY ;
		query[0] = searchTerm ;
		query[1] = searchTerm ;
		
		Hits hits = null ;
		try {
			hits = searcher.search(MultiFieldQueryParser.parse( query, fields, analyzer)) ;
			
			// Process search results
			for (int i = 0 ; i < hits.length(); i++) {
				Document doc = null ;
				try {
					doc = hits.doc(i);
					fileName = doc.get(EmailDocument.FILE_NAME) ;
					String storedMsgType = doc.get(EmailDocument.MSG_TYPE) ;
					
					// Filter from results if the email is not for the end user
					MessageFileHolder holder = new MessageFileHolder ( fileName, Integer.parseInt(storedMsgType) ) ;
					if ( this.matchesUserFilter( holder ) ) out.add( holder ) ;

					
				} catch ( Exception e2 ) {
					LoggingFW.log( Level.ERROR_INT, this, e2.getMessage(), e2 ) ;
				}
			}
			
		} catch (ParseException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ;
		} catch ( IOException e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ;
			
		} finally {
			try { searcher.close() ; } catch ( IOException e ) { LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ; }
			try { reader.close() ; } catch ( IOException e ) { LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ; }
		}
	    	    
		return out ;
	}


	/**
	 * Shared body of the single-field searches; hits are mapped and filtered the same way as in
	 * the two multi-field searches.
	 */
	private List searchField( Date dateInput, int duration, String searchTerm, int msgType, int profileId, String fieldName ) {
		String fileName ;
		
		List out = new ArrayList(100) ;

		// Open each days index
		IndexSearcher searcher ;
		List files = collectIndexFiles ( dateInput, duration, msgType, profileId ) ;
		
		MultiReader reader = this.openIndexReaders( files ) ;
		searcher = new IndexSearcher( reader ) ;
		StandardAnalyzer analyzer = new StandardAnalyzer();

		
		Hits hits = null ;
		try {
			
			// Terms without a field prefix search fieldName; a term written as field:value targets
			// that field instead, following Lucene query syntax.
			QueryParser parser = new QueryParser( fieldName, analyzer );
			// A term the parser rejects is logged below and gives an empty list.
			Query query = parser.parse( searchTerm ) ;
			hits = searcher.search( query ) ;
			
			// Process search results
			for (int i = 0 ; i < hits.length(); i++) {
				Document doc = null ;
				try {
					doc = hits.doc(i);
					fileName = doc.get(EmailDocument.FILE_NAME) ;
					String storedMsgType = doc.get(EmailDocument.MSG_TYPE) ;
					
					// Filter from results if the email is not for the end user
					MessageFileHolder holder = new MessageFileHolder ( fileName, Integer.parseInt(storedMsgType) ) ;
					if ( this.matchesUserFilter( holder ) ) out.add( holder ) ;
					
				} catch ( Exception e2 ) {
					LoggingFW.log( Level.ERROR_INT, this, e2.getMessage(), e2 ) ;
				}
			}

		} catch (ParseException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ;
		} catch ( IOException e ) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ;
			
		} finally {
			try { searcher.close() ; } catch ( IOException e ) { LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ; }
			try { reader.close() ; } catch ( IOException e ) { LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e ) ; }
		}

		return out ;
		
	}
}
