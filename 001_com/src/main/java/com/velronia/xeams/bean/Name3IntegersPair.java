/*
 * Holds a name with three running counts (good, possible spam and spam) that callers raise by one
 * or by a given amount.
 */
package com.velronia.xeams.bean;

public class Name3IntegersPair extends NameValuePair {
	private int goodCount, spamCount, possibleSpamCount;
	
	public Name3IntegersPair(String name){
		// The counts live only in the fields; the parent value is "0" here and "" in the other
		// constructor, and no increment method changes it.
		super( name, "0");
		goodCount = spamCount = possibleSpamCount = 0;
	}
	/**
	 * Arguments come in the order good, possible spam, spam, while toString prints good, spam,
	 * then possible spam.
	 */
	public Name3IntegersPair(String name, int goodCount, int possibleSpamCount, int spamCount){
		super( name, "");
		this.goodCount = goodCount;
		this.spamCount = spamCount;
		this.possibleSpamCount = possibleSpamCount;
	}
    public void incGoodBy( int byWhat){ goodCount += byWhat;}
    public void incGood(){            goodCount ++;       }
    public int getGoodCount(){        return goodCount;   }

    public void incSpamBy( int byWhat){ spamCount += byWhat;}
    public void incSpam(){            spamCount ++;       }
    public int getSpamCount(){        return spamCount;   }
    
    public void  incPossibleSpamBy( int byWhat){ possibleSpamCount += byWhat;}
    public void  incPossibleSpam(){            possibleSpamCount ++;       }
    public int   getPossibleSpamCount(){        return possibleSpamCount;   }
    
    @Override
    public String toString(){
    	return (name + " = " + goodCount + ", " + spamCount + ", " + possibleSpamCount);
    }
}
