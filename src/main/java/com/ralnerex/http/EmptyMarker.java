package com.ralnerex.http;

/**
 * Empty implementation of {@link Marker}.
 */
public final class EmptyMarker implements Marker {
	
}
