/*
 * Checked exception that carries an optional message; the no-argument constructor sets none.
 */
package com.velronia.xeams.spf;

public class NoneException extends Exception {


	public NoneException(){
	}
	
	public NoneException(String msg){
		super(msg);
	}
	
}
