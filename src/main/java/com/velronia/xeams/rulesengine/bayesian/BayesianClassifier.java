package com.velronia.xeams.rulesengine.bayesian;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Graham-style classifier: each word of a message gets a spam probability from its counts in the
 * spam and ham lists, and the most telling words are combined into the probability that the
 * message is spam.
 */
public class BayesianClassifier {

	/**
	 * Probability given to a word seen fewer than MIN_OCCURRENCES times (ham counts doubled).
	 */
	private static final double UNKNOWN_WORD = 0.4;
	private static final int MIN_OCCURRENCES = 5;

	private final WordList hamList;
	private final WordList spamList;
	private final int interestingWordCount;
	private final int maxRepeat;
	private final int minStringLength;
	private final double significance;
	private Object[][] interestingWords;

	/**
	 * @param interestingWordCount how many words decide the result
	 * @param maxRepeat how many times one word may be among them
	 * @param minStringLength shorter words are ignored
	 * @param significance a word takes part only if its probability is at least this, or at most 1 - this
	 */
	public BayesianClassifier(WordList hamList, WordList spamList, int interestingWordCount, int maxRepeat, int minStringLength, double significance) {
		this.hamList = hamList;
		this.spamList = spamList;
		this.interestingWordCount = interestingWordCount;
		this.maxRepeat = maxRepeat;
		this.minStringLength = minStringLength;
		this.significance = significance;
		this.interestingWords = new Object[interestingWordCount][2];
	}

	/**
	 * Returns the probability (0 to 1) that the text is spam, 0.5 if no word is telling enough.
	 */
	public double classify(String text) {
		double hamMessages = Math.max(1, hamList.getCorpusCount());
		double spamMessages = Math.max(1, spamList.getCorpusCount());

		HashMap<String, Integer> seen = new HashMap<String, Integer>();
		HashMap<String, Double> probabilities = new HashMap<String, Double>();
		List<Object[]> candidates = new ArrayList<Object[]>();
		for (String word : WordList.split(text, minStringLength, Integer.MAX_VALUE)) {
			if (seen.merge(word, 1, Integer::sum) > maxRepeat) { continue; }
			Double p = probabilities.get(word);
			if (p == null) {
				double good = 2.0 * hamList.getCount(word);
				double bad = spamList.getCount(word);
				if (good + bad < MIN_OCCURRENCES) { p = UNKNOWN_WORD; }
				else {
					double g = Math.min(1, good / hamMessages);
					double b = Math.min(1, bad / spamMessages);
					p = Math.max(0.01, Math.min(0.99, b / (g + b)));
				}
				probabilities.put(word, p);
			}
			if (p < significance && p > 1 - significance) { continue; }
			candidates.add(new Object[] { word, p });
		}
		candidates.sort(Comparator.comparingDouble((Object[] c) -> Math.abs((Double) c[1] - 0.5)).reversed());

		interestingWords = new Object[interestingWordCount][2];
		int count = Math.min(interestingWordCount, candidates.size());
		if (count == 0) { return 0.5; }
		double spamProduct = 1, hamProduct = 1;
		for (int i = 0; i < count; i++) {
			double p = (Double) candidates.get(i)[1];
			spamProduct *= p;
			hamProduct *= 1 - p;
			interestingWords[i][0] = candidates.get(i)[0];
			interestingWords[i][1] = Math.round(p * 1000) / 1000.0;
		}
		return spamProduct / (spamProduct + hamProduct);
	}

	/**
	 * The words that decided the last classify, each as { word, probability }; unused rows are null.
	 */
	public Object[][] getInterestingWords() {
		return interestingWords;
	}
}
