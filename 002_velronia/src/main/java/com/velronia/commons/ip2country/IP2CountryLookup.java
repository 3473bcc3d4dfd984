package com.velronia.commons.ip2country;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.util.IP2CountryLookupOld;

import java.util.Locale;

/**
 * Country of an IP address, answered by the lookup service of IP2CountryLookupOld ("name,code"
 * per IP, cached), plus country names for ISO country codes. The lookup counts as initialized once
 * getInstance has created it.
 */
public class IP2CountryLookup extends IP2CountryLookupOld {

	private static IP2CountryLookup instance = null;

	private IP2CountryLookup() {
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static IP2CountryLookup getInstance() {
		if (instance == null) {
			instance = new IP2CountryLookup();
			instance.registerWithCacheManager();
		}
		return instance;
	}

	/**
	 * Returns the two-letter code of the country the IP belongs to, or "" if the service did not
	 * name one.
	 */
	public String getCountryCode(String ip) throws InvalidInputException {
		if (!TGlob.isValidIP(ip))
			throw new InvalidInputException(ip + " is an invalid IP address");
		super.getCountryName(ip);	// fetches and caches the service's answer
		String info = (String) cache.get(ip);
		int index = info.indexOf(",");
		return (index >= 0) ? info.substring(index + 1).trim() : "";
	}

	/**
	 * Returns the English name of the country with the given ISO code, e.g. "CA" gives "Canada".
	 */
	public String getCountryName(String countryCode) {
		return new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
	}

	public String getCountryNameFromIP(String ip) {
		return super.getCountryName(ip);
	}
}
