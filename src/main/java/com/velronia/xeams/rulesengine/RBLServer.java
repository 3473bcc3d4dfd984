/*
 * Holds the settings of one RBL server as a mutable bean: names, lookup domain and URLs, score,
 * messages and the enabled, firstIPOnly and ipReversed flags. Instances are filled through setters
 * or copied field by field with copy, and equals compares only some of the fields. Origin is
 * stored as given and brought into the range 1 to 3 only when read through getOrigin.
 */
package com.velronia.xeams.rulesengine;

/**
 * Encapsulates fields that represent the RBL server
 */
public class RBLServer 
{
	private String description;
	private String domain;
	private boolean enabled;
	private boolean firstIPOnly;
	private String fullName;
	private boolean ipReversed;
	private String lookupUrl;
	private String msgIfFound;
	/**
	 * Stored raw; getOrigin turns any value outside 1..3, including the default 0, into 1.
	 */
	private int origin;
	private String resultIfBlackListed;
	private int score;
	private String shortName;
	private String siteUrl;
	private long lastModified;
	
	/**
	 * String fields start null, and origin 0 is reported as 1 by getOrigin.
	 */
	public RBLServer()
	{
		enabled = true;
		origin = 0;
		firstIPOnly = false;
	}
	
	/**
	 * Copies the contents of the given RBLServer to this RBLServer
	 */
	public void copy(RBLServer other)
	{
		// lastModified is not copied, so the target keeps its own timestamp.
		description = other.getDescription();
		domain = other.getDomain();
		enabled = other.isEnabled();
		firstIPOnly = other.isFirstIPOnly();
		fullName = other.getFullName();
		ipReversed = other.isIpReversed();
		lookupUrl = other.getLookupUrl();
		msgIfFound = other.getMsgIfFound();
		resultIfBlackListed = other.getResultIfBlackListed();
		score = other.getScore();
		shortName = other.getShortName();
		siteUrl = other.getSiteUrl();
		// Reads the field rather than getOrigin, so an out-of-range origin is copied unchanged.
		origin = other.origin;
	}

	/**
	 * Ignores domain, lookupUrl, shortName, siteUrl and lastModified. The string fields of this
	 * object must be non-null, because equals is called on them directly and a null one throws
	 * NullPointerException.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof RBLServer)) return false;
		
		RBLServer other = (RBLServer)obj;
		
		if(
				    this.description.equals(other.getDescription()) &&
				    this.enabled == other.isEnabled()&&
				    this.firstIPOnly == other.isFirstIPOnly()&&
				    this.fullName.equals(other.getFullName()) &&
				    this.ipReversed == other.isIpReversed()&&
				    this.msgIfFound.equals(other.getMsgIfFound())&&
					this.resultIfBlackListed.equals(other.getResultIfBlackListed())&&
				    this.score == other.getScore()&&
				    this.origin == other.origin
			) return true;
		
		return false;
	}

	public String getDescription() {
		return description;
	}

	public String getFullName() {
		return fullName;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isIpReversed() {
		return ipReversed;
	}

	public String getLookupUrl() {
		return lookupUrl;
	}

	public String getResultIfBlackListed() {
		return resultIfBlackListed;
	}

	public String getShortName() {
		return shortName;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setDescription(String newString) {
		description = newString;
	}

	public void setDomain(String newString) {
		domain = newString;
	}

	public void setFullName(String newString) {
		fullName = newString;
	}

	public void setIpReversed(boolean newBoolean) {
		ipReversed = newBoolean;
	}

	public void setLookupUrl(String newString) {
		lookupUrl = newString;
	}

	public void setResultIfBlackListed(String newString) {
		resultIfBlackListed = newString;
	}

	public void setShortName(String newString) {
		shortName = newString;
	}

	public void setSiteUrl(String newString) {
		siteUrl = newString;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Callers must handle the checked exception, though the value is stored without any range
	 * check.
	 */
	public void setScore(int i) throws com.velronia.commons.exception.InvalidInputException {
		score = i;
	}

	public String getMsgIfFound() {
		return msgIfFound;
	}
	
	public void setMsgIfFound(String newString) {
		msgIfFound = newString;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public String isEnabledText()
	{
		if(enabled) return "Yes";
		return "No";
	}

	public void setEnabled(boolean newBoolean) {
		enabled = newBoolean;
	}

	public boolean isFirstIPOnly() {
		return firstIPOnly;
	}

	public void setFirstIPOnly(boolean newBoolean) {
		firstIPOnly = newBoolean;
	}

	public int getOrigin() 
	{
		// Writes the result back, so a stored 0 or 4 becomes 1, and later calls to equals and copy
		// see 1.
		if(origin <= 0 || origin > 3) origin = 1;
		return origin;
	}

	public void setOrigin(int newint) 
	{
		origin = newint;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long newLong)
	{
		lastModified = newLong;
	}

	
	
}
