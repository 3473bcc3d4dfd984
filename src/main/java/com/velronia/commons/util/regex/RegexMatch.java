/*
 * Result of one regex match: its start and end offsets, the matched text, and captured groups kept
 * in the order addGroup received them.
 */
package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Represents the result of a Regex operation
 * </p>
 *
 */
public final class RegexMatch {
	private int start, end;
	private String matchedString;
	private List groups;

	public RegexMatch(int s, int e, String m) {
		start = s;
		end = e;
		matchedString = m;
		groups = new ArrayList(5);
	}

	/**
	 * Returns the new count, so the first group added returns 1 while getGroup reads it at index
	 * 0.
	 */
	public final int addGroup(String g) {
		groups.add(g);
		return groups.size();
	}

	public final String getGroup(int count) {
		// Any index at or past the end yields an empty string instead of throwing.
		if (count >= groups.size())
			return "";
		return (String) groups.get(count);
	}

	public final int getGroupCount() {
		return groups.size();
	}

	public final int getEnd() {
		return end;
	}

	public final String getMatchedString() {
		return matchedString;
	}

	public final int getStart() {
		return start;
	}

	public final String toString() {
		return "Start = " + start + ", End = " + end + ", String = " + matchedString;
	}
}
