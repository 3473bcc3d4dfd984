/*
 * Checked exception for rejected input, carrying a message and optionally its underlying cause.
 */
package com.velronia.commons.exception;

public class InvalidInputException extends Exception {
	public InvalidInputException(String msg) {
		super(msg);
	}
	public InvalidInputException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
