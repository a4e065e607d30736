/*
 * Empty interface; implementing it adds no methods or behaviour.
 */
package com.ralnerex.util;

public interface Marker {
}
