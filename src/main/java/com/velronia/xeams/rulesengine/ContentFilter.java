package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Content filter
 */

public abstract class ContentFilter implements Cloneable, Comparable {
	// These are the operators that will be used by filter
	public static final int OPP_CONTAINS = 1;
	/**
	 * Integer operator codes. getOperatorString turns them into the text constants below.
	 */
	public static final int OPP_STARTS_WITH = 2;
	public static final int OPP_ENDS_WITH = 3;
	public static final int OPP_DOES_NOT_CONTAIN = 4;
	public static final int OPP_IS_BLANK = 5;
	public static final int OPP_EQUALS = 6;
	public static final int OPP_REGEX = 7;
	/**
	 * Returned by getOperatorInt for text it does not recognize.
	 */
	public static final int OPP_INVALID = -1;
	public static final int OPP_WORD = 8;

	// To convert from string to integer
	public static final String OPP_CONTAINS_STR = "Contains";
	/**
	 * getOperatorInt matches these strings exactly and case-sensitively.
	 */
	public static final String OPP_WORD_STR = "Contains word";           // the operator that matches whole word
	public static final String OPP_DOES_NOT_CONTAIN_STR = "Does not Contain";
	public static final String OPP_ENDS_WITH_STR = "Ends with";
	public static final String OPP_EQUALS_STR = "Equals";
	public static final String OPP_IS_BLANK_STR = "Is blank";
	public static final String OPP_STARTS_WITH_STR = "Starts with";
	public static final String OPP_REGEX_STR = "Regular expression";

	public static final int FT_BODY = 1; // body of the email message
	public static final int FT_HEADER = 2; // header of the email message
	public static final int FT_SENDER = 3; // Sender of the email message
	public static final int FT_SUBJECT = 4; // Subject of the email message

	public static final int FT_ATTACHMENT = 5; // Attachment of the email message

	/**
	 * Filters built without an operator argument use whole-word matching.
	 */
	protected int operator = OPP_WORD; // operator as defined in this class

	protected boolean matchCase = false; // is this case sensitive?
	protected int weight = 50;
	protected String value;
	protected long lastModified; // Last modification time

	/**
	 * Zero reads as user defined, because getOrigin stores 1 in place of 0 on first read.
	 */
	protected int origin = 0; // 0 = undefined, 1 = user defined

	/**
	 * Zero means no expiration, and getExpirationDateString returns null for it.
	 */
	protected long expirationDate = 0; // Date on which the filter is inactivated, 0 for none

	/**
	 * This will create a blank filter that can be populated later.
	 */
	public ContentFilter() {
		weight = 50;
		expirationDate = 0;
	}

	/**
	 * Constructor
	 * @param value
	 * @param weight
	 */
	public ContentFilter(String value, int weight) {
		this.weight = weight;
		this.value = value;
		expirationDate = 0;
	}

	/**
	 * Constructor
	 * @param value
	 * @param weight
	 * @param operator
	 */
	public ContentFilter(String value, int weight, int operator) {
		this.value = value;
		this.weight = weight;
		this.operator = operator;
		expirationDate = 0;
	}

	/**
	 * Copy the contents of the ContentFilter passed into this object. This method
	 * will not clone the object.
	 */
	public void copy(ContentFilter f) {
		// Origin is read through getOrigin, so a source origin of 0 becomes 1 on both objects.
		// matchCase is read through isMatchCase, so a regex source copies false.
		operator = f.getOperator();
		value = f.getValue();
		weight = f.getWeight();
		origin = f.getOrigin();
		matchCase = f.isMatchCase();
		// lastModified is not copied.
		expirationDate = f.expirationDate;
	}

	@Override
	public abstract Object clone();

	/**
	 * @param cf -- the object to be compared
	 * @return lexicographically compare the values
	 */
	public int compareTo(ContentFilter cf) {
		try {
			// Orders by value ignoring case, so "Abc" and "abc" compare as 0 while equals treats
			// them as different. A null value throws NullPointerException.
			return value.compareToIgnoreCase(cf.value);
		} catch (ClassCastException cce) {
			LoggingFW.log(Level.ERROR_INT, this, "The compared object is of different type");
			return -1;
		}
	}

	@Override
	public boolean equals(Object obj) {
		/*
		 * Note that we are comparing instance type as ContentFilter and not
		 * of the particular class. This is to allow checking for derived classes.
		 */

		// Check if obj is of same type.
		if (!(obj instanceof ContentFilter)) {
			return false;
		}
		ContentFilter co = (ContentFilter) obj;
		return co.value.equals(value);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public boolean isMatchCase() {
		// A regex operator always reports case-insensitive. The stored flag is kept, so switching
		// to another operator brings it back.
		if (operator == OPP_REGEX) {
			return false;
		} else {
			return matchCase;
		}
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public String getExpirationDateString() {
		if (expirationDate == 0) {
			return null;
		} else {
			return TGlob.formatDateOnly(expirationDate);
		}
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Returns a unique number that identifies the type of filter.
	 */
	public abstract int getFilterType();

	/**
	 * Returns the filter type as a human readable string.
	 */
	public abstract String getFilterTypeStr();

	public int getOperator() {
		return operator;
	}

	/**
	 * @param operatorV - the operator String
	 * @return the operator as int, or OPP_INVALID if not recognized.
	 */
	public static int getOperatorInt(String operatorV) {
		// Exact, case-sensitive comparison against the text constants. A null argument throws
		// NullPointerException.
		if (operatorV.equals(OPP_CONTAINS_STR)) {
			return OPP_CONTAINS;
		} else if (operatorV.equals(OPP_DOES_NOT_CONTAIN_STR)) {
			return OPP_DOES_NOT_CONTAIN;
		} else if (operatorV.equals(OPP_ENDS_WITH_STR)) {
			return OPP_ENDS_WITH;
		} else if (operatorV.equals(OPP_IS_BLANK_STR)) {
			return OPP_IS_BLANK;
		} else if (operatorV.equals(OPP_STARTS_WITH_STR)) {
			return OPP_STARTS_WITH;
		} else if (operatorV.equals(OPP_REGEX_STR)) {
			return OPP_REGEX;
		} else if (operatorV.equals(OPP_WORD_STR)) {
			return OPP_WORD;
		} else if (operatorV.equals(OPP_EQUALS_STR)) {
			return OPP_EQUALS;
		} else {
			return OPP_INVALID;
		}
	}

	/**
	 * Returns the operator as a human readable string.
	 */
	public String getOperatorString() {
		return getOperatorString(operator);
	}

	/**
	 * @param operatorCode The operator to convert
	 * @return The string representation of it.
	 */
	public static String getOperatorString(int operatorCode) {
		// Unknown codes, OPP_INVALID among them, give "Invalid operator" rather than null.
		switch (operatorCode) {
			case OPP_CONTAINS:
				return OPP_CONTAINS_STR;
			case OPP_STARTS_WITH:
				return OPP_STARTS_WITH_STR;
			case OPP_ENDS_WITH:
				return OPP_ENDS_WITH_STR;
			case OPP_DOES_NOT_CONTAIN:
				return OPP_DOES_NOT_CONTAIN_STR;
			case OPP_IS_BLANK:
				return OPP_IS_BLANK_STR;
			case OPP_EQUALS:
				return OPP_EQUALS_STR;
			case OPP_REGEX:
				return OPP_REGEX_STR;
			case OPP_WORD:
				return OPP_WORD_STR;
			default:
				return "Invalid operator";
		}
	}

	public int getOrigin() {
		// Reading has a side effect: an undefined origin of 0 is stored as 1.
		if (origin == 0) {
			origin = 1;
		} // default user defined.
		return origin;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Return the value in a form that can be used in reason
	 */
	public String getValueForReasonStr() {
		return TGlob.fixHtmlString(value);
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * This is used to set a date on which the filter
	 * will be inactivated. */
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setLastModified(long l) {
		lastModified = l;
	}

	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Returns the value of the filter
	 */
	@Override
	public String toString() {
		return value;
	}

	/**
	 * This is needed by implementors of Comparable
	 */
	public int compareTo(Object o) {
		// The cast happens here, so a non-ContentFilter argument throws ClassCastException before
		// compareTo(ContentFilter) is entered.
		return compareTo((ContentFilter) o);
	}
}
