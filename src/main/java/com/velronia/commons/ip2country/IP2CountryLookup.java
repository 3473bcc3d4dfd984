package com.velronia.commons.ip2country;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Country of an IPv4 address, looked up in the address ranges of config/ip2country.csv. Each line
 * holds the first address, the last address and the two-letter country code of one range, e.g.
 * "1.0.0.0,1.0.0.255,AU", the form in which free country databases are published; other lines
 * (IPv6 ranges, headers) are skipped. The file is read when getInstance is first called; the
 * lookup counts as initialized once it holds a range.
 */
public class IP2CountryLookup {

	private static IP2CountryLookup instance = null;

	/** Ranges sorted by their first address: { first, last } and the country code of each */
	private long[][] ranges;
	private String[] codes;

	private IP2CountryLookup() {
		String fileName = AppConfig.getConfigPath() + "ip2country.csv";
		List<Object[]> list = new ArrayList<Object[]>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] f = line.replace("\"", "").split(",");
					if (f.length >= 3 && TGlob.isValidIP(f[0].trim()) && TGlob.isValidIP(f[1].trim()) && f[2].trim().length() == 2) {
						list.add(new Object[] { new long[] { HostInfo.ip2Long(f[0].trim()), HostInfo.ip2Long(f[1].trim()) }, f[2].trim().toUpperCase() });
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to read " + fileName + ": countries of IP addresses are not known. " + e.getMessage());
		}
		Collections.sort(list, (a, b) -> Long.compare(((long[]) a[0])[0], ((long[]) b[0])[0]));
		ranges = new long[list.size()][];
		codes = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ranges[i] = (long[]) list.get(i)[0];
			codes[i] = (String) list.get(i)[1];
		}
		LoggingFW.log(Level.INFO_INT, this, ranges.length + " address ranges read from " + fileName);
	}

	public static boolean isInitialized() {
		return instance != null && instance.ranges.length > 0;
	}

	public static synchronized IP2CountryLookup getInstance() {
		if (instance == null) {
			instance = new IP2CountryLookup();
		}
		return instance;
	}

	/**
	 * Returns the two-letter code of the country the IP address belongs to, or "" if no range
	 * holds it.
	 */
	public String getCountryCode(String ip) throws InvalidInputException {
		if (!TGlob.isValidIP(ip)) {
			throw new InvalidInputException(ip + " is an invalid IP address");
		}
		long address = HostInfo.ip2Long(ip);
		// The last range that starts at or before the address
		int low = 0, high = ranges.length - 1, found = -1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (ranges[mid][0] <= address) {
				found = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return (found >= 0 && address <= ranges[found][1]) ? codes[found] : "";
	}

	/**
	 * Returns the English name of the country with the given ISO code, e.g. "CA" gives "Canada".
	 */
	public String getCountryName(String countryCode) {
		return new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
	}

	/**
	 * Returns the English name of the country the IP address belongs to, or "Unknown".
	 */
	public String getCountryNameFromIP(String ip) {
		try {
			String code = getCountryCode(ip);
			return code.length() == 0 ? "Unknown" : getCountryName(code);
		} catch (InvalidInputException e) {
			return "Unknown";
		}
	}
}
