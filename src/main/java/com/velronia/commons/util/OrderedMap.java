package com.velronia.commons.util;

import java.util.ArrayList;

/**
 * This class implements an Ordered Map. The standard Java Map requires unique
 * string keys to access the elements it contains. This is a book keepers' or
 * raw files data structure where it is required that an ordered set of elements
 * be kept - and the elements can be accessed using a numeric indices as well.
 * There can also be duplicate keys. You can also modify the elements
 * 
 * <p>
 * 
 * The class has limited funcitonality as it is not designed to be a replacement,
 * rather a complement for Java Maps.
 * 
 */

public class OrderedMap {

	// Entries kept in insertion order
	private ArrayList entries;

	/**
	 * Creates a Map with pre-determined capacity. This is useful if we
	 * know how many elements to expect in the map - performance would
	 * perhaps be better
	 *
	 * @param	capacity			The initial size of the map
	 */
	public OrderedMap( int capacity ) {
		entries = new ArrayList ( capacity );
	} //OrderedMap

	/**
	 * Creates a default Map
	 */
	public OrderedMap() {
		entries = new ArrayList();
	} //OrderedMap

	/**
	 * Adds a new entry to the end of this map.
	 *
	 * @param	key			The key for the entry
	 * @param	value		The value for the entry
	 */
	public void put( String key, Object value ) {
		OrderedEntry oe;

		// Duplicate keys are allowed. put never replaces an entry, it always appends.
		oe = new OrderedEntry(key, value);
		entries.add(oe);

	} //put

	/**
	 * Returns the value located by the specified key. The list is iterated
	 * through to find a match. If more than one match exist, only the first
	 * match is returned. If no match is found, null is returned.
	 *
	 * @param	key			The key to match and return the accompanying
	 *						value. 
	 */
	public Object get ( String key ){
		OrderedEntry oe;
		
		// This is a linear scan. The first match in insertion order wins, and null is returned
		// when nothing matches.
		for ( int loop = 0; loop < entries.size(); loop++ ){
			oe = (OrderedEntry) entries.get(loop);
			if ( key == null ? oe.getKey() == null : key.equals(oe.getKey()) )
				return ((OrderedEntry) entries.get(loop)).getValue();
			} //for
		
		return null;

	} //get

	/**
	 * Returns the key by the specified index. This is useful if all the 
	 * values are to be read through sequentially.
	 * <p>
	 * Note that an empty string is returned when an out of bounds exception
	 * is raised. Ususually this exception is caused if an incorrect index, or
	 * miscalculated index is passed.
	 *
	 * @param	index		Location index of the key corresponding to the
	 *						key value to be returned
	 */
	public String getKeyByIndex ( int index ){
		try {
			 return ((OrderedEntry) entries.get( index )).getKey(); 
		} catch (java.lang.IndexOutOfBoundsException e ){
			 // An entry whose key is "" returns the same value, so callers should bound the index
			 // with size() instead of testing for "".
			 return ""; 
		}

	} //getKeyByIndex

	/**
	 * Returns the value located by the specified index. If the index is
	 * out of bounds, null is returned.
	 *
	 * @param	index		Location index of the key corresponding to the
	 *						key value to be returned
	 */
	public Object getValueByIndex ( int index ){
		try {
			return ((OrderedEntry) entries.get( index )).getValue(); 
		} catch (java.lang.IndexOutOfBoundsException e ){
			// An entry stored with a null value looks the same as an out-of-range index.
			return null;
		}

	} //getValueByIndex

	/**
	 * Replaces the value with specified value at specified index.
	 *
	 * @param	index		The index of the entry to be replaced
	 * @param	value		The new value that will replace the old value
	 */
	public void replace ( int index, Object value ){

		OrderedEntry oe;

		// Unlike the getters, an out-of-range index throws IndexOutOfBoundsException here. The
		// entry's key and position stay unchanged.
		oe = (OrderedEntry) entries.get(index);
		if ( oe != null )
			oe.setValue(value);

	} //replace

	/**
	 * Returns the current size of this container
	 */
	public int size(){
		return entries.size();
	} // size

}
