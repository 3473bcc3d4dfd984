package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * <PRE>
 * Description:
 * 		Implementation of a simple Queue. 	
 * </PRE>
 */

public class Queue {
	/**
	 * Queue items
	 */
	private LinkedList items = new LinkedList ();

	/**
	 * Default constructor
	 *
	 */
	public Queue () {
		super ();
	}

	/**
	 * Removes all items from the Queue.
	 */
	public synchronized void clear () {
		items.clear ();
	}
	/**
	 * Returns the first object of the Queue without removing it.
	 * If the Queue is empty, this method throws 
	 * <code>com.velronia.commons.exception.VelroniaRuntimeException</code>.
	 * @return the first element of the Queue.
	 */
	public synchronized Object front () {
		if (items.size () == 0) {
			throw new VelroniaRuntimeException ("Queue is empty");
		}
		// First in, first out: push appends at the tail, while front and pop read the head.
		return items.getFirst();
	}

	/**
	 * Returns a ListIterator ditor for the Queue.
	 * @return a ListIterator for the Queue.
	 */
	public ListIterator getIterator () {
		// The iterator works on the live list outside the queue's lock; removing through it
		// changes the queue.
		return items.listIterator();

	}

	/**
	 * Tests if the Queue is empty.
	 * @return <code>true</code> if and only if the Queue is empty;
	 *          <code>false</code> otherwise.
	 */
	public boolean isEmpty () {
		if (size () == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves and removes the first object of the Queue. If the Queue is empty
	 * this method throws <code>com.velronia.commons.exception.VelroniaRuntimeException</code>
	 * @return The first element of the Queue.
	 * @throws VelroniaRuntimeException  Thrown if the Queue is empty.
	 */
	public synchronized Object pop () {
		if (items.size () == 0) {
			// An empty queue throws rather than returning null, so a pushed null comes back like
			// any other item.
			throw new VelroniaRuntimeException ("Queue is empty");
		}

		return items.removeFirst ();
	 }

	/**
	 * Adds an item to the Queue.
	 *
	 * @param item   the new item
	 */
	public synchronized int push (Object item) {
		items.add (item);
		// Returns the size after adding, so the first push on an empty queue returns 1.
		return items.size ();
	}

	/**
	 * Retrieves the size of the Queue.
	 *
	 * @return size of the Queue.
	 */
	public int size () {
		return items.size ();
	}

}
