package com.velronia.xeams.rulesengine;

/**
 * Content filter for the subject of the email message
 */
public class SubjectFilter extends ContentFilter {

	public SubjectFilter() { }

	public Object clone() {
		SubjectFilter f = new SubjectFilter();
		f.copy(this);
		return f;
	}

	/**
	 * Returns a unique number that identifies the type of filter
	 */
	public int getFilterType() {
		return ContentFilter.FT_SUBJECT;
	}

	/**
	 * Returns the filter type as a human readable string.
	 */
	public String getFilterTypeStr() {
		return "subject";
	}
}
