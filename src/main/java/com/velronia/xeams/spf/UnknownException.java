/*
 * VelroniaException subclass carrying a message and, optionally, the cause it wraps, as parseAll
 * does with naming errors.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.exception.VelroniaException;

public class UnknownException extends VelroniaException {

	public UnknownException(String msg){
		super(msg);
	}
	
	public UnknownException(String msg, Throwable original){
		super(msg, original);
	}
	
}
