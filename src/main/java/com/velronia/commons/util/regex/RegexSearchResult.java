package com.velronia.commons.util.regex;

/**
 * <p>
 * One match found by MatchingEngine. It keeps its data in a RegexMatch and only offers the
 * names MatchingEngine uses.
 * </p>
 */
public final class RegexSearchResult {
	private final RegexMatch match;

	public RegexSearchResult(int s, int e, String m) {
		match = new RegexMatch(s, e, m);
	}

	public final int addGroup(String g) {
		return match.addGroup(g);
	}

	public final String getGroupAt(int index) {
		return match.getGroup(index);
	}

	public final int getGroupCount() {
		return match.getGroupCount();
	}

	public final int getEnd() {
		return match.getEnd();
	}

	public final String getResultString() {
		return match.getMatchedString();
	}

	public final int getStart() {
		return match.getStart();
	}
}
