package com.velronia.xeams.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches lookup-service responses per IP for the life of the singleton. The cache registers with
 * CacheManager so it can be listed, sized and cleared from there.
 */
public class IP2CountryLookupOld implements CacheContract {

	private Hashtable cache=new Hashtable(5);
    private String creationStack=null;
	private static IP2CountryLookupOld instance=null;
	
	/**
	 * Private constructor
	 */
	private IP2CountryLookupOld(){		
	}
	
	/**
	 * Returns stack
	 * @return
	 */
	public String getCreationStack(){
		return (creationStack == null) ? "" : creationStack;
	}

	/**
	 * Returns the country name corresponding to the IP
	 * @param ip
	 * @return
	 */
	public String getCountryName(String ip){
		// The cache holds the raw response and trimming happens on every read, so printCachedData
		// shows the untrimmed text.
		if (cache.containsKey(ip)) return trimCountryName((String) cache.get(ip));
		String country = fetchCountryInfo(ip);
		// Failed lookups are cached too, as "Unknown", so that IP is not fetched again until the
		// cache is cleared.
		cache.put(ip, country);
		return trimCountryName(country);		
	}

	/**
	 * Returns the one and only instance
	 * @return
	 */
	public static IP2CountryLookupOld getInstance(){
		if (instance==null) {
		    instance=new IP2CountryLookupOld();
		    instance.registerWithCacheManager();
		}
		return instance;		
	}

	/**
	 * Returns the raw response of the lookup service for the given IP,
	 * or "Unknown" if the service cannot be reached.
	 * 
	 * @param ip
	 * @return
	 */
	private static String fetchCountryInfo(String ip){
		XeamsHttpAgent agent = new XeamsHttpAgent(10000);
		String s;
		try {
			s = agent.fetchHtml(SMFrontResourceHandler.getResourceURL() + "IP2CountryLookup.do?ip=" + ip);
			agent.disconnect();
		} catch (VelroniaException e) {
			LoggingFW.log(
					Level.WARN_INT,
					"com.velronia.xeams.util.IP2CountryLookup",
					e.getMessage());
			// "Unknown" has no comma, so trimCountryName also returns "Unknown" for it.
			s = "Unknown";
		}
		return s;		
	}

	/**
	 * Removes the content after the first "," and returns the country name
	 * @param s
	 * @return
	 */
	public String trimCountryName(String s){
		// Keeps the text before the first comma, so "Canada,CA" gives "Canada". A response with no
		// comma gives "Unknown".
		int index = s.indexOf(",");
		return (index>=0) ? s.substring(0,index) : "Unknown";
	}
	
	// -------------------------------------------------------
	// Section: Implementing CacheContract
	// -------------------------------------------------------	
	public boolean clearCache() {
		cache.clear();
		return true;
	}
	public int getCacheSize() {
		return cache.size();
	}
	public boolean isCacheClearable() {
		return true;
	}
	public String printCachedData(){
		// Starts with room for about a million characters, because every cached entry is appended.
		StringBuffer sb = new StringBuffer(1024000);
		Enumeration e = cache.keys();
		while (e.hasMoreElements()){
			String key = (String) e.nextElement();
			sb.append(key).append(" = ").append((String) cache.get(key)).append("\r\n");
		}
		return sb.toString();
	}
	public String printCachedSize(){
		return "There are " + cache.size() + " IP Addresses in cache";		
	}
	public void registerWithCacheManager(){
        // Records the call stack at registration so getCreationStack can show where the cache was
        // first created.
        creationStack = TGlob.getStackTrace(new Throwable());
	    CacheManager.getInstance().add(this);
	}		
	public void removeFromCacheManager(){
		CacheManager.getInstance().remove(this);
	}	
	/**
	 * There is no partial trim. Trimming empties the whole cache.
	 */
	public void trimCache() {
		clearCache();
	}
	public String getCacheName() {
		return "IP2Country Lookup";
	}	
}
