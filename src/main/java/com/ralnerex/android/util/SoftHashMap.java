package com.ralnerex.android.util;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map implementation with SoftReferences-based cache values.
 * Values are wrapped in SoftReferences automatically when added to the map,
 * and unwrapped when fetched. Garbage collected values are effectively ignored and treated as non existing.
 *
 * @param <K> Type of the map keys
 * @param <V> Type of the map values
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>
{
    /**
     * The decorated map instance.
     */
    private final Map<K, SoftReference<V>> internalMap;

    /**
     * Creates an SoftHashMap using the default HashMap initial capacity.
     */
    public SoftHashMap()
    {
        // Values are held only through SoftReferences, so the garbage collector may clear any of
        // them under memory pressure while their keys stay mapped.
        internalMap = new HashMap<K, SoftReference<V>>();
    }

    /**
     * Creates an SoftHashMap using the supplied initial capacity.
     *
     * @param capacity the initial capacity
     */
    public SoftHashMap( final int capacity )
    {
        internalMap = new HashMap<K, SoftReference<V>>( capacity );
    }

    /**
     * Returns the value stored in the map or null if not set or garbage collected.
     *
     * @param key the key to return the mapped value for
     *
     * @return the mapped value or null if not set or garbage collected
     */
    public V get( final Object key )
    {
        final SoftReference<V> softRef = internalMap.get( key );
        // A collected value reads as null, the same as an absent key.
        return ( softRef != null ? softRef.get() : null );
    }

    /**
     * Holds the object into a soft reference before entering it into the map.
     *
     * @param key the key to enter the map under
     * @param value the value to put into the map
     *
     * @return the previous value or null if none
     */
    public V put( final K key, final V value )
    {
        // Returns null both when no value existed and when the old value was already collected.
        // The replaced reference is cleared.
        final SoftReference<V> oldRef = internalMap.put( key, new SoftReference<V>( value ) );
        final V oldValue;
        if( oldRef != null )
        {
            oldValue = oldRef.get();
            oldRef.clear();
        }
        else
        {
            oldValue = null;
        }
        return oldValue;
    }

    /**
     * Ensures that any SoftReference values are cleaned up.
     *
     * @param key the key to remove from the map
     *  @return the previous value or null if none
     */
    public V remove( final Object key )
    {
        // As in put, a collected value returns null even though the key was mapped.
        final SoftReference<V> oldRef = internalMap.remove( key );
        final V oldValue;
        if( oldRef != null )
        {
            oldValue = oldRef.get();
            oldRef.clear();
        }
        else
        {
            oldValue = null;
        }
        return oldValue;
    }

    /**
     * Returns the set of entries as received from the backing map.
     *
     * @return the set of entries as received from the backing map
     */
    public Set<Entry<K, V>> entrySet()
    {
        // Builds a snapshot. Values are captured now, and collected ones appear as entries with
        // null values. Removals through the set also remove from the backing map; changes to its
        // entries never reach the backing map. Inherited methods built on entrySet, such as
        // size(), also count collected entries.
        final Set<Entry<K, SoftReference<V>>> internalSet = internalMap.entrySet();
        final Set<Entry<K, V>> entrySet = new HashSet<Entry<K, V>>( internalSet.size() );
        for( final Entry<K, SoftReference<V>> entry : internalSet )
        {
            entrySet.add(
                    new Entry<K, V>()
                    {
                        private final K key = entry.getKey();
                        // The snapshot entry holds its value strongly, so it cannot be collected
                        // while the entry is reachable.
                        private V value = entry.getValue().get();

                        public K getKey() { return key; }

                        public V getValue() { return value; }

                        public V setValue( final V value )
                        {
                            final V oldValue = this.value;
                            this.value = value;
                            return oldValue;
                        }
                    } );
        }
        return new AbstractSet<Entry<K, V>>()
        {
            public Iterator<Entry<K, V>> iterator()
            {
                final Iterator<Entry<K, V>> it = entrySet.iterator();
                return new Iterator<Entry<K, V>>()
                {
                    private Entry<K, V> current;

                    public boolean hasNext() { return it.hasNext(); }

                    public Entry<K, V> next() { return current = it.next(); }

                    public void remove()
                    {
                        it.remove();
                        SoftHashMap.this.remove( current.getKey() );
                    }
                };
            }

            public int size() { return entrySet.size(); }
        };
    }
}
