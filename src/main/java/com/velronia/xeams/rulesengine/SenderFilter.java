package com.velronia.xeams.rulesengine;

/**
 * Content filter for the sender of the email message
 */
public class SenderFilter extends ContentFilter {
	/**
	 * Kept and saved with the filter; matching does not look at it.
	 */
	private int domainPart;

	public SenderFilter() { }

	public Object clone() {
		SenderFilter f = new SenderFilter();
		f.copy(this);
		return f;
	}

	public void copy(ContentFilter f) {
		// Only a SenderFilter source supplies domainPart.
		if (f instanceof SenderFilter) {
			this.domainPart = ((SenderFilter) f).getDomainPart();
		}
		super.copy(f);
	}

	/**
	 * Returns a unique number that identifies the type of filter
	 */
	public int getFilterType() {
		return ContentFilter.FT_SENDER;
	}

	/**
	 * Returns the filter type as a human readable string.
	 */
	public String getFilterTypeStr() {
		return "sender";
	}

	public int getDomainPart() {
		return domainPart;
	}

	public void setDomainPart(int domainPart) {
		this.domainPart = domainPart;
	}
}
