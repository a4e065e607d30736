package com.ralnerex.http;

/**
 * Marker interface.
 *
 * @see EmptyMarker
 */
public interface Marker {
	
}
