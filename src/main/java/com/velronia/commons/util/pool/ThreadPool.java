/*
 * Lazily builds one GenericPool of CustomThread objects, each started as it is created, with
 * limits taken from the public static fields at first use.
 */
package com.velronia.commons.util.pool;

public class ThreadPool extends GenericPool {

	private static ThreadPool instance = null;
	public static int MINSIZE = 1;
	public static int MAXSIZE = 5000;
	public static int INCREMENTS = 1;

	private ThreadPool() {
		super(MINSIZE, MAXSIZE, INCREMENTS);
	}

	public static ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	@Override
	public Object create() {
		CustomThread ct = new CustomThread();
		ct.start();
		return ct;
	}
}
