/*
 * Bounded map that, when full, drops the earliest inserted key before adding a new one; every
 * access locks on the map.
 */
package com.ralnerex.android.commons.cache2;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class LruCache<K, V> {

    public LruCache(int pMaxSize) {
        maxSize = pMaxSize;
        // Default insertion order: neither get nor re-putting an existing key moves it, so
        // eviction follows first insertion.
        map = new LinkedHashMap<K, V>();
    }
    
    public final void put(K k, V v) {
        synchronized (map) {
            // The check runs before inserting a new key, so the map never exceeds maxSize.
            if (!map.containsKey(k) && map.size() >= maxSize) {
                Iterator<K> it = map.keySet().iterator();
                if (it.hasNext()) {
                    map.remove(it.next());
                }
            }
            map.put(k, v);
        }
    }
    
    public final V get(K k) {
        synchronized (map) {
            return map.get(k);
        }
    }
    
    private final int maxSize;
    
    private final LinkedHashMap<K, V> map;
}
