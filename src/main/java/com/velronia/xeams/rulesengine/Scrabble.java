package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

/**
 * The dictionary in config/words.dic (one word per line) behind the spelling and garbage filters.
 * Without the file no word is reported as misspelled or junk.
 */
public class Scrabble {

	private static Scrabble instance = null;

	/**
	 * Characters written in place of letters (c@sh, $er!ous, h0me) and the letters they stand
	 * for; 1, | and ! are tried both as i and as l.
	 */
	private static final String LOOKALIKES = "@4$5!1|03+7";
	private static final String LETTERS_I = "aassiiloett";
	private static final String LETTERS_L = "aassllioett";

	private final HashSet<String> words = new HashSet<String>();

	private Scrabble() {
		String fileName = AppConfig.getConfigPath() + "words.dic";
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) { words.add(line.toLowerCase()); }
				}
			} finally {
				in.close();
			}
			LoggingFW.log(Level.DEBUG_INT, this, words.size() + " words read from " + fileName);
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to read the dictionary " + fileName + ". " + e.getMessage());
		}
	}

	public static synchronized Scrabble getInstance() {
		if (instance == null) {
			instance = new Scrabble();
		}
		return instance;
	}

	/**
	 * True for a word that is not in the dictionary but becomes a dictionary word once its
	 * look-alike characters are read as letters, e.g. ph@rmacy. It must hold more letters than
	 * look-alikes and nothing else, apart from punctuation at its ends.
	 */
	public boolean isMisspell(String word) {
		String w = word.toLowerCase().replaceAll("^[\"'(\\[<]+|[\"')\\]>.,;:?!]+$", "");
		if (w.length() < 3 || words.contains(w)) { return false; }

		int letters = 0, lookalikes = 0;
		for (int i = 0; i < w.length(); i++) {
			char c = w.charAt(i);
			if (Character.isLetter(c)) { letters++; }
			else if (LOOKALIKES.indexOf(c) >= 0) { lookalikes++; }
			else { return false; }
		}
		if (lookalikes == 0 || letters <= lookalikes) { return false; }

		return words.contains(readAs(w, LETTERS_I)) || words.contains(readAs(w, LETTERS_L));
	}

	private static String readAs(String w, String letters) {
		StringBuilder sb = new StringBuilder(w.length());
		for (int i = 0; i < w.length(); i++) {
			int pos = LOOKALIKES.indexOf(w.charAt(i));
			sb.append(pos < 0 ? w.charAt(i) : letters.charAt(pos));
		}
		return sb.toString();
	}

	/**
	 * True for a word of six or more letters a to z that is not in the dictionary and cannot be
	 * spoken: it has no vowel or a run of five consonants, e.g. xkqzvtr.
	 */
	public boolean isJunk(String word) {
		String w = word.toLowerCase();
		if (w.length() < 6 || words.isEmpty() || words.contains(w)) { return false; }

		boolean vowel = false;
		int run = 0, longestRun = 0;
		for (int i = 0; i < w.length(); i++) {
			char c = w.charAt(i);
			if (c < 'a' || c > 'z') { return false; }
			if ("aeiouy".indexOf(c) >= 0) {
				vowel = true;
				run = 0;
			}
			else { longestRun = Math.max(longestRun, ++run); }
		}
		return !vowel || longestRun >= 5;
	}
}
