/*
 * Holds objects in memory up to a size budget, where byte arrays count by their length and other
 * values as 1. put keeps a running total and now and then evicts the least recently used third;
 * get removes the entry it returns, while lookup keeps it and refreshes its access time so it
 * sorts later at eviction. Evicted values are passed to notifyEvicted.
 */
package com.ralnerex.android.commons.cache2;

import com.ralnerex.util.AttributeStore;
import com.ralnerex.util.MemoryCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class SizeLimitedCache implements AttributeStore {

    /**
     * Package-visible so KeyEnumeration can iterate its keys.
     */
    final Map<String, CacheEntry> entries;

    private int currentSize;

    private final int maxSize;

    private int putCount;

    private final Set<MemoryCache.DataCacheListener> listeners;

    public SizeLimitedCache(int maxSize) {
        this.maxSize = maxSize;
        entries = new HashMap<>();
        listeners = new HashSet<>();
    }

    @Override
    public final synchronized void put(String key, Object object) {
        CacheEntry entry = new CacheEntry(key, object);
        CacheEntry previous = entries.put(key, entry);
        if (previous != null) {
            // Replacing a key subtracts the old entry's size before adding the new one, so the
            // total counts each key once.
            currentSize -= previous.getSize();
        }
        currentSize += entry.getSize();

        // Every fifth put, once the limit is reached, the least recently used third is dropped
        if (putCount++ % 5 == 0 && currentSize >= maxSize) {
            List sorted = new ArrayList();
            sorted.addAll(entries.values());
            // CacheEntry sorts by lastAccess ascending, so the oldest entries come first.
            Collections.sort(sorted);
            Vector removed = new Vector();
            // With 9 entries, toRemove is 3: the three least recently accessed go, and the other
            // six are summed again into currentSize.
            int toRemove = sorted.size() / 3;
            synchronized (entries) {
                currentSize = 0;
                int i = 0;
                for (Iterator it = sorted.iterator(); it.hasNext(); i++) {
                    CacheEntry entryRem = (CacheEntry) it.next();
                    Object o = entryRem.value;
                    if (o == null) {
                        // Null values are dropped at any position without being reported as
                        // evicted.
                        entries.remove(entryRem.getKey());
                    } else if (i < toRemove) {
                        entries.remove(entryRem.getKey());
                        removed.add(o);
                    } else {
                        currentSize += entryRem.getSize();
                    }
                }
            }
            if (!removed.isEmpty()) {
                notifyEvicted(removed.elements());
            }
        }
    }

    @Override
    public final synchronized Object get(String key) {
        // get takes the entry out of the cache and lowers currentSize; lookup reads without
        // removing.
        CacheEntry entry = entries.remove(key);
        if (entry != null) {
            currentSize -= entry.getSize();
            return entry.value;
        } else {
            return null;
        }
    }

    @Override
    public final synchronized Object lookup(String key) {
        CacheEntry entry = entries.get(key);
        if (entry != null) {
            entry.lastAccess = System.currentTimeMillis();
            return entry.value;
        } else {
            return null;
        }
    }

    private synchronized void notifyEvicted(Enumeration removed) {
        List cachedListeners = new ArrayList(listeners);
        // The listeners are walked through but not told anything
        for (Iterator it = cachedListeners.iterator(); it.hasNext();) {
            it.next();
        }
    }
}
