/*
 * Wraps one value held by SizeLimitedCache under a string key, with a size computed on first use
 * and a last-access time. Entries are equal by key alone, while compareTo orders them by last
 * access, so sorting puts the least recently used first.
 */
package com.ralnerex.android.commons.cache2;

final class CacheEntry implements Comparable {

    CacheEntry(String pKey, Object pValue) {
        value = pValue;
        key = pKey;
        lastAccess = System.currentTimeMillis();
    }

    public final String getKey() {
        return key;
    }

    // Byte arrays count by their length, other values as 1 and null as 0
    final int getSize() {
        // size stays -1 until first asked for with a non-null value, then keeps that result; value
        // is final, so the cached size cannot go stale.
        if (value != null && size == -1) {
            if (value instanceof byte[]) {
                size = ((byte[]) value).length;
            } else {
                size = 1;
            }
        } else if (value == null) {
            size = 0;
        }
        return size;
    }

    @Override
    public final int compareTo(Object obj) {
        CacheEntry entry = (CacheEntry) obj;
        // Ascending by lastAccess: an entry touched at 1000 sorts before one touched at 2000.
        return lastAccess < entry.lastAccess ? -1 : lastAccess > entry.lastAccess ? 1 : 0;
    }

    @Override
    public final String toString() {
        return key;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CacheEntry other = (CacheEntry) obj;
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 31 + (key == null ? 0 : key.hashCode());
    }

    final Object value;

    int size = -1;

    long lastAccess;

    private final String key;
}
