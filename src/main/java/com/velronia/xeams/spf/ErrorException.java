package com.velronia.xeams.spf;

import com.velronia.commons.exception.VelroniaException;

/**
 * Carries only a message to its VelroniaException parent.
 */
public class ErrorException extends VelroniaException {

	public ErrorException(String msg){
		super(msg);
	}
	
}
