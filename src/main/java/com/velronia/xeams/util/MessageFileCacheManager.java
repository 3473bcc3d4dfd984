/*
 * Keeps one MessageFileCache per profile id in a map, creating each on first request, and fans
 * operations out to all of them: counting, unique days, removal by day or machine ip, reloading,
 * saving and sending to the cluster master. isReadyToAccept becomes true once every cache created
 * so far has finished loading, and it then stays true. sendFileCacheToMaster depends on that flag
 * having been set by an earlier isReadyToAccept call.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.MessageFileHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MessageFileCacheManager {

	private static MessageFileCacheManager instance = null;
	private boolean readyToAccept = false;
	private HashMap caches;

	private MessageFileCacheManager() {
		this.caches = new HashMap( 11 );
	}

	/**
	 * Created lazily on the first call, with no locking.
	 */
	public static MessageFileCacheManager getInstance() {
		if ( instance == null ) {
			instance = new MessageFileCacheManager();
		}
		return instance;
	}

	/**
	 * Collects the file dates of one message type from every profile into a set, so each date
	 * appears once. The order follows HashSet iteration, not date order.
	 */
	public ArrayList computeUniqueDays( int messageType ) {
		Iterator iter;
		iter = caches.values().iterator();
		MessageFileCache current;
		ArrayList uniqueDays = new ArrayList( 20 );
		HashSet dupCheckSet = new HashSet( 11 );
		List messageFiles;
		String date;
		while( iter.hasNext() ) {
			current = (MessageFileCache) iter.next();
			messageFiles = current.getMessageFiles( messageType );
			for (int i = 0; i < messageFiles.size(); i++) {
				date = ((MessageFileHolder) messageFiles.get( i )).getFileDate();
				dupCheckSet.add( date );
			}
		}
		Iterator iter2 = dupCheckSet.iterator();
		while( iter2.hasNext() ) {
			uniqueDays.add( iter2.next() );
		}
		return uniqueDays;
	}

	/**
	 * Keyed by an Integer profile id; on a miss, the new cache starts its background load as soon
	 * as it is constructed.
	 */
	public MessageFileCache getMessageFileCache( int profileId ) {
		MessageFileCache foundInstance = (MessageFileCache) caches.get( new Integer( profileId ) );
		if ( foundInstance == null ) {
			foundInstance = new MessageFileCache( profileId );
			caches.put( new Integer( profileId ), foundInstance );
		}
		return foundInstance;
	}

	public int getTotalMessageCountInCache( int listId ) {
		int totalCount = 0;
		MessageFileCache cache;
		for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
			cache = (MessageFileCache) iter.next();
			totalCount = totalCount + cache.getMessageCount( listId );
		}
		return totalCount;
	}

	/**
	 * Once true, it never checks again, so caches created later while still loading are not waited
	 * for. With no caches at all it returns true.
	 */
	public boolean isReadyToAccept() {
		if ( readyToAccept ) {
			return true;
		}

		MessageFileCache current;
		for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
			current = (MessageFileCache) iter.next();
			if ( !current.isInflated() ) {
				return false;
			}
		}
		readyToAccept = true;
		return true;
	}

	/**
	 * Clears and then reloads each cache on the calling thread through inflate, which logs an
	 * error with a stack trace each time.
	 */
	public void reloadCache() {
		MessageFileCache cache;
		for(Object o : caches.values()) {
			cache = (MessageFileCache) o;
			cache.clearCache();
			cache.inflate();
		}
	}

	public void removeMessagesForADay( String fileDate ) {
		MessageFileCache cache;
		for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
			cache = (MessageFileCache) iter.next();
			cache.removeForOneDay( fileDate );
		}
	}

	public void removeMessagesForADay( String fileDate, int typeOfList ) {
		MessageFileCache cache;
		for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
			cache = (MessageFileCache) iter.next();
			cache.removeForOneDay( typeOfList, fileDate );
		}
	}

	/**
	 * Each cache replaces its list objects when entries are dropped, so lists fetched before this
	 * call no longer reflect the cache.
	 */
	public void removeMessagesForOneIp( long machineIp ) {
		MessageFileCache cache;
		for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
			cache = (MessageFileCache) iter.next();
			cache.removeForOneIp( machineIp );
		}
	}

	public void saveCacheToDisk() {
		for ( MessageFileCache cache : (Collection<MessageFileCache>) caches.values() ){
			cache.saveCacheToDisk();
			LoggingFW.log( Level.DEBUG_INT, this, "Saving " + cache.getCacheName() + "..." );
		}
	}

	/**
	 * Returns false without sending unless this node is a cluster slave and readyToAccept has
	 * already been latched by isReadyToAccept.
	 */
	public boolean sendFileCacheToMaster() {
		MessageFileCache cache;
		if ( !AppConfig.getInstance().isClusterSlaveEnabled() ) {
			return false;
		}
		if ( !readyToAccept ) {
			return false;
		}
		for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
			cache = (MessageFileCache) iter.next();
			cache.sendInfatedListToMaster();
			LoggingFW.log( Level.DEBUG_INT, this, "Sending " + cache.getCacheName() + " ..." );
		}
		return true;
	}
}
