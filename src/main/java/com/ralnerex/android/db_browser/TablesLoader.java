/*
 * Loads, in the background, the sqlite_master rows that describe the database's tables, for the
 * table list.
 */
package com.ralnerex.android.db_browser;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

final class TablesLoader extends CursorLoader {
	final DatabaseTablesActivity activity;

	TablesLoader(DatabaseTablesActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public final Cursor loadInBackground() {
		final Cursor cursor = activity.database.query("sqlite_master", null,
				"type='table'", null, null, null, null);
		// sqlite_master has no "_id" column, so rootpage answers for it.
		return new IdColumnCursor(cursor, "rootpage");
	}
}
