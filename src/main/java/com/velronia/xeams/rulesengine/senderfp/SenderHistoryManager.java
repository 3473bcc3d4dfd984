/*
 * Creates and caches one SenderHistoryCollection per profile id behind a single shared manager. As
 * a scheduled task, it saves every cached collection to its file when run.
 */
package com.velronia.xeams.rulesengine.senderfp;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.util.AppConfig;

import java.util.Vector;

public class SenderHistoryManager implements ScheduledTask {
	
	/**
	 * Registered with the scheduler only when the current program matches PROG_XEAMS or
	 * PROG_POP_XEAMS; otherwise collections are not saved by the scheduler.
	 */
	private static SenderHistoryManager instance ;

	private Vector collections ;
	
	
	private SenderHistoryManager ( ) {
		collections = new Vector(5) ;
	}
	
	public synchronized SenderHistoryCollection getCollection ( int profileId ) {

		// Linear search by profile id; on a miss, a new collection reads its file in its
		// constructor and is cached.
		for ( int i = 0 ; i < collections.size() ; i++ ) {
			SenderHistoryCollection col = (SenderHistoryCollection) collections.get(i) ;
			if ( col.getProfileId() == profileId ) return col ;
		}
		
		SenderHistoryCollection col = new SenderHistoryCollection(profileId) ;
		collections.add( col ) ;
		return col ;
	}
	
	public static synchronized SenderHistoryManager getInstance() {
		if ( instance == null ) { 
			instance = new SenderHistoryManager() ;
			
			if ( AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS || AppConfig.CURRENT_PROG == AppConfig.PROG_POP_XEAMS ) ScheduledTaskManager.getInstance().register(instance);
		}
		
		return instance ;
	}

	public String getScheduledTaskName() {
		return "Sender History Manager" ;
	}

	public void runScheduledTask(boolean immediateShutdown) {
		// Saves regardless of immediateShutdown, and each save rewrites that profile's whole file.
		for ( int i = 0 ; i < collections.size() ; i++ ) {
			SenderHistoryCollection col = (SenderHistoryCollection) collections.get(i) ;
			col.saveToPersistence() ;
		}
	}
}
