package com.velronia.commons.util.pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of objects made by create(). It starts with min objects and, when none is free, grows by
 * increment objects at a time up to max. Lent objects are handed back with returnObject.
 */
public abstract class GenericPool {

	/** GenericPoolElement for every object created, lent or not */
	private List elements;
	private int max;
	private int increment;

	public GenericPool(int min, int max, int increment) {
		this.max = max;
		this.increment = increment;
		elements = new ArrayList(min);
		grow(min);
	}

	/**
	 * Creates a new object for the pool.
	 */
	public abstract Object create();

	/**
	 * Lends a free object, growing the pool if none is free.
	 * 
	 * @return The object, or null when all max objects are lent out
	 */
	public synchronized Object getObject() {
		GenericPoolElement gpe = findAvailable();
		if (gpe == null) {
			grow(Math.min(increment, max - elements.size()));
			gpe = findAvailable();
			if (gpe == null) {
				return null;
			}
		}
		gpe.available = false;
		gpe.startedAt = System.currentTimeMillis();
		return gpe.theObject;
	}

	/**
	 * Makes a lent object free again.
	 */
	public synchronized void returnObject(Object o) {
		for (int i = 0; i < elements.size(); i++) {
			GenericPoolElement gpe = (GenericPoolElement) elements.get(i);
			if (gpe.theObject == o) {
				gpe.available = true;
				return;
			}
		}
	}

	/**
	 * Returns the number of objects in the pool, lent or not.
	 */
	public synchronized int poolSize() {
		return elements.size();
	}

	/**
	 * Returns the number of objects currently lent out.
	 */
	public synchronized int getUsageCount() {
		int count = 0;
		for (int i = 0; i < elements.size(); i++) {
			if (!((GenericPoolElement) elements.get(i)).available) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the GenericPoolElements lent out more than the given milliseconds ago.
	 */
	public synchronized List getLongLastingObject(int ms) {
		List list = new ArrayList();
		long cutoff = System.currentTimeMillis() - ms;
		for (int i = 0; i < elements.size(); i++) {
			GenericPoolElement gpe = (GenericPoolElement) elements.get(i);
			if (!gpe.available && gpe.startedAt < cutoff) {
				list.add(gpe);
			}
		}
		return list;
	}

	private GenericPoolElement findAvailable() {
		for (int i = 0; i < elements.size(); i++) {
			GenericPoolElement gpe = (GenericPoolElement) elements.get(i);
			if (gpe.available) {
				return gpe;
			}
		}
		return null;
	}

	private void grow(int count) {
		for (int i = 0; i < count; i++) {
			GenericPoolElement gpe = new GenericPoolElement();
			gpe.setObject(create());
			gpe.available = true;
			elements.add(gpe);
		}
	}
}
