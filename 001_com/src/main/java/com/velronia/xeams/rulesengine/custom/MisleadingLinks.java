/*
 * Scores an HTML message in which one URL appears behind several different link texts.
 * parseMessage keeps the links that LinkInfo can parse and whose URL starts with http, then passes
 * them to scoreMisleadingLinks. That method groups them by URL, ignoring case, and returns the
 * largest number of extra texts any one URL has, writing that URL into a buffer. The weight is
 * added, with the escaped and shortened URL in the score text, only when that count exceeds 3 and
 * the link count minus it is at most 10.
 */
package com.velronia.xeams.rulesengine.custom;

import profile.LinkInfo;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.AnalyzedMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MisleadingLinks extends CustomFilter {
	
	@Override
	public int parseMessage(final EmailMessage message,
			final StringBuffer buffer,
			SMProfile profile,
			MessageDetail details) {
		// This filter works on HTML contents only.		
		if (!message.isBodyInHtml()) { return (0); }

		// The cast requires an AnalyzedMessage; getLinks returns a raw list that parseHttpLinks
		// treats as strings.
		final AnalyzedMessage msg = (AnalyzedMessage)message;

		final List rawUrls = msg.getLinks();	
				
		final List links = parseHttpLinks(rawUrls);

		// Check if the same URL has different descriptions. The more repeats we have for a URL, the more is the count
		StringBuffer buff = new StringBuffer();
		// Example: 15 http links with a best score of 4 give 15 - 4 = 11, which is over 10, so the
		// message scores 0 even though 4 passes the threshold of 3.
		int score = scoreMisleadingLinks(links, buff);
		
		// This check is inturn a link count check.
		if (links.size()-score > 10)
			return 0;
		
		
		if (score > 3) {
			String text = buff.toString();
			// A URL longer than 50 characters becomes its first 49 characters plus "...", and the
			// escaping runs after the cut because the text goes into an HTML score line.
			if (text.length() > 50) {
				text = buff.substring(0, 49) + "...";
			}
			
			printScoreString(buffer, weight, "Misleading links found referring to <b>" + escapeHtml(text) + "</b>");
			return (weight);
		}
		

		return (0);
	}

	/**
	 * Returns the largest value of distinct texts minus one over all URLs and appends that URL to
	 * buff; a tie keeps the first URL reached, and if no URL scores above zero it returns 0 and
	 * leaves buff empty. Example: texts A, B, A for one URL give hits 3 and duplicates 2 (the
	 * initial 1 plus the repeated A), so a score of 1.
	 */
	private int scoreMisleadingLinks(List<LinkInfo> links, StringBuffer buff) {
		int maxScore = 0;
		String max_url = null;
		// Each text is kept with its group's URL, so a later link counts as a duplicate only when
		// an earlier link to the same URL had the same text.
		Set<String> uniqueTexts = new HashSet<String>();

		ArrayList<LinkEntry> set = new ArrayList<LinkEntry>();

		// Build the set
		for (int i = 0; i < links.size(); i++) {
			int idx = indexOfUrl(links.get(i).getUrl(), set);
			if (idx == -1) {
				LinkEntry entry = new LinkEntry();
				entry.hits = 1;
				// Starting at 1 lets the first text cancel its own hit, so a URL seen once scores
				// 0.
				entry.duplicates = 1;
				entry.url = links.get(i).getUrl();
				uniqueTexts.add(entry.url + '\n' + links.get(i).getText());
				set.add(entry);
			} else {
				LinkEntry entry = set.get(idx);
				if (!uniqueTexts.add(entry.url + '\n' + links.get(i).getText())) {
					entry.duplicates++;
				}
				entry.hits++;
			}
		}
		for (int i=0; i<set.size(); i++) {
			int score = set.get(i).hits - set.get(i).duplicates;
			if (score > maxScore) {
				maxScore = score;
				max_url = set.get(i).url;
			}
		}
		if (max_url != null) buff.append(max_url);
		return maxScore;
	}

	private static List<LinkInfo> parseHttpLinks(List<String> urls) {
		final List<LinkInfo> parsed = new ArrayList<LinkInfo>();
		for (int i=0; i<urls.size(); i++) {
			try {
				final LinkInfo link = LinkInfo.parse(urls.get(i));
				if (link.getUrl().toLowerCase().startsWith("http")) {
					parsed.add(link);
				}
			} catch (VelroniaException e) {
				continue;
			}
		}
		return parsed;
	}

	private static String escapeHtml(String s) {
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static int indexOfUrl(String url, ArrayList<LinkEntry> set) {
		for (int i = 0; i < set.size(); i++) {
			LinkEntry entry = set.get(i) ;
			if (entry.url.equalsIgnoreCase(url)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getFilterDescription() {
		return ("Searches for multiple links referring to the same URL but with different description");
	}
	
	@Override
	public String getFilterName() {
		return ("Misleading links");
	}

	
	final class LinkEntry {
		String url ;
		int hits ;
		int duplicates ;
		
		public LinkEntry() {
			
		}

		@Override
		public final boolean equals(Object obj) {
			if (obj instanceof LinkEntry)
				return ((LinkEntry)obj).url.equalsIgnoreCase(url);
			if (obj instanceof String) 
				return url.equalsIgnoreCase(obj.toString());
			return false ;
		}
	}

}
