/*
 * Holds a fixed set of HTML named character entities, each stored with its leading ampersand and
 * trailing semicolon, filled once by a static initializer when the class loads. After the last
 * entry is added, the initializer scans the set to record the longest entry's length. Callers test
 * a candidate token with contains and can use getMaxLength to limit how far past an ampersand they
 * look. The set is static, so every caller and every instance shares it, and getEntities iterates
 * over that same set.
 */
package com.velronia.commons.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * This class stores character entities
 * 
 */
public class HtmlCharacterEntities {
	
	
	/**
	 * Lookups are exact and case-sensitive, so "&Agrave;" and "&agrave;" are separate entries.
	 * Iteration order does not follow insertion order.
	 */
	private static Set entities = new HashSet ( 101 ) ;
	/**
	 * Length of the longest entry, delimiters included; with the entries below the scan settles at
	 * 8, for example "&curren;".
	 */
	private static int maxLength = 0; 
	
	static {
		// Entries keep both delimiters, so a lookup must pass the whole token: "&amp;" matches but
		// "amp" or "&amp" does not. Adding an existing entry again has no effect.
		entities.add ( "&quot;" );
		entities.add ( "&apos;" );
		entities.add ( "&amp;" );
		entities.add ( "&lt;" );
		entities.add ( "&gt;" );
		entities.add ( "&nbsp;" );
		entities.add ( "&iexcl;" );
		entities.add ( "&cent;" );
		entities.add ( "&pound;" );
		entities.add ( "&curren;" );
		entities.add ( "&yen;" );
		entities.add ( "&brvbar;" );
		entities.add ( "&sect;" );
		entities.add ( "&uml;" );
		entities.add ( "&copy;" );
		entities.add ( "&ordf;" );
		entities.add ( "&laquo;" );
		entities.add ( "&not;" );
		entities.add ( "&shy;" );
		entities.add ( "&reg;" );
		entities.add ( "&macr;" );
		entities.add ( "&deg;" );
		entities.add ( "&plusmn;" );
		entities.add ( "&sup2;" );
		entities.add ( "&sup3;" );
		entities.add ( "&acute;" );
		entities.add ( "&micro;" );
		entities.add ( "&para;" );
		entities.add ( "&middot;" );
		entities.add ( "&cedil;" );
		entities.add ( "&sup1;" );
		entities.add ( "&ordm;" );
		entities.add ( "&raquo;" );
		entities.add ( "&frac14;" );
		entities.add ( "&frac12;" );
		entities.add ( "&frac34;" );
		entities.add ( "&iquest;" );
		entities.add ( "&times;" );
		entities.add ( "&divide;" );
		entities.add ( "&Agrave;" );
		entities.add ( "&Aacute;" );
		entities.add ( "&Acirc;" );
		entities.add ( "&Atilde;" );
		entities.add ( "&Auml;" );
		entities.add ( "&Aring;" );
		entities.add ( "&AElig;" );
		entities.add ( "&Ccedil;" );
		entities.add ( "&Egrave;" );
		entities.add ( "&Eacute;" );
		entities.add ( "&Ecirc;" );
		entities.add ( "&Euml;" );
		entities.add ( "&Igrave;" );
		entities.add ( "&Iacute;" );
		entities.add ( "&Icirc;" );
		entities.add ( "&Iuml;" );
		entities.add ( "&ETH;" );
		entities.add ( "&Ntilde;" );
		entities.add ( "&Ograve;" );
		entities.add ( "&Oacute;" );
		entities.add ( "&Ocirc;" );
		entities.add ( "&Otilde;" );
		entities.add ( "&Ouml;" );
		entities.add ( "&Oslash;" );
		entities.add ( "&Ugrave;" );
		entities.add ( "&Uacute;" );
		entities.add ( "&Ucirc;" );
		entities.add ( "&Uuml;" );
		entities.add ( "&Yacute;" );
		entities.add ( "&THORN;" );
		entities.add ( "&szlig;" );
		entities.add ( "&agrave;" );
		entities.add ( "&aacute;" );
		entities.add ( "&acirc;" );
		entities.add ( "&atilde;" );
		entities.add ( "&auml;" );
		entities.add ( "&aring;" );
		entities.add ( "&aelig;" );
		entities.add ( "&ccedil;" );
		entities.add ( "&egrave;" );
		entities.add ( "&eacute;" );
		entities.add ( "&ecirc;" );
		entities.add ( "&euml;" );
		entities.add ( "&igrave;" );
		entities.add ( "&iacute;" );
		entities.add ( "&icirc;" );
		entities.add ( "&iuml;" );
		entities.add ( "&eth;" );
		entities.add ( "&ntilde;" );
		entities.add ( "&ograve;" );
		entities.add ( "&oacute;" );
		entities.add ( "&ocirc;" );
		entities.add ( "&otilde;" );
		entities.add ( "&ouml;" );
		entities.add ( "&oslash;" );
		entities.add ( "&ugrave;" );
		entities.add ( "&uacute;" );
		entities.add ( "&ucirc;" );
		entities.add ( "&uuml;" );
		entities.add ( "&yacute;" );
		entities.add ( "&thorn;" );
		entities.add ( "&yuml;" );
		
		// Compute the max length 
		for (Object e : entities) {
			// The cast is needed because the raw Set yields Object; every element added above is a
			// String.
			int len = ((String)e).length();
			// Only the length is kept, so the unordered iteration cannot change the result.
			if ( len > maxLength) maxLength = len;
		}
	}
	
	
	
	/**
	 * Exact, case-sensitive match against the whole string; null simply returns false because
	 * HashSet allows null lookups.
	 */
	public static boolean contains ( String data ) {
		return entities.contains( data );
	}
	
	
	/**
	 * An instance method over the static set, so a caller must construct an object to use it;
	 * removing through this iterator changes lookups for every caller.
	 */
	public Iterator getEntities() {
		return entities.iterator();
	}
	
	
	/**
	 * Returns the maximum length string which is a character entity. Use
	 * this number to pre-determine if one should look for character
	 * entities in a given part text
	 * 
	 * @return
	 */
	public static int getMaxLength() {
		// For example, a scanner that finds '&' needs to read at most 8 characters before giving
		// up on a match.
		return maxLength;
	}
	
	
	
}
