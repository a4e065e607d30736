package com.ralnerex.util;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A library of {@link Enumeration} related logic.
 * 
 */
public final class Enumerations {

	private Enumerations() {
	}

	/**
	 * Constructs a read-only {@link Enumeration} wrapping the specified array.
	 * 
	 * @param array enumerated elements
	 */
	public static Enumeration enumerationOf(Object[] array) {
		return new ArrayEnumeration(array);
	}

	/**
	 * Extracts the remaining contents of this enumeration.
	 */
	private static Vector toVector(Enumeration mysteryBox) {
		Vector v = new Vector();
		while (mysteryBox.hasMoreElements()) {
			v.addElement(mysteryBox.nextElement());
		}
		return v;
	}

	/**
	 * Copies the contents of the second enumeration into the supplied vector.
	 */
	public static void addAll(Vector vector, Enumeration elements) {
		while (elements.hasMoreElements()) {
			vector.addElement(elements.nextElement());
		}
	}

	/**
	 * Creates a comparator-sorted vector, given the two arguments.
	 */
	public static Vector mergeSorted(Enumeration enum0, Enumeration enum1,
			Comparator comparator) {

		// Shortcut evaluation:
		if (enum0.hasMoreElements()) {
			// Both inputs must already be sorted by comparator; both are fully consumed and a new
			// vector is returned, empty when both are empty.
			if (enum1.hasMoreElements()) {
				// Construct the result vector:
				Vector result = new Vector();
				Object c0 = enum0.nextElement();
				Object c1 = enum1.nextElement();

				// Pick the next element from either head;
				// Stop when the enumeration is exhausted:
				boolean selectFromEnum0;
				do {
					// Ties take c0 first, so equal elements from enum0 come before those from
					// enum1.
					if (comparator.compare(c0, c1) > 0) {
						// The element #2 is lower, place it to the vector first
						result.addElement(c1);

						// Select the next element:
						selectFromEnum0 = enum1.hasMoreElements();
						// When enum1 runs out, the held c0 is added here and the loop ends; the
						// rest of enum0 follows as the tail.
						if (selectFromEnum0)
							c1 = enum1.nextElement();
						else {
							// Source exhausted, exit
							result.addElement(c0);
						}
					} else {
						// The element #1 is lower, place it to the vector first
						result.addElement(c0);

						// Select the next element:
						selectFromEnum0 = enum0.hasMoreElements();
						if (selectFromEnum0)
							c0 = enum0.nextElement();
						else {
							// Source exhausted, exit
							result.addElement(c1);
						}
					}
				} while (selectFromEnum0);

				// Pick either of them to close the vector:
				final Enumeration tail = enum0.hasMoreElements() ? enum0
						: enum1;

				// Flush the tail into the result:
				while (tail.hasMoreElements()) {
					result.addElement(tail.nextElement());
				}

				// Done:
				return result;
			} else {
				// Merge consists of a single component:
				return toVector(enum0);
			}
		} else {
			// Else, merge consists of a single component:
			return toVector(enum1);
		}
	}
}
