/*
 * Keeps named counters in one static map, creating each on its first lookup by either method so
 * later calls share it.
 */
package com.velronia.commons.util.logging;

import java.util.Hashtable;

public class Sequence {
	/**
	 * Hashtable rejects null keys, so a null sequence name throws NullPointerException.
	 */
	private static Hashtable<String, SequenceValue> allSequences = new Hashtable<String, SequenceValue>();
	
public static long getNextVal( String sequenceName ) {
	SequenceValue curVal = allSequences.get(sequenceName);
	if( curVal == null ) {
		curVal = new SequenceValue();
		allSequences.put(sequenceName, curVal);
	}
	return curVal.incValue();
}
	
/**
 * Reading an unknown name also registers a new counter.
 */
public static long getCurVal( String sequenceName ) {
	SequenceValue curVal = allSequences.get(sequenceName);
	if( curVal == null ) {
		curVal = new SequenceValue();
		allSequences.put(sequenceName, curVal);
	} 
	return curVal.getValue();
}
	
}
