package com.ralnerex.util;

/**
 * A store of named attributes.
 * 
 */
public interface AttributeStore {
    /**
     * Keys are strings; values are untyped and need a cast.
     */
    Object get(String key);
    void put(String key, Object value);
    Object lookup(String key);
}
