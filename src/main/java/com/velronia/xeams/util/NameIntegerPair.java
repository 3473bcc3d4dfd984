package com.velronia.xeams.util;

/**
 * This class holds a name-value pair and makes it sort able 
 */
public class NameIntegerPair extends NameValuePair implements Comparable {

	/** Integer value of the pair */
	private int intValue;
	
	public NameIntegerPair( String pairName, int intValue ){
		super( pairName, String.valueOf( intValue ));
		this.intValue = intValue;
	}

	/**
	 * Compares by the integer value
	 */
	public int compareTo( NameValuePair o ) {
		NameIntegerPair nip = ( NameIntegerPair ) o;
		// Sorts ascending by value, e.g. 2 compared with 5 gives -3.
		return this.intValue - nip.intValue;
	}

	/**
	 * This method allows the user to set the value. Note that the user does not have
	 * permission to set the name of the pair.
	 * 
	 * @param intValue
	 */
	public void setValue( int intValue ){
		this.intValue = intValue;
		// Keeps the inherited string value in step with the int.
		value = String.valueOf( intValue );
	}
	
	public int getIntValue(){
		return this.intValue;
	}

	@Override
	public String toString(){
		return this.name + " = " + this.intValue;
	}	
	
	/**
	 * Raw Comparable entry point. Any argument other than a NameIntegerPair throws
	 * ClassCastException.
	 */
	public int compareTo(Object obj) {
		return compareTo((NameValuePair) obj);
	}
}
