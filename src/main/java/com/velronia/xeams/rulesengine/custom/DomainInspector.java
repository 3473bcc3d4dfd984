package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.XeamsHttpAgent;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.CacheManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DomainInspector extends CustomFilter implements CacheContract {

	private static final String ccTldFilePath = AppConfig.getConfigPath() + "ccTLD.txt"; //$NON-NLS-1$

	private static final String ccTldDownloadPath = SMFrontResourceHandler.getUpdateURL() + "ccTLD.txt"; //$NON-NLS-1$

	/**
	 * Whole text of the ccTLD file, loaded on first use by isCcTld; it stays null while the file
	 * cannot be read, so each later call tries again.
	 */
	private static StringBuffer ccTldContent;

	/**
	 * Hosts, IP addresses and registered domains already found listed; each check returns true at
	 * once on a hit here. Only positive answers are stored, so unlisted names are queried again on
	 * every message.
	 */
	private static Set<String> blackListedDomains;

	/**
	 * Set only when registerWithCacheManager runs on this instance; otherwise getCreationStack
	 * returns an empty string.
	 */
	private String creationStack;

	static {
		// Register this module with the CacheManager
		DomainInspector dInspector = new DomainInspector();
		// Constructing this instance already ran clearCache, and the next line replaces the set
		// once more, so the cache starts empty after class initialization.
		dInspector.registerWithCacheManager();
		blackListedDomains = Collections.synchronizedSet(new HashSet<String>(5999));
	}

	public DomainInspector() {
		// Every construction swaps in a new empty shared set, dropping results cached through
		// earlier instances.
		clearCache();
	}

	private boolean isCcTld(String domainName) {
		if (ccTldContent == null) {
			File ccTldFilePathFile = new File(ccTldFilePath);
			if (!ccTldFilePathFile.exists()) {
				String content = XeamsHttpAgent.fetchUrlThroughProxy(ccTldDownloadPath);
				// An empty or failed download makes every pair count as a ccTLD, so
				// getRegisteredDomain then keeps three labels; nothing is saved, so the next call
				// downloads again.
				if (content == null || content.isEmpty()) {
					return true;
				}
				boolean rc = TGlob.saveToFile(ccTldFilePathFile, content);
				if (rc) {
					LoggingFW.log(Level.INFO_INT, this, "ccTLD.txt file downloaded and saved successfully."); //$NON-NLS-1$
				}
			}
			try {
				ccTldContent = new StringBuffer(new String (TGlob.readFileToBytes(ccTldFilePath)));
			} catch (IOException e) {
				LoggingFW.log(Level.ERROR_INT, this, "Cannot read ccTLD.txt file reason: " + e.getMessage());
			}
		}
		// Plain substring search over the whole file text: co.uk counts if those characters appear
		// anywhere in it.
		if (ccTldContent != null && ccTldContent.indexOf(domainName) >= 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean clearCache() {
		// Replaces the set rather than emptying it, so a caller still iterating the old set, as
		// printCachedData does, keeps a consistent view.
		blackListedDomains = Collections.synchronizedSet(new HashSet<String>(5999));
		return true;
	}

	private static List<String> extractLinks(String plainBody, FormattedEmail pmsg) {
		List<String> links = new ArrayList<String>(10);
		List<RegexMatch> res = new ArrayList<RegexMatch>(10);
		if (plainBody == null) {
			return links;
		}
		String linkPattern = "http://[^(\\s|/)]*";
		PatternUtil.findAll(plainBody, linkPattern, res);
		for (int i = 0; i < res.size(); i++) {
			links.add((res.get(i)).getMatchedString());
		}

		// The extra hosts of the message are only added for bodies smaller than 200KB.
		if (plainBody.length() < 204800) {
			List<String> hosts = pmsg.getHiddenAnchors();
			if (hosts != null) {
				for (int i = 0; i < hosts.size(); i++) {
					links.add("http://" + hosts.get(i));
				}
					return links;
			}
		}

		return links;
	}

	/**
	 * Used to extract the registered domain name. For example from http://xyz.www.official.website.com,
	 * it returns website.com. From http://www.abc.us it will return abc.us. If the last two parts are
	 * found in the ccTLD list, one more part is kept.
	 */
	private String getRegisteredDomain(String domainName) {
		if (domainName == null)
			return null;

		domainName = domainName.replaceFirst("[w]{3,}+[.]", "");
		String[] parts = domainName.split("[.]");
		if (parts.length == 2){
			return domainName;
		}
		if (parts.length == 1) {
			return parts[0];
		}

		// Last two labels, for example co.uk from mail.abc.co.uk; if isCcTld accepts it the result
		// becomes abc.co.uk.
		String tld = parts[parts.length - 2] + "." + parts[parts.length-1];

		if (isCcTld(tld)) {
			// parts has at least three entries here, so parts.length - 3 is a valid index.
			return parts[parts.length - 3] + "." + tld;
		}
		else {
			return tld;
		}
	}

	@Override
	public String getCacheName() {
		return getFilterName();
	}

	@Override
	public int getCacheSize() {
		return blackListedDomains.size();
	}

	@Override
	public String getCreationStack() {
		if (creationStack == null) {
			return "";
		}
		return creationStack;
	}

	@Override
	public String getFilterDescription() {
		return "Most spam message refer a web site. This filter checks if the referenced website is black listed in an RBL server";
	}

	@Override
	public String getFilterName() {
		return "Domain Inspector";
	}

	/**
	 * Given an IP address, it returned true if it belongs to a black listed IP block.
	 * @param ipAddress
	 * @return True if black listed, false otherwise
	 */
	private static boolean isSblListed(String ipAddress) {
		// The cache key is the raw IP address, shared with isSurblListed, so a hit from either IP
		// check also satisfies the other.
		if (blackListedDomains.contains(ipAddress))
			return true;

		String answer = null;
		try {
			// The query name is the result of DNSLookup.reverseIP followed by the list zone; any
			// answer beginning with 127.0.0 counts as listed and is cached.
			answer = com.velronia.commons.util.net.DNSLookup.getInstance().lookupA("", com.velronia.commons.util.net.DNSLookup.reverseIP(ipAddress) + ".sbl.spamhaus.org");
		} catch (InvalidInputException e) {
			return false;
		}

		if (answer == null)
			return false;
		if (answer.startsWith("127.0.0")) {
			blackListedDomains.add(ipAddress);
			return true;
		}

		return false;
	}

	private static boolean isSurblListed(String ipAddress) {
		if (blackListedDomains.contains(ipAddress)) {
			return true;
		}

		String answer = null;
		try {
			answer = com.velronia.commons.util.net.DNSLookup.getInstance().lookupA("", com.velronia.commons.util.net.DNSLookup.reverseIP(ipAddress) + ".multi.surbl.org");
		} catch (InvalidInputException e) {
			return false;
		}

		if (answer == null)
			return false;
		if (answer.startsWith("127.0.0")) {
			blackListedDomains.add(ipAddress);
			return true;
		}

		return false;
	}

	@Override
	public boolean isCacheClearable() {
		return true;
	}

	@Override
	public int parseMessage(EmailMessage msg, StringBuffer report, SMProfile profile, MessageDetail detail) {

		FormattedEmail pmsg = (FormattedEmail) msg;
		HashSet<String> hosts = new HashSet<String>(11);
		List<String> links;
		if (pmsg.isBodyInHtml()) {
			links = pmsg.getAllAnchorTagsAsArray();
		}
		else {
			links = extractLinks(pmsg.getMainBody(), pmsg);
		}

		for (int ctr = 0; ctr < links.size(); ctr++) {
			String link = links.get(ctr).toString();
			String host = PatternUtil.findFirst(link, "http://[^(\\s|/):\"]*");

			if (host != null) {
				int idx = host.indexOf("@");
				// Text after '@' is kept as the host, so user@host links are checked against host.
				if (idx >= 0) {
					host = host.substring(idx+1);
				}
				else if (host != null && host.length() > "http://".length()) {
					host = host.substring("http://".length());
				}
				else {
					host = null;
				}
				if (host != null && host.length() > 0) {
					// The set removes duplicates so each host is looked up once per message.
					hosts.add(host);
				}
			}
		}

		Iterator<String> en = hosts.iterator();
		while (en.hasNext()) {
			String domainName = en.next();
			LoggingFW.log(Level.DEBUG_INT, this, domainName);
			String ipAddress = com.velronia.commons.util.net.DNSLookup.getInstance().lookupA("", domainName);
			// Hosts that do not resolve are skipped without querying any list.
			if (ipAddress.equalsIgnoreCase("ERROR") || ipAddress.equals("NOTFOUND")) {
				continue;
			}

			boolean found = false;
			StringBuffer notes = new StringBuffer();

			// Lists are tried in the order DBL by registered domain, SBL by IP, SURBL by IP, SURBL
			// by registered domain, stopping at the first hit. notes gains every list queried so
			// far, so an SBL hit reports [dbl.spamhaus.org] [sbl.spamhaus.org].
			found = isDblListed(domainName);

			notes.append(" [dbl.spamhaus.org]");
			if (!found) {
				found = isSblListed(ipAddress);
				notes.append(" [sbl.spamhaus.org]");
			}

			if (!found) {
				found = isSurblListed(ipAddress);
				notes.append(" [IP.multi.surbl.org]");
			}

			if (!found) {
				found = isSurbl(domainName);
				notes.append(" [TLD.multi.surbl.org]");
			}

			if (found) {
				printScoreString(report, weight, "A black-listed domain, <b>" + domainName + "</b>, was found. " + notes.toString());
				// Returns at the first listed host; HashSet iteration order decides which host is
				// reported when several are listed.
				return weight;
			}
		}
		return 0;
	}

	/**
	 * Checks the registered domain of the given name against multi.surbl.org
	 * @param domainName Domain name to be checked
	 * @return true is listed, false otherwise
	 */
	private boolean isSurbl(String domainName) {
		// Cached and queried under the registered domain, so a.example.com and b.example.com share
		// one entry.
		domainName = getRegisteredDomain(domainName);

		if (blackListedDomains.contains(domainName)) {
			return true;
		}

		String answer = null;
		answer = com.velronia.commons.util.net.DNSLookup.getInstance().lookupA("", domainName + ".multi.surbl.org");

		if (answer == null) {
			return false;
		}
		if (answer.startsWith("127.0.0")) {
			blackListedDomains.add(domainName);
			return true;
		}

		return false;
	}

	private boolean isDblListed(String dName) {
		String registeredDomain = getRegisteredDomain(dName);

		if (blackListedDomains.contains(registeredDomain)) {
			return true;
		}

			String answer = com.velronia.commons.util.net.DNSLookup.getInstance().lookupA("", registeredDomain + ".dbl.spamhaus.org");

			if (answer == null) {
				return false;
			}

			// Only the return codes 127.0.1.2 and 127.0.1.3 mark the domain as black listed
			if (answer.equals("127.0.1.2") || answer.equals("127.0.1.3")) {
				blackListedDomains.add(registeredDomain);
				return true;
			}

			return false;
	}

	@Override
	public void registerWithCacheManager() {
		// The stack trace of this call is what getCreationStack later reports.
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheManager.getInstance().add(this);
	}

	@Override
	public void removeFromCacheManager() {
		CacheManager.getInstance().remove(this);
	}

	@Override
	public String printCachedData() {
		StringBuffer sb = new StringBuffer(32000);
		// Iterating a Collections.synchronizedSet requires holding its lock; the local reference
		// keeps lock and iteration on the same set even if clearCache replaces the field
		// meanwhile.
		Set<String> domains = blackListedDomains;
		synchronized (domains) {
			Iterator<String> en = domains.iterator();
			while (en.hasNext()) {
				String data = en.next();
				sb.append(data).append(TGlob.LINE_SEP);
			}
		}
		return sb.toString();
	}

	@Override
	public String printCachedSize() {
		// Counts every cached entry, including domain names added by the DBL and SURBL domain
		// checks.
		return "There are " + blackListedDomains.size() + " IP Addresses in this cache";
	}

	@Override
	public void trimCache() {
		// Trimming empties the whole cache.
		clearCache();
	}

}
