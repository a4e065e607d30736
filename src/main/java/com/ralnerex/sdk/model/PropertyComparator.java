/*
 * Orders Contact objects case-insensitively by the string value of one property, breaking ties
 * with further properties taken in the order they are listed.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.Comparator;

import java.util.Enumeration;
import java.util.Vector;

public class PropertyComparator implements Comparator {
    private final ContactProperty property;
    private final Vector extraProperties;

    public PropertyComparator(ContactProperty property) {
        this(property, null);
    }

    /**
     * The primary property is required, but extraProperties may be null, which means ties stay at
     * zero.
     */
    public PropertyComparator(ContactProperty property, Vector extraProperties) {
        if (property == null) {
            throw new IllegalArgumentException();
        }
        this.property = property;
        this.extraProperties = extraProperties;
    }

    public int compare(Object obj1, Object obj2) {
        Contact o1 = (Contact) obj1;
        Contact o2 = (Contact) obj2;
        // Lowercasing first makes "Smith" and "smith" compare as 0, so the tie-breakers decide.
        int dif = o1.getString(this.property).toLowerCase().compareTo(o2.getString(this.property).toLowerCase());
        Enumeration e;
        if (dif == 0 && this.extraProperties != null) {
            // Stops at the first extra property that differs.
            for (e = this.extraProperties.elements(); dif == 0 && e.hasMoreElements();) {
                ContactProperty p = (ContactProperty) e.nextElement();
                dif = o1.getString(p).toLowerCase().compareTo(o2.getString(p).toLowerCase());
            }
        }
        return dif;
    }
}
