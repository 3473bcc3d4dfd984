package com.velronia.xeams.util;

/**
 * A name and a string value; subclasses read and update the fields directly.
 */
public class NameValuePair {

	protected String name;

	protected String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
}
