package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.bean.UrlAnchorHolder;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * FAQ links grouped by module, loaded once when the singleton is first created.
 */
public class FAQHandler {
	private List urlAnchors = new ArrayList(50);
	private static FAQHandler instance = null;

	private FAQHandler() {
		loadUrls();
	}

	public static FAQHandler getInstance() {
		if (instance == null) {
			instance = new FAQHandler();
		}

		return instance;
	}

	/**
	 * Category match is case-insensitive. Matches are appended to outBox, which is not cleared
	 * first.
	 */
	public void displayFAQ(List outBox, String forModule) {
		for (int i = 0; i < urlAnchors.size(); i++) {
			UrlAnchorHolder faq = (UrlAnchorHolder) urlAnchors.get(i);
			if (faq.getCategory().equalsIgnoreCase(forModule)) {
				outBox.add(faq);
			}
		}
	}

	/**
	 * This method loads the URLs of FAQ from an external server so that URLs can be updated at any time. If the
	 * external place cannot be reached, then a saved copy is used.
	 */
	public void loadUrls() {
		// Local copy of the FAQ list
		File faqFile = new File(AppConfig.getConfigPath() + "faqListUrl.txt");


		String list = null;

		try {
			// Fetch the url
			list = XeamsHttpAgent.fetchUrlThroughProxy(SMFrontResourceHandler.getFaqListUrl());

			// Check if empty
			if (list == null || list.isEmpty()) {
				// An empty download is handled like a failed one, so the saved local copy is read
				// instead and not overwritten.
				throw new VelroniaException("Unable to download FAQ list");
			}

			// Write to the file
			TGlob.saveToFile(faqFile, list);
		} catch (VelroniaException se) {
			// Log an error
			LoggingFW.log(Level.ERROR_INT, this, "Could not load FAQ urls from "
					+ SMFrontResourceHandler.getFaqListUrl() + ". Will try reading from a local file.");

			// Try to get the text from a local file
			if (faqFile.exists()) {
				try {
					list = TGlob.getFileContents(faqFile);
				} catch (IOException e) {
					LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
					// Returning before the clear below keeps any previously loaded anchors.
					return;
				}
			} else {
				LoggingFW.log(Level.ERROR_INT, this, "Local file was not found either. Could not load FAQ lists.");
				return;
			}
		}

		// Clear the list
		urlAnchors.clear();

		// Read the text
		LineNumberReader reader = new LineNumberReader(new StringReader(list));

		try {
			String data;
			// Each line is "modules|field|field", with modules separated by ':'. For example,
			// "a:b|x|y" adds two anchors sharing x and y.
			while ((data = reader.readLine()) != null) {
				// Ignore lines that begin with '#'
				if (data.trim().startsWith("#")) {
					// A '#' after leading whitespace also marks a comment.
					continue;
				}

				// Tokenize using the pipe character
				TokenHolder holder = new TokenHolder(data, "|");

				// Validation on the number of tokens
				if (holder.getTokenCount() != 3) {
					// Any line that does not split into exactly three fields is skipped silently.
					continue;
				}

				String moduleField = holder.getTokenAt(0);

				TokenHolder modules = new TokenHolder(moduleField, ":");
				for (int i = 0; i < modules.getTokenCount(); i++) {
					// Create object, and add

					UrlAnchorHolder anchor =
						new UrlAnchorHolder(modules.getTokenAt(i), holder.getTokenAt(1),
								holder.getTokenAt(2), false);
					urlAnchors.add(anchor);
				}

			}
		} catch (IOException ioe) {
			LoggingFW.log(Level.ERROR_INT, this, ioe.getMessage(), ioe);
		}
	}
}
