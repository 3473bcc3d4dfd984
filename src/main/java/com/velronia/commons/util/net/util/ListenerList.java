package com.velronia.commons.util.net.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
* This is a reusable class that can be added to any component which is required to send notifications to others.
* Listeners are registered and removed with the add and remove methods, and the component iterates over
* the registered listeners when it needs to notify them.
*/
public class ListenerList implements Serializable {

	/**
	 * Keeps registration order. Duplicates are kept, and removeListener drops only the first
	 * match.
	 */
	private Vector __listeners = new Vector();
	/**
	* Add a listener object to the list of listeners
	* <P>
	* @param listener The listener object to be added
	*/
	public final synchronized void addListener(EventListener listener) {
		__listeners.addElement(listener);
	}
	/**
	* Remove a listener object from the list of listeners
	* <P>
	* @param listener The listener object to be removed
	*/
	public final synchronized void removeListener(EventListener listener) {
		__listeners.removeElement(listener);
	}
	/**
	* Returns an enumerator containing listeners registered
	* with this listening list
	* <P>
	* @return An enumerator containing all the listeners registered with this object
	*/
	public final synchronized Enumeration getListeners() {
		// Hands out an enumeration over a copy, so listeners can add or remove themselves during
		// notification without disturbing the walk.
		return ((Vector) __listeners.clone()).elements();
	}
	/**
	* The number of listners of this object
	* @return The number of listeners of this object
	*/
	public final int getListenerCount() {
		// Not synchronized, so the count is a snapshot that may already be out of date.
		return __listeners.size();
	}
}
