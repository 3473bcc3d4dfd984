package com.velronia.commons.util.jrespecific;

/**
 * Returns the handler for the running JRE.
 */
public class SpecificFactory {

	public static JreSpecificHandler createJreSpecificHandler() {
		return new JreSpecificHandler();
	}
}
