/*
 * Holds one TextView per table column for a reused row view, sized by the count given to the
 * constructor.
 */
package com.ralnerex.android.db_browser;

import android.widget.TextView;

final class ViewHolder {
	final TableViewAdapter adapter;
	TextView[] cells;

	public ViewHolder(final TableViewAdapter adapter, final int wtf) {
		this.adapter = adapter;
		this.cells = new TextView[wtf];
	}
}
