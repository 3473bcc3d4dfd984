/*
 * Checked exception carrying a message, plus either a cause or an integer error code.
 */
package com.velronia.commons.exception;

public class VelroniaException extends Exception {

	/**
	 * Stays 0 unless set by the message-and-code constructor.
	 */
	private int errorCode;

	public VelroniaException(String msg) {
		super(msg);
	}

	public VelroniaException(String msg, int error) {
		super(msg);
		errorCode = error;
	}

	public VelroniaException(String msg, Throwable t) {
		super(msg, t);
	}

	public int getErrorCode() { return errorCode; }
}
