/*
 * Renders table rows as horizontal lines of fixed-width text cells, using the column indexes and
 * widths that ColumnMeasureTask supplies through setColumns. Row views are reused through a
 * ViewHolder tag, and rows alternate light grey and white.
 */
package com.ralnerex.android.db_browser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TableViewAdapter extends CursorAdapter {
	final DatabaseTableViewActivity activity;
	private int[] columnIndexes;
	private float[] columnWidths;

	public TableViewAdapter(DatabaseTableViewActivity activity, Context context) {
		super(context, null, 0);
		this.activity = activity;
	}

	/**
	 * Indexes and widths are stored before the cursor is swapped in, so getView never runs with a
	 * cursor but no column arrays.
	 */
	public final void setColumns(Cursor cursor, int[] columnIndexes,
			float[] columnWidths) {
		this.columnIndexes = columnIndexes;
		this.columnWidths = columnWidths;
		swapCursor(cursor);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		getCursor().moveToPosition(position);
		final ViewHolder holder;
		if (convertView == null) {
			// A reused row keeps the cell count it was built with; every row here comes from one
			// cursor, so the counts match.
			holder = new ViewHolder(this, columnIndexes.length);
			final LinearLayout rowLayout = new LinearLayout(activity);
			convertView = rowLayout;
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < columnIndexes.length; i++) {
				TextView textLabel = new TextView(activity);
				textLabel.setPadding(15, 15, 15, 5);
				textLabel.setTextSize(10);
				textLabel.setMaxLines(2);
				// Fractional widths are truncated; for example, 71.6 becomes 71.
				textLabel.setWidth((int) columnWidths[i]);
				holder.cells[i] = textLabel;
				rowLayout.addView(textLabel);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Even positions are grey: row 0 grey, row 1 white, row 2 grey.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(Color.LTGRAY);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}
		for (int i = 0; i < columnIndexes.length; i++) {
			holder.cells[i].setText(getCursor().getString(columnIndexes[i]));
		}
		return convertView;
	}
}
