package com.ralnerex.util;

/**
 * Only the sign of compare's result carries meaning, per the contract below.
 */
public interface Comparator {

	/**
	 * Compares two objects
	 * 
	 * @return negative integer, zero, or positive integer as object1 preceeds object2, objects
	 *         match, or object1 succeeds object2
	 */
	public int compare(Object object1, Object object2);
}
