/*
 * Walks an array from first to last element as a legacy Enumeration, with one cursor that only
 * moves forward; a null array acts as empty, so hasMoreElements is false and nextElement throws.
 */
package com.ralnerex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * {@link Enumeration} returning elements of the array in order.
 */
final class ArrayEnumeration implements Enumeration {

    final Object[] elements;
    private int index;

    ArrayEnumeration(Object[] array) {
        this.elements = array;
        this.index = 0;
    }

    @Override
    public final boolean hasMoreElements() {
        return elements != null && index < elements.length;
    }

    @Override
    public final Object nextElement() {
        if (elements != null && index < elements.length) {
            // Post-increment returns the current element, then advances the cursor.
            return elements[index++];
        } else {
            throw new NoSuchElementException();
        }
    }
}
