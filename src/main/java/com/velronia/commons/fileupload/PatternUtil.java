package com.velronia.commons.fileupload;

import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.fileops.FileOperations;
import com.velronia.commons.util.fileops.NioFileOperations;
import com.velronia.commons.util.regex.MatchingEngine;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexSearchResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Static regex and wildcard helpers over MatchingEngine. Unless a method takes a caseSensitive
 * flag, matching ignores case. An invalid expression is logged by MatchingEngine and counts as no
 * match.
 */
public class PatternUtil {

	/**
	 * Returns the first substring of input that matches regex, or an empty string if none does.
	 */
	public static String firstMatch(String input, String regex) {
		return MatchingEngine.extract(input, regex);
	}

	/** Same as {@link #firstMatch(String, String)}. */
	public static String extractMatch(String input, String regex) {
		return firstMatch(input, regex);
	}

	/** Same as {@link #firstMatch(String, String)}. */
	public static String find(String input, String regex) {
		return firstMatch(input, regex);
	}

	/** Same as {@link #firstMatch(String, String)}. */
	public static String findFirst(String input, String regex) {
		return firstMatch(input, regex);
	}

	/** Same as {@link #firstMatch(String, String)}. */
	public static String findFirstMatch(String input, String regex) {
		return firstMatch(input, regex);
	}

	/** Same as {@link #firstMatch(String, String)}. */
	public static String findMatch(String input, String regex) {
		return firstMatch(input, regex);
	}

	/** Same as {@link #firstMatch(String, String)}. */
	public static String matchPattern(String input, String regex) {
		return firstMatch(input, regex);
	}

	/**
	 * Returns a group of the given match (both numbers count from 1), or an empty string if
	 * nothing matches. Groups are counted as in MatchingEngine, where group 1 is the whole match,
	 * so "name: (([\\d]*))" with 1, 2 returns the digits of the first match.
	 */
	public static String extractGroup(String input, String regex, int instanceNumber, int group) {
		return MatchingEngine.extract(input, regex, instanceNumber, group);
	}

	/** Same as {@link #extractGroup(String, String, int, int)}. */
	public static String find(String input, String regex, int instanceNumber, int group) {
		return extractGroup(input, regex, instanceNumber, group);
	}

	/**
	 * Adds a RegexMatch for every match of regex in input to matches.
	 * 
	 * @return the number of matches added, or -1 if the expression is invalid
	 */
	public static int findMatches(String input, String regex, List<RegexMatch> matches) {
		List<RegexSearchResult> results = new ArrayList<RegexSearchResult>();
		int count = MatchingEngine.search(input, regex, results);
		for (RegexSearchResult r : results) {
			matches.add(new RegexMatch(r.getStart(), r.getEnd(), r.getResultString()));
		}
		return count;
	}

	/** Same as {@link #findMatches(String, String, List)}. */
	public static int findAll(String input, String regex, List<RegexMatch> matches) {
		return findMatches(input, regex, matches);
	}

	/**
	 * Adds the matches of each expression in turn to matches.
	 */
	public static void findAllMatches(String input, String[] regexes, List<RegexMatch> matches) {
		for (int i = 0; i < regexes.length; i++) {
			findMatches(input, regexes[i], matches);
		}
	}

	/**
	 * Returns the zero based start of the first match, or -1 if none.
	 */
	public static int indexOfMatch(String input, String regex) {
		return MatchingEngine.indexOf(input, regex);
	}

	/**
	 * Returns true if regex is found anywhere in input.
	 */
	public static boolean matches(String input, String regex) {
		return MatchingEngine.search(input, regex);
	}

	/**
	 * Returns true if regex is found anywhere in input, respecting case only when caseSensitive
	 * is true.
	 */
	public static boolean matches(String input, String regex, boolean caseSensitive) {
		return MatchingEngine.search(input, regex, caseSensitive);
	}

	/** Same as {@link #matches(String, String)}. */
	public static boolean containsPattern(String input, String regex) {
		return matches(input, regex);
	}

	/** Same as {@link #matches(String, String)}. */
	public static boolean matchesPattern(String input, String regex) {
		return matches(input, regex);
	}

	/** Same as {@link #matches(String, String)}. */
	public static boolean matchesRegex(String input, String regex) {
		return matches(input, regex);
	}

	/**
	 * Returns true if the whole text matches a wildcard filter in which * stands for any run of
	 * characters and ? for one character.
	 */
	public static boolean wildcardMatch(String text, String wildcard, boolean caseSensitive) {
		return matches(text, "^" + new FilenameFilterAdapter().dosFilter2Regex(wildcard) + "$", caseSensitive);
	}

	/**
	 * Returns true if the SMTP reply has a 2xx (success) code.
	 */
	public static boolean isSuccessReply(String reply) {
		return reply.startsWith("2");
	}

	/**
	 * Returns the number of rows in the given table.
	 */
	public static int countRows(Connection conn, String table) throws SQLException {
		Statement st = conn.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table);
			rs.next();
			return rs.getInt(1);
		} finally {
			st.close();
		}
	}

	/**
	 * java.nio.file is part of every JDK this program runs on, so the NIO file operations are
	 * always available.
	 */
	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Returns a new java.nio.file based FileOperations (each instance keeps its own captured
	 * owner).
	 */
	public static FileOperations getFileOperations() {
		return new NioFileOperations();
	}
}
