package com.velronia.commons.util.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cached DNS data (A, TXT and MX records) for a single domain.
 */
public class DNSCacheRecord {
	private String domain;
	private String aRecord;
	private String txtRecord;
	@SuppressWarnings("rawtypes")
	private List mxRecords;

	@SuppressWarnings({ "unchecked" })
	public DNSCacheRecord(String domain) {
		this.domain = domain;
		this.aRecord = null;
		// Never null; getAllMx turns an empty list into null.
		mxRecords = new CopyOnWriteArrayList<String>();
	}

	public void addMXRecord(String address) {
		// Insertion order is kept and duplicates are allowed.
		mxRecords.add(address);
	}

	/**
	 * Return the domain of this cache record.
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Get the A record of the cached domain.
	 * @return The A record value, or null if none was set.
	 */
	public String getA() {
		return aRecord;
	}

	/**
	 * Get all mx records for the cached record.
	 * @return All MX records for the cached domain, or null if there are none.
	 */
	@SuppressWarnings("rawtypes")
	public List getAllMx() {
		if (mxRecords.size() == 0) {
			return null;
		} else {
			return mxRecords;
		}
	}

	/**
	 * Return the TXT record of the cached domain.
	 * @return the TXT record, or null if none was set.
	 */
	public String getTXT() {
		return txtRecord;
	}

	public void setA(String value) {
		this.aRecord = value;
	}

	public void setTXT(String value) {
		this.txtRecord = value;
	}

	@Override
	public String toString() {
		// DNSCacheManager.addACacheRecord uses this as the table key, so it must stay the domain.
		return domain;
	}

}
