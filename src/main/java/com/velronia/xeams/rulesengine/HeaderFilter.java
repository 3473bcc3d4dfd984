package com.velronia.xeams.rulesengine;

/**
 * Content filter that looks at a specific part of the message header.
 */
public class HeaderFilter extends ContentFilter {

	/**
	 * Header parts. These numbers are for easy numerical comparison.
	 */
	public final static int HPART_DATE = 200;
	public final static int HPART_TO = 201;
	public final static int HPART_CC = 203;
	public final static int HPART_BCC = 204;
	public final static int HPART_CONTENT_TYPE = 205;
	public final static int HPART_CUSTOM_HEADER = 206;
	public final static int HPART_INVALID = -200;

	/**
	 * String for each header part.
	 */
	public final static String HPART_DATE_STR = "Date";
	/**
	 * setHeaderPartStr accepts exactly these case-sensitive strings, so renaming one changes which
	 * stored configuration values parse.
	 */
	public final static String HPART_TO_STR = "To";
	public final static String HPART_CC_STR = "CC";
	public final static String HPART_BCC_STR = "BCC";
	public final static String HPART_CONTENT_TYPE_STR = "Content Type";
	public final static String HPART_CUSTOM_HEADER_STR = "Custom Header";

	private int headerPart;

	public HeaderFilter() {
		super();
	}
	public HeaderFilter(String aValue, int aFilterOperator, int aFilterOption) {
		super(aValue, aFilterOperator, aFilterOption);
	}

	/**
	 * Builds a blank instance and lets copy fill it, so any field that copy does not handle is
	 * lost when cloning.
	 */
	public Object clone() {
		HeaderFilter clone = new HeaderFilter();
		clone.copy(this);
		return clone;
	}

	public void copy(ContentFilter aRule) {
		if (aRule instanceof HeaderFilter) {
			HeaderFilter theRuleToCopy = (HeaderFilter) aRule;
			// A source that is not a HeaderFilter leaves headerPart unchanged; the parent fields
			// are copied in either case.
			headerPart = theRuleToCopy.getHeaderPart();
		}
		super.copy(aRule);
	}

	/**
	 * Equal when the parent filter is equal and both look at the same header part.
	 */
	public boolean equalsOld(Object anotherObj) {
		if ((anotherObj instanceof HeaderFilter) == false) {
			return false;
		}

		if (super.equals(anotherObj)) {
			HeaderFilter theOther = (HeaderFilter) anotherObj;

			if (theOther.headerPart == this.headerPart) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Numeric identifier of this kind of filter.
	 */
	public int getFilterType() {
		return 2;
	}

	/**
	 * These Strings are used for storing configuration.
	 */
	public String getFilterTypeStr() {
		return "header";
	}

	/**
	 * Part of header it is looking for.
	 */
	public int getHeaderPart() {
		return headerPart;
	}

	/**
	 * String for the headerPart. For better readability for humand beings.
	 */
	public String getHeaderPartStr() {
		// A headerPart of 0 (never set), HPART_INVALID or any other unlisted code yields "Invalid
		// header".
		switch (headerPart) {
			case HPART_DATE:
				return HPART_DATE_STR;
			case HPART_TO:
				return HPART_TO_STR;
			case HPART_CC:
				return HPART_CC_STR;
			case HPART_BCC:
				return HPART_BCC_STR;
			case HPART_CONTENT_TYPE:
				return HPART_CONTENT_TYPE_STR;
			case HPART_CUSTOM_HEADER:
				return HPART_CUSTOM_HEADER_STR;
		}
		return "Invalid header";
	}

	public void setHeaderPartStr(String aPartStr) {
		// Unrecognised text leaves headerPart as it was, and a null argument throws
		// NullPointerException.
		if (aPartStr.equals(HPART_BCC_STR))
			headerPart = HPART_BCC;
		else if (aPartStr.equals(HPART_CC_STR))
			headerPart = HPART_CC;
		else if (aPartStr.equals(HPART_TO_STR))
			headerPart = HPART_TO;
		else if (aPartStr.equals(HPART_DATE_STR))
			headerPart = HPART_DATE;
		else if (aPartStr.equals(HPART_CUSTOM_HEADER_STR))
			headerPart = HPART_CUSTOM_HEADER;
		else if (aPartStr.equals(HPART_CONTENT_TYPE_STR))
			headerPart = HPART_CONTENT_TYPE;

	}

	/**
	 * Sets which part of header it is looking for.
	 */
	public void setHeaderPart(int aPart) {
		headerPart = aPart;
	}

}
