package com.ralnerex.sdk.model;

import com.ralnerex.util.Comparator;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Orders contacts by the main property, ignoring case. Ties are broken by the extra properties, in
 * Vector order.
 */
public class PropertyComparator implements Comparator {
    private final Contact.Property property;
    private final Vector extraProperties;

    public PropertyComparator(Contact.Property property) {
        this(property, null);
    }

    public PropertyComparator(Contact.Property property, Vector extraProperties) {
        if (property == null) {
            throw new IllegalArgumentException();
        }
        this.property = property;
        this.extraProperties = extraProperties;
    }

    public int compare(Object obj1, Object obj2) {
        Contact o1 = (Contact) obj1;
        Contact o2 = (Contact) obj2;
        // Both values are lowercased, so "Ann" and "ann" compare as 0 and fall through to the
        // extra properties.
        int dif = o1.getPropertyAsString(this.property).toLowerCase().compareTo(o2.getPropertyAsString(this.property).toLowerCase());
        Enumeration e;
        if (dif == 0 && this.extraProperties != null) {
            // The loop stops at the first extra property that differs. It returns 0 only when all
            // properties match.
            for (e = this.extraProperties.elements(); dif == 0 && e.hasMoreElements();) {
                Contact.Property p = (Contact.Property) e.nextElement();
                dif = o1.getPropertyAsString(p).toLowerCase().compareTo(o2.getPropertyAsString(p).toLowerCase());
            }
        }
        return dif;
    }
}
