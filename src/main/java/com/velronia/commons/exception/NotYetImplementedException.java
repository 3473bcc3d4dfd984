package com.velronia.commons.exception;

/**
 * Thrown by an operation that this version does not offer.
 */
public class NotYetImplementedException extends RuntimeException {
	public NotYetImplementedException(String msg) {
		super(msg);
	}
}
