package com.ralnerex.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple cache based on the entry expiration time.
 *
 * @param <K> Type of the cache keys
 * @param <V> Type of the cache values
 */
public class TemporalCache<K, V> implements Cache<K, V>
{
    private final Map<K, V> cache;
    private final Map<K, Long> entryTimeMap;
    private final long expireTime;

    /**
     * Creates a new entry time cache.
     *
     * @param expireTime Time, in miliseconds, to keep an object value in cache.
     */
    public TemporalCache( final long expireTime )
    {
        this.expireTime = expireTime;
        this.cache = new HashMap<K, V>();
        this.entryTimeMap = new HashMap<K, Long>();
    }

    /**
     * Puts an object in cache. The storage time is recorded.
     *
     * @param key   Key to store the object
     * @param value The object to stored in the cache
     */
    @Override
    public synchronized void put( final K key, final V value )
    {
        cache.put( key, value );
        // Each put records a new time, so re-putting a key restarts its expiry.
        entryTimeMap.put( key, new Long( System.currentTimeMillis() ) );
    }

    /**
     * Retrieves a cached object.
     *
     * @param key Key to retrieve the object from the cache
     *
     * @return Returns the object if cached. Otherwise it returns null.
     */
    @Override
    public synchronized V get( final K key )
    {
        // Expiry is checked only on reads. Entries that are never read again stay in both maps.
        if ( hasExpired( key ) )
        {
            remove( key );
            return null;
        }
        return cache.get( key );
    }

    /**
     * Removes a cached object.
     *
     * @param key Key to remove the object from the cache
     *
     * @return Returns the object if deleted. Otherwise it returns null.
     */
    @Override
    public synchronized V remove( final K key )
    {
        // Both maps are kept in step so a key never has a time without a value.
        entryTimeMap.remove( key ); // delete entry time
        return cache.remove( key ); // deletes and returns entry
    }

    /**
     * Cached object expires after the expire time has passed since it was stored.
     *
     * @param key Entry key
     */
    private boolean hasExpired( final K key )
    {
        final Long entryTime = entryTimeMap.get( key );
        // An entry counts as expired once exactly expireTime has elapsed. With 60000, an entry
        // stored at t is expired from t + 60000. A key with no recorded time is never expired.
        return entryTime != null && ( System.currentTimeMillis() - entryTime >= expireTime );
    }
}
