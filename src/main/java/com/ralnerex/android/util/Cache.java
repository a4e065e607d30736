package com.ralnerex.android.util;

/**
 * A basic interface to access cached objects.
 *
 * @param <K> Type of the cache keys
 * @param <V> Type of the cache values
 */
public interface Cache<K, V>
{
    /**
     * Puts an object in cache.
     *
     * @param key   Key to store the object
     * @param value The object to stored in the cache
     */
    void put( K key, V value );

    /**
     * Retrieves a cached object.
     *
     * @param key Key to retrieve the object from the cache
     *
     * @return Returns the object if cached. Otherwise it returns null.
     */
    V get( K key );

    /**
     * Removes a cached object.
     *
     * @param key Key to remove the object from the cache
     *
     * @return Returns the object if deleted. Otherwise it returns null.
     */
    V remove( K key );
}
