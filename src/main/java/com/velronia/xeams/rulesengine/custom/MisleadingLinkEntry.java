/*
 * Record of one link text with a position and count, matched ignoring case against other entries
 * or plain strings.
 */
package com.velronia.xeams.rulesengine.custom;

final class MisleadingLinkEntry {

	int position;
	
	int count;
	
	/** Link text, compared ignoring case **/
	String text;

	MisleadingLinkEntry(MisleadingLinks links) {}

	public final boolean equals(Object o) {
		// Any argument that is neither type is unequal.
		if (o instanceof MisleadingLinkEntry)
			return ((MisleadingLinkEntry) o).text.equalsIgnoreCase(text);
		if (o instanceof String)
			return text.equalsIgnoreCase(o.toString());
		return false;
	}
	
}
