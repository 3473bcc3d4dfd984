/*
 * Gives a score order as an alternative to MessageFileHolder's natural newest-first order; only
 * getScore is read.
 */
package com.velronia.xeams.rulesengine;

import java.util.Comparator;

/**
 * Sorts by ascending score. Equal scores return 0.
 */
public class MessageFileScoreComparator implements Comparator<MessageFileHolder> {

    @Override
    public int compare(MessageFileHolder o1, MessageFileHolder o2) {
	// For example, scores 308 and 12 return 1, so the holder scoring 12 sorts first.
	if (o1.getScore() > o2.getScore()){
	    return 1;
	}else if (o1.getScore() < o2.getScore()){
	    return -1;
	}else{
	    return 0;
	}
    }
}
