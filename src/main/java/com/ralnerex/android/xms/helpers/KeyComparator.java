/*
 * Orders ContactItem objects with compareTo on their keys; the comparator is raw-typed, so any
 * other object fails with ClassCastException.
 */
package com.ralnerex.android.xms.helpers;

import java.util.Comparator;

final class KeyComparator implements Comparator {
    KeyComparator(CountryCodeLoader loader) {
        owner = loader;
    }

    public final int compare(Object first, Object second) {
        ContactItem firstItem = (ContactItem) first;
        ContactItem secondItem = (ContactItem) second;
        return firstItem.getKey().compareTo(secondItem.getKey());
    }

    final CountryCodeLoader owner;
}
