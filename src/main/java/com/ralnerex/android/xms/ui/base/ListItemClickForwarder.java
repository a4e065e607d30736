/*
 * Item click listener installed on the list in onContentChanged. It casts the parent to ListView
 * and forwards each click to the activity's onListItemClick hook.
 */
package com.ralnerex.android.xms.ui.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class ListItemClickForwarder implements AdapterView.OnItemClickListener {

	final AbstractXMSListActivity activity;

	ListItemClickForwarder(final AbstractXMSListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		this.activity.onListItemClick((ListView) parent, v, position, id);
	}

}
