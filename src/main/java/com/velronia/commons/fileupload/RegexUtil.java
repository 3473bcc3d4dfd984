package com.velronia.commons.fileupload;

/**
 * Regex helper kept under its own name; the work is done by PatternUtil.
 */
public class RegexUtil {

	/**
	 * Same as {@link PatternUtil#extractGroup(String, String, int, int)}.
	 */
	public static String extractGroup(String input, String regex, int instanceNumber, int group) {
		return PatternUtil.extractGroup(input, regex, instanceNumber, group);
	}
}
