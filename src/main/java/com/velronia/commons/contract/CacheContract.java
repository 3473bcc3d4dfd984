/*
 * Declares what a cache implementation must offer: trimming and clearing, reporting its name,
 * size, contents and creation stack, and joining or leaving a cache manager.
 */
package com.velronia.commons.contract;

public interface CacheContract {
	abstract public void trimCache();
	abstract public boolean clearCache();
	abstract public boolean isCacheClearable();
	abstract public String getCacheName();
	abstract public void registerWithCacheManager();
	abstract public void removeFromCacheManager();
	abstract public String printCachedData();
	abstract public int getCacheSize();
	abstract public String printCachedSize();
	abstract public String getCreationStack();
}
