/*
 * Single-method callback contract whose implementors receive one untyped argument.
 */
package com.velronia.commons.util.pool;

public interface ThreadPoolCallback {
	/**
	 * Implementors must cast the Object argument to whatever type they expect.
	 */
	public void runInAnotherThread(Object param);
}
