/*
 * Sorts Contact objects by the lower-cased string value of one primary property, then falls back
 * through an optional list of secondary properties in their Vector order, but only while every
 * earlier comparison ties.
 */
package com.ralnerex.sdk.model;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public final class FieldComparator implements Comparator {

    private final ContactProperty field;
    private final Vector secondaryFields;

    public FieldComparator(ContactProperty field) {
        this(field, null);
    }

    public FieldComparator(ContactProperty field, Vector secondaryFields) {
        // Only the primary field is required; a null secondary Vector just means a tie on the
        // primary field returns 0.
        if (field == null) throw new IllegalArgumentException();
        this.field = field;
        this.secondaryFields = secondaryFields;
    }

    public final int compare(Object o1, Object o2) {
        Contact p1 = (Contact) o1;
        Contact p2 = (Contact) o2;
        int result = p1.getString(field).toLowerCase().compareTo(p2.getString(field).toLowerCase());
        if (result == 0 && secondaryFields != null) {
            for (Iterator iter = secondaryFields.iterator(); iter.hasNext();) {
                ContactProperty secondaryField = (ContactProperty) iter.next();
                result = p1.getString(secondaryField).toLowerCase().compareTo(p2.getString(secondaryField).toLowerCase());
                // Stops at the first secondary field that differs; e.g. equal primary values but
                // secondary values "b" and "a" return a positive result.
                if (result != 0) break;
            }
        }
        return result;
    }

}
