package com.velronia.commons.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.List;
import java.util.Vector;

/** This class is the centralized place for the trimming of cache objects. */
public class CacheManager {

	private static CacheManager instance = null;
	/**
	 * Duplicates are allowed. A contract added twice is trimmed twice, and remove drops only its
	 * first occurrence.
	 */
	private Vector vCacheContract;
	private CacheManager() {
		vCacheContract = new Vector( 29 );
	}
	
	/** returns the instance of the CacheManager */
	public static CacheManager getInstance() {
		if ( instance == null ) instance = new CacheManager();
		return instance;		
	}
	
	/** Adds an Object that is interested in cache trimming 
	 * 	@param cacheContract a CacheContract object
	 */
	public void add( CacheContract cacheContract ) {
		vCacheContract.add( cacheContract );
	}
	
	/** returns a list of CacheContract objects */
	public List getCachedObjects() {
		// Returns the live registry, not a copy, so changes made through this list add or remove
		// registered contracts.
		return vCacheContract;
	}
	
	/** returns a specific cache objec 
	 * 	@param index Specifies the index to be returned
	 */
	public CacheContract getCachedObject( int index ) {
		return (CacheContract)vCacheContract.get(index);
	}
	
	/** Removes a CacheContract object from the list 
	 * 	@param cacheContract CacheContract object t obe removed
	 */
	public void remove( CacheContract cacheContract ) {
		vCacheContract.remove(cacheContract);
	}
	
	/** Triggers the trimCache for all the registered members */
	public void trimAll() {
		for ( int i = 0; i < vCacheContract.size(); i++ ) {
			// A failure in one trimCache is logged and the loop moves on, so the remaining
			// contracts still get trimmed.
			try {
				((CacheContract)vCacheContract.get(i)).trimCache();
			} catch ( Exception ex ) {
				LoggingFW.log(Level.ERROR_INT, this, "Error occurred while triming cache. " + ex.getMessage(), ex );
			}
		}
	}
	

	
}// End of the Class
