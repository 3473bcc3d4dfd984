package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;

/**
 * 
 * A circular buffer used to store data. In other words, newer information overwrite the older information as the buffer fills. The
 * first instance of storing data will start with index set to zero and as you continue adding data it will add values at index 1,2,3
 * and so on. Once it reaches the specified capacity, it will reset the the index value to 0 and eventually overwill the old data.
 *
 */
public class CircularArray {

	/** The underlying object array that will hold data */
	private Object[] buffer;
	
	/** Specifies the size of the array */
	private int capacity;
	
	/** The index where the write operation is happening */
	private int writeIndex;
	
	/** If true, it means the buffer has been filled */
	private boolean full = false;
	
	/** Defualt constructor that creates an array of the specified capacity.
	 * 	@param capacity The size of the array/Buffer
	 */
	public CircularArray( int capacity  ) throws InvalidInputException {
		
		// ------- Make sure we have valid capacity ---------
		if ( capacity <= 0 ) throw new InvalidInputException("Size of a circular array must be greater than 0");
		
		this.capacity = capacity;
		buffer = new Object[ capacity ];
		writeIndex = 0;
		
	}
	
	
	/** returns the value of the specified index.
	 * 
	 * 	@param index Supplies the index, usually zero based
	 *  @throws ArrayIndexOutOfBoundsException If the specified index exceed the underlying array's capacity
	 *  @return the value of the specified index, null is returned if nothing is stored there
	 */
	public Object get(int index ) {
		
		
		if ( index >= capacity) throw new ArrayIndexOutOfBoundsException("Index is greater than the array size");
		// index is logical: once full, 0 is the oldest entry, and before that it equals the
		// physical slot. Indexes from getArraySize up to capacity minus one return null until
		// written.
		return buffer[ toPhysicalIndex( index ) ];
	}

	/** The key is to use the synchronized keyword so that once the method is invoked it cannot be invoked by another 
	 * thread until this one is not completed.
	 * 
	 * @return
	 */
	synchronized public Object[] getAll() {		
		
		// Holding the lock keeps push, set and resize from shifting entries mid-copy. The result
		// runs from oldest to newest.
		Object[] arr = new Object[ getArraySize() ];
		for ( int i = 0; i < arr.length; i++ ) {
			arr[i] = get(i);
		}
		
		return arr;
	}

	
	/** returns the length of the array, if buffer is full then capacity is returned, otherwise writeIndex is returned. This is 
	 * a public method so, whoever user of the class is shoud treat this as a zero based array and invoke get or set with number
	 * within the array size.
	 * 
	 * @return length of the array as explained above.
	 */
	public int getArraySize() {
		if ( full ) return capacity;
		return writeIndex;
	}
	
	private int toPhysicalIndex( int index ) {
		if ( !full ) return index;
		
		// Example: capacity 10 after 12 pushes leaves writeIndex at 2. Logical 0 then maps to slot
		// 2 (value "3") and logical 9 to slot 1 (value "12").
		if ( writeIndex + index < capacity ) return writeIndex + index;
		return writeIndex + index - capacity;
		
	}

	public static void main(String[] args) {

		
		CircularArray ca = null;
		try {
			ca = new CircularArray( 10 );

			// ----- Let us start filling up the array -------------
			for ( int i = 1; i <= 12; i++ ) {
				ca.push( i + "" );
			}

			// ------- Now time to test we have the updated data ---------
			Object[] obj = ca.getAll();
			for ( int i = 0; i < obj.length; i++ ) {
				System.out.println("Value at index " + i + " is: " + (String)ca.get(i) );
			}
			
			//------- Now we increase the capacity and test the data again ---------
			System.out.println("-----------------------------------------------------");			
			ca.setArraySize(12);
			
			for ( int i = 13; i < 15; i++ ) {
				ca.push( i + "" );
			}

			// ------- Now time to test we have the updated data ---------
			obj = ca.getAll();
			for ( int i = 0; i < obj.length; i++ ) {
				System.out.println("Value at index " + i + " is: " + (String)ca.get(i) );
			}
			
			//------- Now we decrease the capacity and test the data again ---------
			System.out.println("-----------------------------------------------------");			
			ca.setArraySize(5);
			// After the resizes the buffer holds "10" to "14", so this replaces "11".
			ca.set("Jane", 1);
			obj = ca.getAll();
			for ( int i = 0; i < obj.length; i++ ) {
				System.out.println("Value at index " + i + " is: " + (String)ca.get(i) );
			}
			
			
		} catch (InvalidInputException e) {
			System.out.println( e.getMessage());
		}
		
	}


	public synchronized void push(Object val) {
		
		// When full, writeIndex points at the oldest entry, so this overwrites it.
		buffer[ writeIndex ] = val;
		writeIndex++;
		if ( writeIndex >= capacity ) {
			writeIndex = 0;
			full = true;
		}
		
	}


	/** Replaces the value at the specified location in the buffer.
	 * 	
	 * 	@param val value to be reset
	 * 	@param index specifies the index where the new value needs to be set.
	 */
	public synchronized void set(Object val, int index) {
		int pindex = toPhysicalIndex( index );
		buffer[ pindex ] = val;
	}
	
	/** Allows to increase or decrease the capacity of the buffer. And everytime you change the buffer size, the old data is copied to the
	 * new buffer. However, you must remember that if the data in the old buffer its loaded into the new buffer it will be stored in the
	 * beginning.
	 * 
	 *  @param newSize The new desired size for the array
	 */
	public synchronized void setArraySize(int newSize) {
		
		// Unlike the constructor, a bad size here throws IndexOutOfBoundsException.
		if ( newSize <= 0 ) throw new IndexOutOfBoundsException("Size of the new array must be greater than 0");
		
		Object[] newbuff = new Object[newSize];
		Object[] oldbuff = getAll();
		int i = 0;
		// Copies in logical order, so the kept data always starts at index 0.
		for ( ; i < newbuff.length && oldbuff.length > i; i++) {
			if ( newSize < oldbuff.length ) {
				// Shrinking keeps the newest entries: 12 items resized to 5 keep old indexes 7 to
				// 11.
				newbuff[i] = oldbuff[ (oldbuff.length-newbuff.length) + i ];				
			} else {
				newbuff[i] = oldbuff[i];
			}
		}
		// The copied data starts at index 0, so the buffer is full only if it was filled completely
		this.full = i >= newSize;
		// If the copy did not fill the new buffer, writes continue right after the copied items.
		this.writeIndex = full ? 0 : i;		
		this.capacity = newSize;
		this.buffer = newbuff;
		
		
	}

}
