package com.velronia.xeams.rulesengine;

import com.velronia.commons.ip2country.IP2CountryLookup;

/**
 * Country Data
 */
public class CountryFilter { 
	private String countryCode;
	private int score;
  	private boolean allIP;			// TRUE if all IP Addresses from this country are valid and should be scored

  	/**
  	 * Holds whatever setOrigin stores. Unlike ContentFilter, 0 is not turned into 1.
  	 */
  	private int origin;

	/**
	 * @return whether All IP is acceptable in the country
	 */
	public boolean isAllIP() {
		return allIP;
	}

	/**
	 * Two CountryFilters are equal when their country codes match, ignoring case.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CountryFilter) {
			CountryFilter cf = (CountryFilter) obj;
			// Codes differing only in case are equal. A null countryCode on the argument throws
			// NullPointerException.
			return cf.countryCode.equalsIgnoreCase(countryCode);
		} else {
			// Objects of other types are never equal
			return false;
		}
	}

	/**
	 * Hash code consistent with equals: country codes differing only in case hash alike.
	 */
	public int hashCode() {
		if (countryCode == null) {
			return 0;
		}
		int h = 0;
		for (int i = 0; i < countryCode.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(countryCode.charAt(i)));
		}
		return h;
	}

	/**
	 * @return score for the country
	 */
	public int getScore() {
		return score;
	}

	/**
	 * @return the country name based on the country code, or "Unknown"
	 * if the lookup is not initialized.
	 */
  	public String getCountry() {
		// Returns "Unknown" rather than querying the lookup before IP2CountryLookup is
		// initialized.
		if (! IP2CountryLookup.isInitialized()) {
			return "Unknown";
		} else {
    		return IP2CountryLookup.getInstance().getCountryName(countryCode);
		}
  	}

  	/**
  	 * @return code for the country
  	 */
  	public String getCountryCode() {
  		return countryCode;
  	}

  	/**
   	 * @return the origin of the object
   	 */
  	public int getOrigin() {
  		return origin;
  	}

  	/**
  	 * @param b - TRUE if all ip address in a country are acceptable
  	 */
  	public void setAllIP(boolean b) {
  		allIP = b;
  	}
  	
  	/**
  	 * @param code - code for the country
  	 */
  	public void setCountryCode(String code) {
  		countryCode = code;
  	}
  	
  	/**
  	 * @param i score for the country
  	 */
  	public void setScore(int i) {
  		score = i;
  	}

  	/**
  	 * @param i origin of this entry
  	 */
  	public void setOrigin(int i) {
  		origin = i;
  	}

  	public String toString() {
  		return countryCode;
  	}
  	
}
