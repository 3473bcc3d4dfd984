package com.velronia.xeams.rulesengine.custom;

/**
 * Holds a phishing link found in a message.
 */
final class PhishingLinkHolder {
	
	/** Anchor tag in text **/
	String link;

	/**
	 * The argument is not kept.
	 */
	PhishingLinkHolder(AntiPhishing phishing) {}

}
