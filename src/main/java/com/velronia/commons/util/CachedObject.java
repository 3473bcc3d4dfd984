package com.velronia.commons.util;

/**
 * In any application, if you need to cache certain information that you want to display in the Web console or elsewhere, it is OK. But
 * if you want to develope one central location where you go and display what information is being cached in each component, then make
 * sure you implement this interface
 * 
 * By implementing this interface and registering with <code> CacheManager</code>, that guy becomes automatically the member of club 
 * which will provide one central location for displaying the cache information.
 *
 */
public interface CachedObject {
			
	/** 
	 * Returns the printed version of the cached data to be displayed on the web client.
	 * 
	 * @return
	 */
	public String printCachedData();
	
	
	/** Retrns the key of the cache object */
	public String getCacheKey();

}
