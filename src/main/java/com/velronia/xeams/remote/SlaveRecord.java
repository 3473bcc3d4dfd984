package com.velronia.xeams.remote;

import com.velronia.xeams.webfront.EngineStatusHolder;

/**
 * This class represents a structure for exchanging information
 * between a master and a slave
 *
 */
final class SlaveRecord{
	int	   slaveId;
	boolean registered;
	long   registeredSince	= System.currentTimeMillis();
	long   lastContactTime;
	long   lastPingTime;
	RemoteSlaveFacade slaveFacade;
	EngineStatusHolder status;
	/**
	 * constructor
	 */
	SlaveRecord(){
		registered = false;
	}
	/**
	 * This method returns true if the slave was contacted in last 60 seconds
	 */
	final boolean isRecentlyContacted(){
		if (lastContactTime+60*1000 > System.currentTimeMillis()){
			return true;
		}
		return false;
	}
	/**
	 * This method compares two slave records and returns true if they are the same
	 * 
	 * @param o
	 */
	public final boolean equals(Object o){
		if (o instanceof SlaveRecord){
			if (slaveId == ((SlaveRecord)o).slaveId) return true;
			else return false;
		}
		return false;
	}
}
