/*
 * Contract for an in-memory cache of objects keyed by strings, whose listeners are given the keys
 * to remove once its limit is reached.
 */
package com.ralnerex.util;

import java.util.Enumeration;

public interface MemoryCache {
	
	public interface DataCacheListener {
		public void onMemoryCacheLimitReached (Enumeration keysToRemove);
	}
	
	public Object get (String key);
	
	public void put (String key, Object o);

	public Object remove (String key);
	
	public Enumeration keys();
	
	public void clear();
	
	public void addDataCacheListener(DataCacheListener o);
	
	public void removeDataCacheListener(DataCacheListener o);
}
