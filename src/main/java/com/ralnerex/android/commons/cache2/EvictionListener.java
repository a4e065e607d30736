/*
 * Marker type with no methods, which FileCache accepts as an optional listener.
 */
package com.ralnerex.android.commons.cache2;

public interface EvictionListener {
}
