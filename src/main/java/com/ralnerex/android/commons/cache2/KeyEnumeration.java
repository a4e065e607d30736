/*
 * Enumerates the keys of a SizeLimitedCache through an iterator over its entries map, taken once
 * at construction.
 */
package com.ralnerex.android.commons.cache2;

import java.util.Enumeration;
import java.util.Iterator;

final class KeyEnumeration implements Enumeration {

    KeyEnumeration(SizeLimitedCache sizeLimitedCache) {
        owner = sizeLimitedCache;
        // The iterator is a live view of the HashMap, so adding or removing cache entries during
        // enumeration makes nextElement throw ConcurrentModificationException.
        keys = owner.entries.keySet().iterator();
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    @Override
    public final Object nextElement() {
        return keys.next();
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    @Override
    public final boolean hasMoreElements() {
        return keys.hasNext();
    }

    final SizeLimitedCache owner;

    Iterator<String> keys;

}
