package com.velronia.xeams.db;

/**
 * <p/>This class acts a holder of functions that can be used in all SQL Statements
 *
 */

public class DBFunction {

	/**
	 * Accepts a string and generates a hash code for it.
	 * @param s is the string to generate the hash code for
	 * @return hashcode for the string that is passed in
	 */
	public static int getHashCode(String s){
		// Backs the SQL function GETHASH created by DBPatcher; null maps to 0. Name and signature
		// must stay as they are.
		if(s==null)	return 0;
		return s.hashCode();
	}
}
