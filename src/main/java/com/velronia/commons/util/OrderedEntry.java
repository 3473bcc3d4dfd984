package com.velronia.commons.util;

/**
 * A key and value pair held by OrderedMap.
 */
final class OrderedEntry {

	private String key;
	private Object value;

	OrderedEntry(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	String getKey() {
		return key;
	}

	Object getValue() {
		return value;
	}

	void setValue(Object value) {
		this.value = value;
	}
}
