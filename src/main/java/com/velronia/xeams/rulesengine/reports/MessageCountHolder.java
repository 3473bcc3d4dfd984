package com.velronia.xeams.rulesengine.reports;

import java.io.Serializable;

import com.velronia.xeams.rulesengine.RulesProfile;

/**
 * This class holds count of each type of messages.
 * 
 */
public class MessageCountHolder implements Serializable {
	private int spamCount;

	private int possibleCount;

	private int goodCount;

	static final long serialVersionUID = -6007447400700369412L;
	
	/** Create a new MessageCountHolder instance */
	public MessageCountHolder() {
		this.spamCount = 0;
		this.possibleCount = 0;
		this.goodCount = 0;

	}

	/** Create a new MessageCountHolder instance */
	public MessageCountHolder(int goodCount, int possibleCount, int spamCount) {
		super();
		this.goodCount = goodCount;
		this.possibleCount = possibleCount;
		this.spamCount = spamCount;
	}

	/** Accessor Method for goodCount */
	public int getGoodCount() {
		return goodCount;
	}

	/** Accessor Method for possibleCount */
	public int getPossibleCount() {
		return possibleCount;
	}

	/** Accessor Method for spamCount */
	public int getSpamCount() {
		return spamCount;
	}

	/** Helper function. Increments the stats by 1. */
	public void incCount(int type) {
		incCount(type, 1);
	}

	/**
	 * Increments message count by numIncrement. msgType is 0 for spam,
	 * 1 for good or 2 for possible spam
	 */
	public synchronized void incCount(int msgType, int numIncrement) {
		switch (msgType) {
		case RulesProfile.SPAM:
			this.spamCount += numIncrement;
			break;
		case RulesProfile.GOOD:
			this.goodCount += numIncrement;
			break;
		case RulesProfile.POSSIBLE_SPAM:
			this.possibleCount += numIncrement;
			break;
		}
	}

	/** Mutator Method for goodCount */
	public void setGoodCount(int goodCount) {
		this.goodCount = goodCount;
	}

	/** Mutator Method for possibleCount */
	public void setPossibleCount(int possibleCount) {
		this.possibleCount = possibleCount;
	}

	/** Mutator Method for spamCount */
	public void setSpamCount(int spamCount) {
		this.spamCount = spamCount;
	}

}
