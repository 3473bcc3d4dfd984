/*
 * Contract for content filters: constants for the match operator and for the part of a message a
 * filter targets, plus read-only access to a filter's settings.
 */
package com.velronia.xeams.bean;

/** Defines structures for filters (blacklist, whitelist, spam keywords) used for spam control */
public interface ContentFilterBean {
	
	/* Contains Operator */ 
	public static final int OPP_CONTAINS = 1;
	/**
	 * Operator codes run from 1 to 8, and each of them has a matching display string below.
	 */
	public static final int OPP_STARTS_WITH = 2;
	public static final int OPP_ENDS_WITH = 3;
	public static final int OPP_DOES_NOT_CONTAIN = 4;
	public static final int OPP_IS_BLANK = 5;
	public static final int OPP_EQUALS = 6;
	public static final int OPP_REGEX = 7;
	/**
	 * Negative, so it can never collide with a valid operator code.
	 */
	public static final int OPP_INVALID = -1;
	public static final int OPP_WORD = 8;
	
	public static final String OPP_CONTAINS_STR = "Contains";
	public static final String OPP_WORD_STR = "Contains word";
	public static final String OPP_DOES_NOT_CONTAIN_STR = "Does not Contain";
	public static final String OPP_ENDS_WITH_STR = "Ends with";
	public static final String OPP_EQUALS_STR = "Equals";
	public static final String OPP_IS_BLANK_STR = "Is blank";
	public static final String OPP_STARTS_WITH_STR = "Starts with";
	public static final String OPP_REGEX_STR = "Regular expression";
	
	/**
	 * Filter type codes reuse the range 1 to 5, so an int on its own does not say whether it is an
	 * operator or a filter type.
	 */
	public static final int FT_BODY = 1;
	public static final int FT_HEADER = 2;
	public static final int FT_SENDER = 3;
	public static final int FT_SUBJECT = 4;
	public static final int FT_ATTACHMENT = 5;
	
	public String getOperatorString();
	public String getExpirationDateString();
	
	public int getOperator();
	public int getFilterType();

	public boolean isMatchCase();

	public int getWeight();
	
	public String getValue();

}
