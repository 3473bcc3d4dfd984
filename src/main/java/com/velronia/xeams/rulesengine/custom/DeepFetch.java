package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.util.XeamsHttpAgent;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;

import com.velronia.commons.util.TGlob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Fetches the pages linked from a message and scores them with the profile's rules. Hosts whose
 * page scores high enough go into a shared black list, which is kept for a month and written to a
 * file.
 */
public class DeepFetch extends CustomFilter {

	// Black listed hosts and the time they were black listed
	private static Hashtable<String, java.util.Date> blackListedUrlDates = new Hashtable<String, java.util.Date>(513); //$NON-NLS-1$
	/**
	 * Each line of this file is a millisecond time-stamp, whitespace, then a host. Blank lines and
	 * lines starting with '#' are skipped.
	 */
	private static final String blackListFilePath = AppConfig.getConfigPath() + "BlackListedUrls.dat"; //$NON-NLS-1$

	// If an email contains a reference to this URL, we will not do any deep fetch
	private static final String whiteListFilePath = AppConfig.getConfigPath() + "WhiteListedUrls.dat"; //$NON-NLS-1$

	// It is possible that some of the URLs that we fetch may not be funny enough to be black listed. In such cases,
	// we give some leeway. If the score of the page is at least 150% of regular threshold, then we add it to the
	// black listed domain set.
	private static int scoreThresholdPercent = 150;

	/**
	 * Entries are matched as substrings anywhere in the lower-cased URL, not as exact host names.
	 */
	private static Vector<String> whiteListedDomains = new Vector<String>(20);
	/**
	 * These are also substring matches. A stored host containing any of them is dropped when the
	 * black list is loaded.
	 */
	private static Vector<String> searchEnginePrefixes = new Vector<String>(20);

	/*
	 * Loads the black listed and white listed URLs when the class is initialized and
	 * activates a thread, running every 10 minutes, which saves blacklisted urls that
	 * aren't older than a month to a file
	 */
	static {
		// For these program values nothing is loaded and no save thread runs. The black list then
		// starts empty, and only an explicit cleanUpFetchedContent call writes it.
		if (AppConfig.CURRENT_PROG != AppConfig.PROG_CONTROL_PANEL
				&& AppConfig.CURRENT_PROG != AppConfig.PROG_WEB_XEAMS
				&& AppConfig.CURRENT_PROG != AppConfig.PROG_WEB_SITE
				&& AppConfig.CURRENT_PROG != AppConfig.PROF_SM_STARTER) {

			loadBlackList();
			whiteListedDomains.add("msn.com"); //$NON-NLS-1$
			whiteListedDomains.add("vendor.example"); //$NON-NLS-1$
			whiteListedDomains.add("ebay.com"); //$NON-NLS-1$
			whiteListedDomains.add("half.com"); //$NON-NLS-1$
			whiteListedDomains.add("paypal.com"); //$NON-NLS-1$
			whiteListedDomains.add("netsol.com"); //$NON-NLS-1$
			whiteListedDomains.add("networksolutions.com"); //$NON-NLS-1$
			whiteListedDomains.add("homegain.com"); //$NON-NLS-1$
			whiteListedDomains.add("slashdot.org"); //$NON-NLS-1$
			whiteListedDomains.add("download.com"); //$NON-NLS-1$
			whiteListedDomains.add("godaddy.com"); //$NON-NLS-1$
			whiteListedDomains.add("hotmail.com"); //$NON-NLS-1$
			whiteListedDomains.add("google.com"); //$NON-NLS-1$
			whiteListedDomains.add("excite.com"); //$NON-NLS-1$
			whiteListedDomains.add("yahoo.com"); //$NON-NLS-1$
			whiteListedDomains.add("symantec.com"); //$NON-NLS-1$

			File wFile = new File(whiteListFilePath);
			if (wFile.exists()) {
				// The file is optional. Without it, only the built-in domains above apply.
				TGlob.fillSetWithFileEntries(whiteListedDomains, wFile);
			}

			searchEnginePrefixes.add("google."); //$NON-NLS-1$
			searchEnginePrefixes.add("altavista."); //$NON-NLS-1$
			searchEnginePrefixes.add("looksmart."); //$NON-NLS-1$

			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					// Save the black list every 10 minutes
					while (true) {
						try {
							// 10 * 60 * 1000 = 600,000 ms, which is ten minutes. An interrupt is
							// swallowed, so it only brings the next save forward and never ends
							// the loop.
							Thread.sleep(10 * 60 * 1000);
						} catch (InterruptedException e) {
						}
						cleanUpFetchedContent();
					}
				}
			};
			// Started once per class load. The loop has no exit.
			new Thread(runnable).start();
		}
	}

	/**
	 * Simly a wrapper to return the name of the filter
	 */
	@Override
	public String getFilterName() {
		return "Extended Fetch"; //$NON-NLS-1$
	}

	/**
	 * Simly a wrapper to return the description of the filter
	 */
	@Override
	public String getFilterDescription() {
		return "This filter searches for embedded HTML links in an email and tries to fetch the page that is being referred. " + //$NON-NLS-1$
				"Then, it applies the rules on that page to see if it finds any unwanted text. "; //$NON-NLS-1$
	}

	/**
	 * Returns weight for the first of at most four links whose host is already black listed or
	 * whose page scores, and 0 otherwise. A message with more than 10 links returns 0 without any
	 * fetch.
	 */
	@Override
	public int parseMessage(EmailMessage msg, StringBuffer report, SMProfile xprofile, MessageDetail messageDetail) {
		FormattedEmail pmsg = (FormattedEmail) msg;
		String body = pmsg.getMainBody();
		int score = 0;
		String url = null;
		ArrayList<RegexMatch> urls = new ArrayList<RegexMatch>(20);
		// Only plain "http:" links inside an <a ... href= tag match, so https links are never
		// fetched.
		PatternUtil.findAll(body, "<a[^>]*href=(\"|')?http:[^>]*", urls); //$NON-NLS-1$
		if (urls.size() > 10) { // If there are more than 10 hyper links in the message then something is fishy.
			return 0;
		}

		// We expect few URLs. We will check at most the first four links and stop at the first one
		// that scores.
		for (int i = 0; i < urls.size() && i <= 3; i++) {
			try {
				RegexMatch match = urls.get(i);

				url = match.getMatchedString();
				if (url == null ||	url.trim().length() == 0) {
					continue;
				}

				String origUrl = url;
				// Cuts the match at the first whitespace, quote, parenthesis or '|', leaving just
				// the URL.
				url = PatternUtil.findFirst(url, "http:[^(\\s|\"|')]*"); //$NON-NLS-1$
				String cleanUrl = url;

				// Extract the host, dropping any user information before '@'
				String host = PatternUtil.findFirst(url, "http://[^(\\s|/)]*"); //$NON-NLS-1$
				if (host != null) {
					int idx = host.indexOf("@"); //$NON-NLS-1$
					if (idx >= 0) {
						host = host.substring(idx + 1);
					}
					else {
						host = host.substring("http://".length()); //$NON-NLS-1$
					}
				}
				else {
					continue;
				}

				// The white list is checked against the full URL, before the cached black list and
				// before any fetch.
				if (isWhiteListed(url, host, (RulesProfile) xprofile)) {
					continue;
				}

				// Built once here so that a cached hit and a fresh listing in fetchAndScore append
				// the same report line.
				String scoreStr = printScoreString(null, weight, getFilterName() + " found a black listed URL: <b>" + host + "</b>"); //$NON-NLS-1$ //$NON-NLS-2$
				// If the host is already black listed, then we will get the score right now
				java.util.Date listedDate = (host != null && host.length() > 0) ? blackListedUrlDates.get(host) : null;
				if (listedDate != null && isOlderThanAMonth(listedDate)) {
					blackListedUrlDates.remove(host);
				}
				else if (listedDate != null) {
					report.append(scoreStr);
					return weight;
				}

				long start = System.currentTimeMillis();
				score = fetchAndScore(url, report, (RulesProfile) xprofile, scoreStr, host);
				// Slow fetches are logged only for in-house installs. The time covers the host
				// check, the fetch and the scoring.
				if (AppConfig.getInstance().isInHouse()) {
					long end = System.currentTimeMillis();
					if (end - start > 20000) {
						LoggingFW.log(Level.WARN_INT, this,
								"Deep Fetch for " + url + " took more than 20 seconds. Actual time: " + (end - start) + " milliseconds"); //$NON-NLS-1$
					}
				}

				// 0 covers private hosts, non-2xx replies, low scores and fetch errors. In each
				// case the next link is tried.
				if (score <= 0) {
					continue;
				}

				return score;
			}
			catch (Exception ex) {
				// Any other failure on one link is logged, and the loop carries on with the next
				// link.
				LoggingFW.log(Level.DEBUG_INT, this, "Exception: Unable to fetch URL. " + ex.getMessage()); //$NON-NLS-1$
			}
		}

		return 0;
	}

	/**
	 * Loads black listed urls from file called "blackListFilePath".
	 * Only processes URLs that are younger than a month.
	 *
	 */
	private static void loadBlackList() {
		// A missing file simply leaves the black list empty.
		File bFile = new File(blackListFilePath);
		if (!bFile.exists()) {
			return;
		}

		// Each line contains a long that represents the time-stamp, followed by the host
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The cutoff is one calendar month before now. Entries stamped before it are not loaded.
		cal.add(Calendar.MONTH, -1);
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new BufferedReader(new FileReader(bFile)));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.trim().startsWith("#")) { // If it starts with a comment marker, we ignore it //$NON-NLS-1$
					continue;
				}
				try {
					// Tokens are split on any whitespace. A short line or a non-numeric stamp
					// throws, is logged, and the rest of the file still loads.
					StringTokenizer st = new StringTokenizer(line);
					// The first token will contain the date in milliseconds in its long form;
					long time = Long.parseLong(st.nextToken());

					String url = st.nextToken();
					if (cal.getTimeInMillis() > time) { // This is older than a month
						continue;
					}

					if (isSearchEngineUrl(url)) { // Search engine hosts are never black listed
						continue;
					}

					// The original time-stamp is kept, so the month is counted from when the host
					// was first listed, not from this load.
					blackListedUrlDates.put(url, new java.util.Date(time));
				}
				catch (Exception ex) {
					LoggingFW.log(Level.WARN_INT, "com.velronia.xeams.rulesengine.custom.DeepFetch", //$NON-NLS-1$
							"Error encountered in " + //$NON-NLS-1$
							blackListFilePath +
							" file. It is not in expected format. " + //$NON-NLS-1$
							ex.getMessage());
				}
			}
		}
		catch (FileNotFoundException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.rulesengine.custom.DeepFetch", e.getMessage()); //$NON-NLS-1$
		}
		catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.rulesengine.custom.DeepFetch", //$NON-NLS-1$
					"Unable to read BlackListed URLs " + //$NON-NLS-1$
					e.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
				}
			}
		}

	} // loadBlackList();

	/**
	 * Returns weight and black lists the host when the page scores at least scoreThresholdPercent
	 * of the profile threshold; otherwise returns 0. Hosts that are not public are never fetched.
	 */
	private int fetchAndScore(String url, StringBuffer report, RulesProfile prof, String scoreStr, String host) {
		if (!isPublicHost(host)) {
			LoggingFW.log(Level.DEBUG_INT, this, "Deep fetch skipped a link to a local or private address. URL = " + url); //$NON-NLS-1$
			return 0;
		}
		XeamsHttpAgent fetch = new XeamsHttpAgent(10000);
		try {
			LoggingFW.log(Level.DEBUG_INT, this, "Deep fetch is about to fetch " + url); //$NON-NLS-1$

			String content = fetch.fetchHtml(url, true);
			if (fetch.getResponseCode() < 200 || fetch.getResponseCode() >= 300) { // 200 range are things like 200 (OK), 204 (No content) etc.
				return 0;
			}

			// Score the fetched page with the rules of the profile, as the HTML body of a message
			int points = prof.validateContent(
					new FormattedEmail(("Content-Type: text/html\r\n\r\n" + content).getBytes()),
					new StringBuffer(),
					new EmailCheckResult(),
					false,
					ReportCollectorManager.getInstance().getCollector(prof.getProfileId())
				);

			// Integer arithmetic. A threshold of 10 needs 10 * 150 / 100 = 15 points; a threshold
			// of 7 needs 1050 / 100 = 10, truncated.
			if (points < prof.getScoreThreshold() * scoreThresholdPercent / 100) {
				return 0;
			}

			java.util.Date date = new java.util.Date(System.currentTimeMillis());
			// Entries expire one month after this time when the list is saved or loaded.
			blackListedUrlDates.put(host, date);

			report.append(scoreStr);

			return weight;
		}
		catch (VelroniaException e) {
			LoggingFW.log(Level.DEBUG_INT, this, "Unable to fetch URL. " + e.getMessage() + ". URL = " + url); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally {
			// Runs on every path, including the early return for a non-2xx status.
			fetch.disconnect();
		}

		return 0;
	}

	/**
	 * Accepts "host", "host:port" and "[v6]:port". A bare IPv6 literal has several colons and is
	 * resolved whole. Returns false if the name does not resolve or if any of its addresses is
	 * local, private or multicast.
	 */
	static boolean isPublicHost(String host) {
		if (host == null || host.length() == 0) {
			return false;
		}
		String name = host;
		if (name.startsWith("[")) { //$NON-NLS-1$
			int end = name.indexOf(']');
			if (end < 0) {
				return false;
			}
			name = name.substring(1, end);
		}
		else if (name.indexOf(':') >= 0 && name.indexOf(':') == name.lastIndexOf(':')) {
			name = name.substring(0, name.indexOf(':'));
		}
		if (name.length() == 0) {
			return false;
		}
		try {
			InetAddress[] addresses = InetAddress.getAllByName(name);
			for (int i = 0; i < addresses.length; i++) {
				InetAddress a = addresses[i];
				byte[] b = a.getAddress();
				// (b[0] & 0xfe) == 0xfc matches IPv6 unique local addresses (fc00::/7), which
				// isSiteLocalAddress does not cover.
				if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
						|| a.isSiteLocalAddress() || a.isMulticastAddress()
						|| (b.length == 16 && (b[0] & 0xfe) == 0xfc)) {
					return false;
				}
			}
		}
		catch (UnknownHostException e) {
			return false;
		}
		return true;
	}

	/**
	 * The profile's white listed domains are looked up with the host as given. The domain entries
	 * above are compared, exactly as stored, against the lower-cased URL.
	 */
	private static boolean isWhiteListed(String url, String host, RulesProfile prof) {
		String lowerUrl = url.toLowerCase();

		if (prof.isDomainWhiteListed(host)) {
			return true;
		}

		for (int i=0; i<whiteListedDomains.size(); i++) {
			if (lowerUrl.indexOf(whiteListedDomains.get(i)) >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A substring match anywhere in the host. For example, "shop.google.example" counts as a
	 * search engine.
	 */
	private static boolean isSearchEngineUrl(String url) {
		url = url.toLowerCase();
		for (int i=0; i<searchEnginePrefixes.size(); i++) {
			if (url.indexOf(searchEnginePrefixes.get(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOlderThanAMonth(java.util.Date dt) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MONTH, -1);
		return !dt.after(cal.getTime());
	}

	// Saves black listed URLs that are younger than a month to a file
	static void cleanUpFetchedContent() {
		// An empty map leaves the existing file untouched, rather than writing a file that holds
		// only the header.
		if (blackListedUrlDates.size() == 0) {
			return;
		}

		Enumeration<String> en = blackListedUrlDates.keys();
		StringBuffer str = new StringBuffer(1024);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MONTH, -1);

		str.append("# This file contains urls of web sites that are considered as spam source.").append(TGlob.LINE_SEP);//$NON-NLS-1$
		str.append("# It is used by the DeepFetch custom filter to determine if an email contains ").append(TGlob.LINE_SEP);//$NON-NLS-1$
		str.append("# a link to this site. If a link is found, that email will be considered junk.").append(TGlob.LINE_SEP);//$NON-NLS-1$
		str.append("# These urls will get refreshed after 30 days. ").append(TGlob.LINE_SEP);//$NON-NLS-1$
		str.append(TGlob.LINE_SEP);

		while (en.hasMoreElements()) {
			String url = en.nextElement();
			java.util.Date dt = blackListedUrlDates.get(url);
			// Entries a month old or older are left out of the file but stay in the map.
			if (!dt.after(cal.getTime())) {
				continue;
			}
			str.append(dt.getTime()).append("\t").append(url).append(TGlob.LINE_SEP); //$NON-NLS-1$
		}

		FileWriter fWriter;
		PrintWriter pWriter;
		try {
			// Each save rewrites the whole file.
			fWriter = new FileWriter(blackListFilePath);
			pWriter = new PrintWriter(new BufferedWriter(fWriter));
			pWriter.print(str.toString());
			pWriter.flush();
			pWriter.close();
			fWriter.close();
		}
		catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.rulesengine.custom.DeepFetch", "Unable to write to the black listed url files. " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

}
