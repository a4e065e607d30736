/*
 * Queries every row and column of the activity's table on a background thread, adding an "_id"
 * substitute when the table lacks one.
 */
package com.ralnerex.android.db_browser;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

final class TableViewLoader extends CursorLoader {
	final DatabaseTableViewActivity activity;

	TableViewLoader(DatabaseTableViewActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public final Cursor loadInBackground() {
		// Null projection, selection and order select all columns and rows with no filter or
		// ordering.
		final Cursor cursor = activity.database.query(activity.tableName, null,
				null, null, null, null, null);
		// Tables without an "_id" column use their first column as the id
		if (cursor.getColumnIndex("_id") == -1) {
			return new IdColumnCursor(cursor, cursor.getColumnName(0));
		} else {
			return cursor;
		}
	}
}
