package com.velronia.commons.util;

/**
 * A token stored by LoopTracker, with when it was added and, optionally, from where.
 */
final class TrackedToken {

	String token;
	long allocationTime;
	/** Null unless the stack trace was captured */
	String stackTrace;

	/**
	 * The argument is not stored.
	 */
	TrackedToken(LoopTracker tracker) {}
}
