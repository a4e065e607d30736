/*
 * Callbacks an adapter uses to tell its owner that its data changed or that filtering finished.
 */
package com.ralnerex.android.xms.adapters;

public interface AdapterListener {

    void onDataChanged();

    void onFilterDone();
}
