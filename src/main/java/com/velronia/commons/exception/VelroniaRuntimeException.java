package com.velronia.commons.exception;

/**
 * Unchecked exception for a state that the caller cannot recover from.
 */
public class VelroniaRuntimeException extends RuntimeException {
	public VelroniaRuntimeException(String msg) {
		super(msg);
	}
}
