package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.HtmlTagParser;
import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velronia.commons.util.LoopTracker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The idea behind this rules is that most of the time when get a spam email,
 * the images in the email are on the external site rather then in the email.
 * Also, the amount of text in such email is minimal and all of the contents and
 * links are really small.
 */
public class ExternalHtmlLinkFilter extends CustomFilter implements CacheContract {

	private static Set badImageUrls = Collections.synchronizedSet(new HashSet(5999));
	private static Set notFoundUrls = Collections.synchronizedSet(new HashSet(5999));

	private static String creationStack;

	static {
		final ExternalHtmlLinkFilter filter = new ExternalHtmlLinkFilter();
		filter.registerWithCacheManager();
	}

	public boolean clearCache() {
		badImageUrls.clear();
		notFoundUrls.clear();
		return true;
	}

	public String getCacheName() {
		return this.getFilterName();
	}

	public int getCacheSize() {
		return badImageUrls.size() + notFoundUrls.size();
	}

	public String getCreationStack() {
		if (creationStack == null) {
			return "";
		}
		return creationStack;
	}

	@Override
	public String getFilterDescription() {
		return "This filter verifies that the email being sent does not point to an external page. "
				+ "In order to avoid being deleted, many spam messages point to an external web site "
				+ "rather than putting the contents" + "in the message itself. This rules assigns a spam score if "
				+ "an email fits into this category.";
	}

	@Override
	public String getFilterName() {
		return "External HTML Link Filter";
	}

	public int getVowelPercentage(final String body) {

		if (body == null || body.length() == 0) {
			return 0;
		}

		final char[] chars = body.toLowerCase().toCharArray();
		int score = 0;
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (chars[i]) {
				case 'a':
				case 'e':
				case 'i':
				case 'o':
				case 'u':
					score++;
					break;
				case 'j':
				case 'x':
				case 'z':
				case 'q':
					score -= 2;
					break;
				default:
					break;
			}
		}
		if (score < 0) {
			LoggingFW.log(Level.DEBUG_INT, this, "Vowel score is less than 0. It is " + score);
			return 0;
		}
		return (score * 100) / chars.length;
	}

	private boolean hasOversizedImage(String ahrefText) {
		final List imageTagMatches = new ArrayList(5);

		// Find all image tags.
		final String patternName = LoopTracker.getInstance().addToken("ExternalHtmlLink - <img[^>]*", false);
		final int countMatched = PatternUtil.findAll(ahrefText, "<img[^>]*", imageTagMatches);
		LoopTracker.getInstance().removeToken(patternName);

		if (countMatched == 0) {
			return false;
		}

		if (countMatched == 1) {
			return checkImageSize(ahrefText, new Point());
		}

		// More than one img tag: check each tag and also the combined area.
		int total = 0;
		final Point p = new Point();
		for (int i = 0; i < imageTagMatches.size(); i++) {
			final RegexMatch match = (RegexMatch) imageTagMatches.get(i);
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(Level.DEBUG_INT, this, "Text = [" + match.getMatchedString() + "] - Position = " + match.getStart() + ", end = " + match.getEnd());
			}
			if (checkImageSize(match.getMatchedString(), p)) {
				return true;
			}

			// Large images scaled down to smaller dimensions are caught by
			// looking at the sum of all sizes in addition to the individual
			// sizes.
			total += (p.x * p.y);
		}

		if (total > 105625) {
			return true;
		}
		return false;
	}

	public boolean isCacheClearable() {
		return true;
	}

	private static int sumTagAttribute(String tag, String attribute) {
		int sum = 0;
		List list = null;
		HtmlTagParser parser = new HtmlTagParser();
		try {
			list = parser.getTagAttribute(tag, "img", attribute);
			if (list == null || list.size() <= 0)
				return sum;
			for (int i = 0; i < list.size(); i++) {
				int val = Integer.parseInt((String) list.get(i));
				sum += val;
			}
		} catch (Exception e) {
			return sum;
		}
		return sum;
	}

	/*
	 * Checks whether the image tag, or the remote image it points to, is larger
	 * than 325 x 325 pixels (105625).
	 */
	private boolean checkImageSize(String text, Point p) {
		p.x = sumTagAttribute(text, "width");
		p.y = sumTagAttribute(text, "height");
		if ((p.x * p.y) > 105625) {
			return true;
		}

		XeamsHttpAgent agent;
		byte[] bytes;
		ImageInfo sii;
		String url;

		p.x = 0;
		p.y = 0;
		String match = PatternUtil.findFirst(text, "<img[\\s\\S]*src=\"?[\\S&&[^\"]]*");
		if (match == null || match.length() == 0) {
			return false;
		}

		int start = match.toLowerCase().indexOf("http://");
		if (start == -1) {
			start = match.toLowerCase().indexOf("https://");
		}
		if (start == -1) {
			// The url may have been encoded by the sender to avoid scanning.
			start = match.indexOf("&#104;&#116;&#116;&#112;&#58;&#47;&#47;");
		}

		if (start >= 0) {
			url = match.substring(start);
		} else {
			return false;
		}

		start = url.indexOf(" "); // At times the tag looks like
		// <img src="http://host.example/image.jpg /> with no closing quote,
		// so the url is cut at the first space.
		if (start > 0) {
			LoggingFW.log(Level.DEBUG_INT, this, url + " contains spaces. Will trim it");
			url = url.substring(0, start);
			if (url.endsWith("\"")) {
				url = url.substring(0, start - 1);
			}
		}

		try {

			// Cached results avoid fetching the same url again.
			if (badImageUrls.contains(url)) {
				return true;
			}

			if (notFoundUrls.contains(url)) {
				return false;
			}

			// An image on a local or private address is never fetched.
			if (!DeepFetch.isPublicHost(PatternUtil.findFirst(url, "(?<=://)[^/?#]*"))) {
				return false;
			}

			agent = new XeamsHttpAgent(10000);
			bytes = agent.fetchImage(url);

			if (bytes == null) {
				if (notFoundUrls.size() > 10000) {
					notFoundUrls = Collections.synchronizedSet(new HashSet(5999));
				}
				notFoundUrls.add(url);
				return false;
			}

			sii = new ImageInfo();
			sii.setDetermineImageNumber(true);
			sii.setInput(new ByteArrayInputStream(bytes));
			if (!sii.check()) {
				LoggingFW.log(Level.DEBUG_INT, this, "Unable to parse the image located at " + url);
				return false;
			}

			p.x = sii.getWidth();
			p.y = sii.getHeight();
			LoggingFW.log(Level.DEBUG_INT, this, "Height = " + p.y + ", Width = " + p.x);
			if ((p.x * p.y) > 105625) {
				LoggingFW.log(Level.DEBUG_INT, this, "Image is bigger than 325 x 325 pixels");
				if (badImageUrls.size() > 50000) {
					LoggingFW.log(Level.INFO_INT, this, "Too many image URLs were save in the cache. "
							+ "Cached is being cleared");
					badImageUrls = Collections.synchronizedSet(new HashSet(5999));
				}
				badImageUrls.add(url);
				return true;
			}
		} catch (VelroniaException x) {
			LoggingFW.log(Level.DEBUG_INT, this, "Unable to retrieve a url for " + url);
		}

		return false;
	}

	@Override
	public int parseMessage(EmailMessage msgObject, final StringBuffer buffer, final SMProfile profile,
			final MessageDetail messageDetail) {
		final FormattedEmail email = (FormattedEmail) msgObject;
		if (!email.isBodyInHtml()) {
			return 0;
		}

		final String errMessage = "Most of the email message is referring to an image on a remote site.";

		final int full = email.getMainBody().length();
		final int trimmed = email.getTrimmedBody().length();

		final List links = email.getAllAnchorTagsComplete();
		if (LoggingFW.isDebugEnabled("ExternalHtmlLinkFilter")) {
			for (int i = 0; i < links.size(); i++) {
				LoggingFW.log(Level.DEBUG_INT, "ExternalHtmlLinkFilter", "One Anchor: " + (String) links.get(i));
			}
		}
		int total = links.size();
		int matched = 0;

		double percentageOfDuplicateLinks = email.getPercentageOfDuplicateLinks(links, 3, 3, true, true);
		if (percentageOfDuplicateLinks > 70) {
			this.printScoreString(buffer, this.weight, errMessage + "-");
			return this.weight;
		}

		if (total == 0 || total > 10) {
			return 0;
		}

		int currentTagWidth, currentTagHeight;
		int allTagWidth = 0;
		int allTagHeight = 0;
		String currentLink;
		for (int i = 0; i < total; i++) {
			try {
				currentLink = (String) links.get(i);

				if ((currentLink.indexOf("velronia.com") > 0) || (currentLink.indexOf("aboutmyx.com") > 0)) {
					continue;
				}

				currentTagWidth = sumTagAttribute(currentLink, "width");
				currentTagHeight = sumTagAttribute(currentLink, "height");
				allTagWidth += currentTagWidth;
				allTagHeight += currentTagHeight;

				// The combined size of all image tags counts as well as each
				// single image.
				if ((allTagWidth * allTagHeight) > 105625 || hasOversizedImage(currentLink)) {
					this.printScoreString(buffer, this.weight, errMessage);
					return this.weight;
				}

				// Count links whose src attribute points to a remote site.
				if (currentLink.indexOf("src=\"http") < 0 && currentLink.indexOf("src=http") < 0) {
					continue;
				}
				matched++;
			} catch (NullPointerException x) {
			}
		}

		if (trimmed > 500 || full > 3000) {
			return 0;
		}

		if (matched == 0) {
			return 0;
		}

		int percentage = (trimmed * 100) / full;
		if ((matched * 100) / total >= 50) { // At least half the links are
			// remote image links
			this.printScoreString(buffer, this.weight, errMessage);
			return this.weight;
		}

		if (percentage >= 40) {
			return 0;
		}

		/*
		 * This section is for cases where most of the content is on the external site
		 * rather than in the email.
		 */
		if (email.getMainBody().indexOf("http://") == -1) {
			return 0;
		}
		if (full == 0) {
			return 0;
		}
		if (trimmed == 0) {
			this.printScoreString(buffer, this.weight, errMessage);
			return this.weight;
		}
		if (trimmed > 500) {
			return 0; // safety measures
		}

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(Level.DEBUG_INT, this, "Full length = " + full + ", trimmed length = " + trimmed + " (" + percentage
					+ "%)");
		}

		if (percentage < 40) {
			int vowelPercentage = getVowelPercentage(email.getTrimmedBody());
			/*
			 * Most of the message is on the web site. Very little text, or text
			 * with few vowels, is flagged as spam.
			 */

			if (percentage < 20) {
				this.printScoreString(buffer, this.weight, errMessage);
				return this.weight;
			}
			LoggingFW.log(Level.DEBUG_INT, this, "Vowel percentage = " + vowelPercentage);
			if (vowelPercentage < 30) {
				buffer.append(errMessage);
				return this.weight;
			}
		}

		return 0;
	}

	public String printCachedData() {
		Iterator i = new ArrayList(badImageUrls).iterator();
		Iterator j = new ArrayList(notFoundUrls).iterator();
		StringBuffer sb = new StringBuffer(1024000);
		sb.append("Printing images that are bad. Total Count = " + badImageUrls.size());
		while (i.hasNext()) {
			sb.append((String) i.next()).append("\r\n");
		}
		sb.append("\r\n\r\n-----------------------------------------------\r\n");
		sb.append("Printing images that are bad. Total Count = " + notFoundUrls.size());
		while (j.hasNext()) {
			sb.append((String) j.next()).append("\r\n");
		}
		return sb.toString();
	}

	public String printCachedSize() {
		return "There are " + badImageUrls.size() + " links in bad images and " + notFoundUrls.size()
				+ " links that are not found";
	}

	public void registerWithCacheManager() {
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheManager.getInstance().add(this);
	}

	public void removeFromCacheManager() {
		CacheManager.getInstance().remove(this);
	}

	public void trimCache() {
		clearCache();
	}

}
