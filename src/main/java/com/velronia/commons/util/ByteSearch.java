package com.velronia.commons.util;

/**
 * A class that implements a known pattern search algorithm. This algorithm is very efficient if the same pattern is to be used
 * repeatedly.
 * 
 * In this method, first parameter is source where it needs to be search and second paramter is the pattern key
 *
 * 
 *
 */
public class ByteSearch {

	/**
	 * Knuth-Morris-Pratt search. It returns the first offset of pattern in data, or -1. The
	 * pattern must be non-empty.
	 */
	public int indexOf(byte[] data, byte[] pattern) {
	    // Failure function, computed by matching the pattern against itself
	    int[] failure = new int[pattern.length];

	    int j = 0;
	    for (int i = 1; i < pattern.length; i++) {
	      while (j > 0 && pattern[j] != pattern[i]) {
	        j = failure[j - 1];
	      }
	      if (pattern[j] == pattern[i]) {
	        j++;
	      }
	      // failure[i] is the longest proper prefix of pattern[0..i] that is also its suffix; for
	      // "ABAB" it is [0,0,1,2].
	      failure[i] = j;
	    }

	    j = 0;
	    if (data.length == 0) return -1;

	    for (int i = 0; i < data.length; i++) {
	      while (j > 0 && pattern[j] != data[i]) {
	         j = failure[j - 1];
	      }
	      if (pattern[j] == data[i]) { j++; }
	      if (j == pattern.length) {
	         return i - pattern.length + 1;
	      }
	    }
	    return -1;
	}


}
