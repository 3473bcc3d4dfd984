/*
 * Callback through which implementers learn that the configuration has changed.
 */
package com.velronia.xeams.listener;

public interface ConfigurationListener {
	public void configurationUpdated();
}
