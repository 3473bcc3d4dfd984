/*
 * Keeps three separate counters (good, spam, possible spam) under one name; the inherited pair
 * value is set to "0" and none of the counters update it.
 */
package com.velronia.xeams.util;

public class Name3IntegersPair extends NameValuePair {
	
	private int goodCount = 0;
	
	private int spamCount = 0;
	
	private int possibleSpamCount = 0;
	
	public Name3IntegersPair(String name ){
		super( name, "0" );
	}
	
	
	public void incGoodBy( int cnt ){
		goodCount += cnt;
	}

	public void incGood(){
		++goodCount;
	}

	public int getGoodCount(){
		return goodCount;
	}


	public void incSpamBy( int cnt ){
		spamCount += cnt;
	}

	public void incSpam(){
		++spamCount;
	}

	public int getSpamCount(){
		return spamCount;
	}

	
	public void incPossibleSpamBy( int cnt ){
		possibleSpamCount += cnt;
	}

	public void incPossibleSpam(){
		++possibleSpamCount;
	}

	public int getPossibleSpamCount(){
		return possibleSpamCount;
	}
	
	
	
	
	@Override
	public String toString() {
		// For example, name "a" with counts 3, 1 and 0 prints "a = 3, 1, 0", always in good, spam,
		// possible-spam order.
		return name + " = " + goodCount + ", " + spamCount + ", " +possibleSpamCount;
	}
}
