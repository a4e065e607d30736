package com.ralnerex.util;

/**
 * Anything exposing a display name through getName.
 */
public interface NamedValue {

	String getName();
}
