/*
 * Click handler for suggestion rows: it forwards to the adapter's item click listener with its
 * fixed position, a null AdapterView and the clicked view's id as the row id.
 */
package com.ralnerex.android.xms.adapters;

import android.view.View;

final class ItemPositionClickListener implements View.OnClickListener
{
    final ContactSuggestionAdapter adapter;
    final int position;

    ItemPositionClickListener(ContactSuggestionAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view)
    {
        adapter.itemClickListener.onItemClick(null, view, position, view.getId());
    }
}
