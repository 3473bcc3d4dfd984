/*
 * Pairs a name with an int that sorts instances in ascending order, keeping the parent's string
 * value equal to the int when it is set through setValue.
 */
package com.velronia.xeams.bean;

public class NameIntegerPair extends NameValuePair implements Comparable<NameValuePair>  {
	private int intValue;
	
	public NameIntegerPair(String name, String value, int intValue){
		super( name, value);
		this.intValue = intValue;
	}
	public NameIntegerPair(String name, int intValue){
		super( name, String.valueOf( intValue));
		this.intValue = intValue;
	}
	
	/* This one is to sort values */
	@Override
	public int compareTo(NameValuePair p){
		// The argument must be a NameIntegerPair, or the cast throws ClassCastException.
		NameIntegerPair derived = (NameIntegerPair) p;
		return this.intValue - derived.intValue;
	}

    /**
     * Both forms change together, so setValue(42) sets intValue to 42 and value to "42".
     */
    public void    setValue( int value) { this.intValue = value;
									     this.value = String.valueOf( value);
	}
    public int getIntValue(){           return intValue;   }
	
    @Override
    public String toString(){
    	return (name + " = " + intValue);
    }
}
