package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * <PRE>
 * Description:
 * 		Selects elements of delimited lists in round-robin order, tracked per id
 * </PRE>
 */

public class RoundRobbinGenerator {
	/**
	 * Maps each id to the index of the element returned last.
	 */
	private Hashtable				indexes		= new Hashtable(11);
	private static RoundRobbinGenerator instance	= null;

	private RoundRobbinGenerator () {
	}

	public static RoundRobbinGenerator getInstance () {
		if (instance == null) {
			instance = new RoundRobbinGenerator ();
		}
		return instance;
	}

	public String roundRobinSelect (String id, String delimtedList) {
		// Elements are not trimmed: "a, b" yields " b".
		return roundRobinSelect(id, delimtedList, ",");
	}

	/**
	 * Returns the element that follows the one last returned for the given id,
	 * wrapping around at the end of the list
	 * 
	 * @param id        Key under which the current position is stored
	 * @param strList   Delimited list of elements
	 * @param delimiter Regular expression separating the elements
	 * @return The selected element, or an empty string if the list or delimiter is null
	 */
	public String roundRobinSelect (String id, String strList, String delimiter) {
		String[]	itemsAr		= null;
		Integer		currentIndexObj = null;
		int			currentIndex	= 0;
		
		if (strList == null || delimiter == null) {
			return "";
		}
		// Storage object empty?
		itemsAr = strList.split(delimiter);
		if (itemsAr == null || itemsAr.length == 0) {
			return "";
		}
		if (itemsAr.length == 1) {
			// A single element is returned without reading or storing any index for the id.
			return itemsAr[0];
			}
		
		// Get the current index
		currentIndexObj = (Integer)indexes.get(id);
		currentIndex = 0;
		if (currentIndexObj != null) {
			currentIndex = currentIndexObj.intValue() + 1; // Advance to the next element
		}
		// Wraps to 0, including when the list for this id shrank since the last call. Example:
		// with "a,b,c" successive calls return a, b, c, a.
		if (currentIndex >= itemsAr.length) {
			currentIndex = 0;
		}

		// Return the current index and store the new current index
		currentIndexObj =  new Integer (currentIndex); 
		indexes.put(id, currentIndexObj);
		return itemsAr[currentIndex];
	}
	
	/**
	 * Test routine
	 * @param args
	 */
	public static void main(String[] args) {
		String hosts = "192.168.1.120, 192.168.1.77";
		int i = 0;
		for (i = 0; i < 6; i++) { 
			System.out.println (" i = " + i + " - " + getInstance().roundRobinSelect("TEST", hosts).trim());
		}


		hosts = "a,b, c, aa, bb, cc,aaa,bbb,ccc";
		for (i = 0; i < 20; i++) { 
			System.out.println (" i = " + i + " - " + getInstance().roundRobinSelect("TEST1", hosts).trim());
		}


		hosts = "a";
		for (i = 0; i < 5; i++) { 
			System.out.println (" i = " + i + " - " + getInstance().roundRobinSelect("TEST2", hosts).trim());
		}

	}
}
