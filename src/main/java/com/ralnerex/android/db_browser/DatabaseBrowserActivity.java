/*
 * Lists the tables of a sqlite_master cursor as clickable text rows, one fresh TextView per
 * position, each handing its table name to a TableOpenClickListener.
 */
package com.ralnerex.android.db_browser;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class DatabaseBrowserActivity extends CursorAdapter {
	final DatabaseTablesActivity activity;
	private String[] columnNames;
	private int[] columnIndexes;

	public DatabaseBrowserActivity(DatabaseTablesActivity activity, Context context) {
		super(context, null, 0);
		this.activity = activity;
	}

	/**
	 * Rows are built entirely in getView, so the cursor-adapter view hooks stay empty.
	 */
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public final Cursor swapCursor(Cursor newCursor) {
		// Expects a non-null cursor, since its column names are read before the base swap.
		columnNames = newCursor.getColumnNames();
		columnIndexes = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columnIndexes[i] = newCursor.getColumnIndex(columnNames[i]);
		}
		return super.swapCursor(newCursor);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		getCursor().moveToPosition(position);
		TextView textLabel = new TextView(activity);
		textLabel.setPadding(25, 25, 25, 25);
		textLabel.setTextSize(20);
		// Column 1 of sqlite_master is name, because the loader requests all columns in schema
		// order: type, name, tbl_name, rootpage, sql.
		final String tableName = (getCursor().getString(1));
		textLabel.setText(tableName);
		textLabel.setOnClickListener(new TableOpenClickListener(this, tableName));
		return textLabel;
	}
}
