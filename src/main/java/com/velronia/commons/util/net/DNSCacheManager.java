/*
 * Process-wide cache of DNS A, TXT and MX data, holding one DNSCacheRecord per domain name. The
 * single instance is created lazily by getInstance and registers itself with CacheManager on
 * construction, which can then report on, size or clear it through the CacheContract methods.
 * Lookups return null for an unknown domain; the add methods create a record on first use and
 * update it afterwards.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.TGlob;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DNSCacheManager implements CacheContract {

	private static DNSCacheManager instance = null;
	/**
	 * Maps domain name to DNSCacheRecord; 997 is the initial capacity, and clearCache swaps in a
	 * fresh table of the same capacity.
	 */
	private Hashtable records = new Hashtable(997);
	private String creationStack;

	private DNSCacheManager() {
		registerWithCacheManager();
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances and register twice.
	 */
	public static synchronized DNSCacheManager getInstance() {
		if (instance == null) {
			instance = new DNSCacheManager();
		}
		return instance;
	}

	public String getARecord(String domain) {
		DNSCacheRecord cr = (DNSCacheRecord) records.get(domain);
		if (cr == null) {
			return null;
		} else {
			return cr.getA();
		}
	}

	public List getMXRecords(String domain) {
		DNSCacheRecord cr = (DNSCacheRecord) records.get(domain);
		if (cr == null) {
			return null;
		} else {
			return cr.getAllMx();
		}
	}

	public void addACacheRecord(DNSCacheRecord cr) {
		// Keyed by the record's toString, which returns its domain, so it replaces any record
		// already held for that domain.
		records.put(cr.toString(), cr);
	}

	/**
	 * Synchronized so the lookup and insert act as one step; without it two callers could each
	 * create a record and one value would be lost.
	 */
	public synchronized void addARecord(String domain, String value) {
		DNSCacheRecord cr = (DNSCacheRecord) records.get(domain);
		if (cr == null) {
			cr = new DNSCacheRecord(domain);
			cr.setA(value);
			records.put(domain, cr);
		} else {
			cr.setA(value);
		}
	}

	@Override
	public String getCreationStack() {
		if (creationStack == null) {
			return "";
		} else {
			return creationStack;
		}
	}

	public String getTXTRecord(String domain) {
		DNSCacheRecord cr = (DNSCacheRecord) records.get(domain);
		if (cr == null) {
			return null;
		} else {
			return cr.getTXT();
		}
	}

	public synchronized void addMXRecord(String domain, String address) {
		DNSCacheRecord cr = (DNSCacheRecord) records.get(domain);
		if (cr == null) {
			cr = new DNSCacheRecord(domain);
			cr.addMXRecord(address);
			records.put(domain, cr);
		} else {
			cr.addMXRecord(address);
		}
	}

	public synchronized void addTXTRecord(String domain, String value) {
		DNSCacheRecord cr = (DNSCacheRecord) records.get(domain);
		if (cr == null) {
			cr = new DNSCacheRecord(domain);
			cr.setTXT(value);
			records.put(domain, cr);
		} else {
			cr.setTXT(value);
		}
	}

	@Override
	public boolean clearCache() {
		records.clear();
		records = new Hashtable(997);
		return true;
	}

	@Override
	public String getCacheName() {
		return "DNSCacheManager";
	}

	@Override
	public int getCacheSize() {
		return records.size();
	}

	@Override
	public boolean isCacheClearable() {
		return true;
	}

	@Override
	public String printCachedData() {
		StringBuffer sb = new StringBuffer(32768);
		int countA = 0;
		int countMX = 0;
		Enumeration en = records.elements();
		while (en.hasMoreElements()) {
			DNSCacheRecord cr = (DNSCacheRecord) en.nextElement();
			// Each domain prints its A and TXT values, then one line per MX entry, with
			// continuation lines indented by spaces equal to the domain length, so a.com gets five
			// spaces.
			sb.append(cr.getDomain()).append(" - A   ==>").append(cr.getA()).append(TGlob.LINE_SEP);
			sb.append(TGlob.padString("", cr.getDomain().length(), ' ')).append(" - TXT  ==>").append(cr.getTXT()).append(TGlob.LINE_SEP);

			if (cr.getAllMx() != null) {
				for (int i = 0; i < cr.getAllMx().size(); i++) {
					sb.append(TGlob.padString("", cr.getDomain().length(), ' ')).append(" - MX   ==>").append(cr.getAllMx().get(i).toString()).append(TGlob.LINE_SEP);
					countMX++;
				}
			} else {
				// getAllMx returns null for an empty list, so a domain without MX entries prints
				// None here.
				sb.append(TGlob.padString("", cr.getDomain().length(), ' ')).append(" - MX   ==> ").append("None");
			}
			sb.append(TGlob.LINE_SEP);
			// countA counts records, one per domain, whether or not an A value is set.
			countA++;
		}
		sb.append(TGlob.LINE_SEP);
		sb.append("---------------------------------------------------------").append(TGlob.LINE_SEP);
		sb.append("Total A records are ").append(countA).append(" and MX are ").append(countMX);

		return sb.toString();
	}

	@Override
	public String printCachedSize() {
		int countA = 0;
		int countMX = 0;
		Enumeration en = records.elements();
		while (en.hasMoreElements()) {
			DNSCacheRecord cr = (DNSCacheRecord) en.nextElement();
			if (cr.getAllMx() != null) {
				countMX += cr.getAllMx().size();
			}
			countA++;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Total A records are ").append(countA).append(" and MX are ").append(countMX);

		return sb.toString();
	}

	@Override
	public void registerWithCacheManager() {
		// Captures the current call stack as text so getCreationStack can later show where the
		// cache was created.
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheManager.getInstance().add(this);
	}

	@Override
	public void removeFromCacheManager() {
		CacheManager.getInstance().remove(this);

	}

	@Override
	public void trimCache() {
		// There is no partial trimming: the whole cache is emptied.
		this.clearCache();

	}
}
