package com.ralnerex.android.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * First in first out eviction policy cache.
 *
 * @param <K> Type of the cache keys
 * @param <V> Type of the cache values
 */
public class FifoCache<K, V> implements Cache<K, V>
{
    /**
     * Set once at construction; put() compares against it before every insertion.
     */
    private final int maxSize;
    private final LinkedHashMap<K, V> cache;

    /**
     * Creates a thread safe FIFO cache.
     * <p/>
     * Note: Current implementation relies on synchronized blocks. We could improve performance using Flow-insensitive or field
     * guarded synchronization.
     *
     * @param maxSize Max size of the cache.
     */
    public FifoCache( final int maxSize )
    {
        this.maxSize = maxSize;
        // A default LinkedHashMap keeps insertion order and reads do not reorder it, so eviction
        // follows insertion age, not recent use.
        this.cache = new LinkedHashMap<K, V>();
    }

    /**
     * Puts an object in cache.
     *
     * @param key   Key to store the object
     * @param value The object to stored in the cache
     */
    @Override
    public void put( final K key, final V value )
    {
        // disclaimer: could be more concurrent, but unnecessary
        synchronized( cache )
        {
            // The check runs before the insertion and only for a new key once the map holds maxSize
            // entries, so the map never exceeds maxSize. With 100, the 101st distinct key evicts
            // the oldest. Re-putting an existing key evicts nothing and keeps that key's
            // original position.
            if( !cache.containsKey( key ) && cache.size() >= maxSize )
            {
                // The first key in insertion order is the oldest entry.
                final Iterator<K> it = cache.keySet().iterator();
                if( it.hasNext() )
                {
                    cache.remove( it.next() );
                }
            }
            cache.put( key, value );
        }
    }

    /**
     * Retrieves a cache object
     *
     * @param key Key to retrieve the object from the cache
     *
     * @return Returns the object if cached. Otherwise it returns null.
     */
    @Override
    public V get( final K key )
    {
        // disclaimer: could be more concurrent, but unnecessary
        synchronized( cache )
        {
            return cache.get( key );
        }
    }

    /**
     * Removes a cache object.
     *
     * @param key Key to remove the object from the cache
     *
     * @return Returns the object if deleted. Otherwise it returns null.
     */
    @Override
    public V remove( final K key )
    {
        // disclaimer: could be more concurrent, but unnecessary
        synchronized( cache )
        {
            return cache.remove( key );
        }
    }
}
