package com.velronia.xeams.spf;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.util.HashSet;

/**
 * IP addresses whose messages skip the SPF check, read once from spfBypass.dat in the config
 * folder: one IP per line, lines starting with # are comments.
 */
public class SPFBypassList {

	private static SPFBypassList instance = null;
	private HashSet ips = new HashSet(31);

	private SPFBypassList() {
		TGlob.fillSetWithFileEntries(ips, new File(AppConfig.getConfigPath() + "spfBypass.dat"));
	}

	public static SPFBypassList getInstance() {
		if (instance == null)
			instance = new SPFBypassList();
		return instance;
	}

	/**
	 * Returns true if ip is listed; the match is exact.
	 */
	public boolean isBypassed(String ip) {
		return ip != null && ips.contains(ip.trim());
	}
}
