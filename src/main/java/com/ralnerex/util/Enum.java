package com.ralnerex.util;

/**
 * Interface similar to JavaSE Enum
 */
public interface Enum {
	/**
	 * Mirrors the name() and ordinal() methods of java.lang.Enum.
	 */
	String name();

	int ordinal();
	
	String toString();
}
