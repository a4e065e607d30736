package com.ralnerex.util;

/**
 * Anything exposing a display label through getLabel.
 */
public interface NamedValue {

	String getLabel();
}
