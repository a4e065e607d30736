/*
 * Adds a no-argument onFilterDone callback to Android's Filter.FilterListener contract.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.Filter;

public interface ContactFilterListener extends Filter.FilterListener {

    void onFilterDone();
}
