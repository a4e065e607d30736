/*
 * Holds a named group of contacts together with a stored size, all fixed at construction and read
 * through the getters.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.ContactBase;

import java.util.List;

public final class ContactGroup {
    private final String name;
    private final List<? extends ContactBase> items;
    /**
     * Passed in separately rather than computed from items, so it need not match items.size().
     */
    private final int size;

    ContactGroup(String name, List<? extends ContactBase> items, int size) {
        this.name = name;
        this.items = items;
        this.size = size;
    }

    protected final String getName() {
        return name;
    }

    protected final int getSize() {
        return size;
    }

    protected final List<? extends ContactBase> getItems() {
        return items;
    }
}
