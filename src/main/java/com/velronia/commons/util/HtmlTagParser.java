package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.html.parser.ParserDelegator;

/**
 * 
 * This class is used to extract HTML tag and tag values from HTML text
 * 
 */
public class HtmlTagParser {

	public static void main(String[] args) {
        
        String htmlStr = "<a href=\"http://67\"><img WIDTH=\"230\" src=\"http://th13clicks.com/oc/113/11301/pic_8.gif\" alt=\"\" height=\"27\" border=\"0\"></a>";
		HtmlTagParser t = new HtmlTagParser();
		
		
		try {
			List list = t.getTagAttribute(htmlStr, "img", "width");
			if ( list == null ) System.out.println( "Not found.");
			else System.out.println( TGlob.listToCSV(list ) );
            
			// The input is doubled so that the second lookup sees two matching tags.
			htmlStr = htmlStr + "\r\n" + htmlStr;
			list = t.getTagAttribute(htmlStr, "a", "href");
			if ( list == null ) System.out.println( "Not found.");
			else System.out.println( TGlob.listToCSV(list ) );
			
		}
		catch ( VelroniaException e ) {
			e.printStackTrace();
		}
		

	}
	
	
	/**
	 * 
	 * @param html			HTML text that needs to be parsed
	 * @param tagName		Name of the HTML tag name we are looking for
	 * @param attributeName Attribute whose value we are interested in
	 * @return
	 * @throws VelroniaException
	 */
	public List getTagAttribute ( String html, String tagName, String attributeName ) throws VelroniaException {
		ParserDelegator delegator = new ParserDelegator ();
		StringReader stringReader = new StringReader( html );
		TagAttributeCollector collector = new TagAttributeCollector( this, tagName, attributeName ); 

		try {
			// Passing false keeps charset directives active, so a charset change in the HTML can
			// surface as an IOException.
			delegator.parse( stringReader, collector, false);
			return collector.attributes ;
		}
		catch ( IOException e ) {
			// I/O failures are rethrown wrapped, with the cause kept.
			throw new VelroniaException ( e.getMessage(), e ) ;
		}
		catch ( Throwable e ) { // may happen if the HTML is wrong
			LoggingFW.log( Level.WARN_INT, this, "Could not parse: tagName " + tagName + ", attributeName = " + attributeName + ", html: " + html  ) ;
			return new ArrayList ( 1 ) ;
		}
	}
	
}
