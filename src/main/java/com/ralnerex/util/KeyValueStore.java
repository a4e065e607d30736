/*
 * Stores byte arrays or objects under string keys, with removal and two presence checks.
 */
package com.ralnerex.util;

public interface KeyValueStore {

    boolean put(String key, byte[] data);

    byte[] getBytes(String key);

    Object getObject(String key);

    void remove(String key);

    boolean isStored(String key);

    boolean contains(String key);

}
