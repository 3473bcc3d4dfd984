package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The words learned from one kind of message (spam or ham) of one profile, with the number of
 * times each was seen. The whole list is serialized to the word list file and to slave servers.
 */
public class WordList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A word is a run of letters, digits, dollar signs, apostrophes and dashes holding at least one letter.
	 */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}$'-]*\\p{L}[\\p{L}\\p{N}$'-]*");

	private final int profileId;
	private final boolean spam;

	/**
	 * Shortest and longest word, in characters, that learn keeps.
	 */
	private int minWordCount = 3, maxWordCount = 25;

	/**
	 * word -> { times seen, day (since 1970) last seen }
	 */
	private HashMap<String, int[]> words = new HashMap<String, int[]>();
	private long corpusCount;	// messages learned
	private long totalWords;	// sum of the counts of all words

	public WordList(int profileId, boolean spam) {
		this.profileId = profileId;
		this.spam = spam;
	}

	/**
	 * Splits text into lower case words of minLength to maxLength characters.
	 */
	static List<String> split(String text, int minLength, int maxLength) {
		List<String> list = new ArrayList<String>();
		Matcher m = WORD.matcher(text.toLowerCase());
		while (m.find()) {
			String word = m.group();
			if (word.length() >= minLength && word.length() <= maxLength) { list.add(word); }
		}
		return list;
	}

	private static int today() {
		return (int) (System.currentTimeMillis() / (24L * 60 * 60 * 1000));
	}

	/**
	 * Adds the words of one message to the list.
	 */
	public synchronized void learn(String text) {
		int today = today();
		for (String word : split(text, minWordCount, maxWordCount)) {
			int[] entry = words.get(word);
			if (entry == null) { words.put(word, new int[] { 1, today }); }
			else {
				entry[0]++;
				entry[1] = today;
			}
			totalWords++;
		}
		corpusCount++;
	}

	/**
	 * Number of times the word was seen, 0 if never.
	 */
	public synchronized int getCount(String word) {
		int[] entry = words.get(word);
		return entry == null ? 0 : entry[0];
	}

	/**
	 * Number of messages learned.
	 */
	public synchronized long getCorpusCount() {
		return corpusCount;
	}

	/**
	 * Number of distinct words in the list.
	 */
	public synchronized int getWordCount() {
		return words.size();
	}

	public int getTotalUniqueWords() {
		return getWordCount();
	}

	/**
	 * Number of word occurrences in the list.
	 */
	public synchronized long getTotalWords() {
		return totalWords;
	}

	public void setMinWordCount(int minWordCount) {
		this.minWordCount = minWordCount;
	}

	public void setMaxWordCount(int maxWordCount) {
		this.maxWordCount = maxWordCount;
	}

	/**
	 * Removes the words seen fewer than minCount times and returns how many were removed.
	 */
	public synchronized int trim(int minCount) {
		int removed = 0;
		for (Iterator<int[]> it = words.values().iterator(); it.hasNext(); ) {
			int[] entry = it.next();
			if (entry[0] < minCount) {
				totalWords -= entry[0];
				it.remove();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Removes the words not seen in the last noOfDays days and returns how many were removed.
	 */
	public synchronized int purgeOlderThan(int noOfDays) {
		int oldest = today() - noOfDays;
		int removed = 0;
		for (Iterator<int[]> it = words.values().iterator(); it.hasNext(); ) {
			int[] entry = it.next();
			if (entry[1] < oldest) {
				totalWords -= entry[0];
				it.remove();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Takes in a list sent by the master server. With forceUpdate the incoming list replaces this
	 * one; otherwise each word keeps the higher of the two counts, so the same list can be merged
	 * more than once. totalWords and totalUniqueWords are the sender's totals, logged only.
	 */
	public synchronized void merge(WordList incoming, int totalWords, int totalUniqueWords, boolean forceUpdate) {
		if (forceUpdate) {
			this.words = incoming.words;
			this.corpusCount = incoming.corpusCount;
			this.totalWords = incoming.totalWords;
		}
		else {
			for (Map.Entry<String, int[]> e : incoming.words.entrySet()) {
				int[] in = e.getValue();
				int[] entry = words.get(e.getKey());
				if (entry == null) {
					words.put(e.getKey(), new int[] { in[0], in[1] });
					this.totalWords += in[0];
				}
				else {
					if (in[0] > entry[0]) {
						this.totalWords += in[0] - entry[0];
						entry[0] = in[0];
					}
					entry[1] = Math.max(entry[1], in[1]);
				}
			}
			this.corpusCount = Math.max(this.corpusCount, incoming.corpusCount);
		}
		LoggingFW.log(Level.DEBUG_INT, this, "Merged " + incoming.words.size() + " words into the " + (spam ? "spam" : "ham") + " list of profile " + profileId
				+ ". Sender reported " + totalWords + " words, " + totalUniqueWords + " unique.");
	}

	/**
	 * Replaces the words of this list with those saved in the file.
	 */
	public synchronized void loadFromFile(String path) throws VelroniaException {
		WordList stored;
		try {
			stored = (WordList) TGlob.deserializeObjectFromFile(true, path);
		}
		catch (IOException e) {
			throw new VelroniaException("Unable to read word list " + path + ". " + e.getMessage(), e);
		}
		catch (ClassNotFoundException e) {
			throw new VelroniaException("Unable to read word list " + path + ". " + e.getMessage(), e);
		}
		if (stored == null) { throw new VelroniaException("Unable to read word list " + path); }
		words = stored.words;
		corpusCount = stored.corpusCount;
		totalWords = stored.totalWords;
	}

	public synchronized void saveToFile(String path) {
		try {
			TGlob.serializeObjectToFile(true, this, path);
		}
		catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to save word list " + path + ". " + e.getMessage());
		}
	}

	/**
	 * Holds the lock while serializing so that learn cannot change the list midway.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
