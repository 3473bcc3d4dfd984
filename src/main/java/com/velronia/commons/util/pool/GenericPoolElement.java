package com.velronia.commons.util.pool;

public class GenericPoolElement implements Comparable {

	public boolean available;
	public Object theObject;
	public long startedAt;

	public void setObject(Object o) {
		theObject = o;
		startedAt = System.currentTimeMillis();
	}

	@Override
	public int compareTo(Object o) {
		return compareTo((GenericPoolElement)o);
	}

	public int compareTo(GenericPoolElement gpe) {
		// Orders elements by start time, oldest first. The start times are compared as full long
		// values.
		return Long.compare(startedAt, gpe.startedAt);
	}

}
