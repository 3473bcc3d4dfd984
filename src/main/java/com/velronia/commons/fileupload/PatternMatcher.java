package com.velronia.commons.fileupload;

/**
 * Regex test kept under its own name; the work is done by PatternUtil.
 */
public class PatternMatcher {

	/**
	 * Same as {@link PatternUtil#matches(String, String)}: true if the regex is found anywhere in
	 * the string, ignoring case.
	 */
	public static boolean matches(String str, String regex) {
		return PatternUtil.matches(str, regex);
	}
}
