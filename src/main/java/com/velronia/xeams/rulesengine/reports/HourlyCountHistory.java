package com.velronia.xeams.rulesengine.reports;

import java.io.Serializable;

/**
 * Records one message of a given type together with the time it was recorded
 * 
 */
public class HourlyCountHistory implements Serializable {
	
	/**
	 * Changing this value stops stored instances from deserializing.
	 */
	static final long serialVersionUID = 8893789210580088535L;

	/**
	 * Possible values are Constants.SPAM, Constants.GOOD or
	 * Constants.POSSIBLE_SPAM
	 */
	int msgType;

	/** Time at which this entry was created **/
	long timestamp;

	/** Create a new HourlyCountHistory instance */
	public HourlyCountHistory(int msgType) {
		super();
		this.msgType = msgType;
		// Wall-clock milliseconds at the moment of creation.
		this.timestamp = System.currentTimeMillis();
	}

}
