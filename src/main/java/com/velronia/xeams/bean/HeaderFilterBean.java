/*
 * Extends the content-filter contract with codes that name which email header a rule inspects, and
 * a display string for the chosen part.
 */
package com.velronia.xeams.bean;

/** Defines structures for header filters (or rules) used for spam control. */
public interface HeaderFilterBean extends ContentFilterBean {
	
	/* Header Part mentioned in email */
	public static final int HPART_DATE = 200;
	public static final int HPART_TO = 201;
	/**
	 * There is no code 202; the values run from 200 to 206 with that gap.
	 */
	public static final int HPART_CC = 203;
	public static final int HPART_BCC = 204;
	public static final int HPART_CONTENT_TYPE = 205;
	public static final int HPART_CUSTOM_HEADER = 206;
	/**
	 * Negative, outside 200 to 206, and distinct from the -1 of OPP_INVALID.
	 */
	public static final int HPART_INVALID = -200;
	
	public static final String HPART_DATE_STR = "Date";
	public static final String HPART_TO_STR = "To";
	public static final String HPART_CC_STR = "CC";
	public static final String HPART_BCC_STR = "BCC";
	public static final String HPART_CONTENT_TYPE_STR = "Content Type";
	public static final String HPART_CUSTOM_HEADER_STR = "Custom Header";
	
	public String getHeaderPartStr();
	
}
