/*
 * Keeps a list of FAQ link entries built from a pipe-delimited text file and hands out the entries
 * of one category on request. The list is loaded when the lazily created shared instance is built,
 * and loadUrls can be called again to refresh it. A successful download is also saved as a local
 * copy, and that copy is read instead when a later download fails.
 */
package com.velronia.xeams.bean;

import app.profile.ContentFetcher;
import app.profile.ProductInfo;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import app.common.Tokenizer;
import app.common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FAQHandler {
	
	private List<UrlAnchorHolder> urlAnchors = new ArrayList<UrlAnchorHolder>( 50 );
	private static FAQHandler instance = null;
	
	private FAQHandler()
	{
		loadUrls();
	}
	
	public static FAQHandler getInstance()
	{
		if ( instance == null )
		{
			instance = new FAQHandler();
		}
		return instance;
	}
	
	/**
	 * Appends matches to the caller's list without clearing it first; categories are compared
	 * ignoring case.
	 */
	public void displayFAQ( List<UrlAnchorHolder> list, String category ) {
		
		for ( int i = 0; i < urlAnchors.size(); ++i )
		{
			if ( urlAnchors.get( i ).getCategory().equalsIgnoreCase( category ) )
			{
				list.add( urlAnchors.get( i ) );
			}
		}
	}
	
	public void loadUrls()
	{
		String localFilename = AppConfig.getConfigPath() + "faqListUrl.txt";
		String bodyOfFile;
		String line;
		LineNumberReader lnr;
		Tokenizer st;
		Tokenizer st2;
		File f;

		
		f = new File( localFilename );
		
		try {	
			// A null or empty download counts as a failed one, so it also leads to the local-file
			// fallback.
			if ( (bodyOfFile = ContentFetcher.fetchContent( ProductInfo.getFaqListUrl() )) == null || bodyOfFile.isEmpty() )
			{
				throw new VelroniaException( "Unable to download FAQ list" );
			}
			
			CommonUtils.saveToFile( f, bodyOfFile );
		} catch (VelroniaException ste) {
		
			LoggingFW.log( 40000, this, "Could not load FAQ urls from "
							+ ProductInfo.getFaqListUrl() + ". Will try reading from a local file." );
			
			// Try reading from local file
			if ( f.exists() )
			{
				try {
					bodyOfFile = CommonUtils.getFileContents( f );	
				} catch (IOException e) {
					LoggingFW.log( 40000, this, e.getMessage(), e );	
					return;
				}
			}
			else
			{
				LoggingFW.log( 40000, this, "Local file was not found either. Could not load FAQ lists." );
				return;
			}			
		}
		
		// The list is cleared only once content is in hand, so a failed load keeps the entries
		// loaded earlier.
		urlAnchors.clear();
		
		lnr = new LineNumberReader( new StringReader( bodyOfFile ) );
		
		while (true)
		{
			try {
				line = lnr.readLine();
				
				if ( line == null )
				{
					break;
				}
				
				if ( line.trim().startsWith( "#" ) )
				{
					continue;
				}
				
				st = new Tokenizer( line, "|" );
				// Lines that do not have exactly three fields are skipped without notice; a first
				// field of "a:b" yields two entries that share the second and third fields.
				if ( st.countTokens() == 3 )
				{
					String anchorString = st.getToken( 0 );
					st2 = new Tokenizer( anchorString, ":" );
					
					for ( int i = 0; i < st2.countTokens(); ++i )
					{
						UrlAnchorHolder uah = new UrlAnchorHolder( st2.getToken( i ), st.getToken( 1 ), st.getToken( 2 ), false );
						urlAnchors.add( uah );
					}					
				}
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e );
				return;
			}
		}
	}

}
