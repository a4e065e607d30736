/*
 * Wraps a cursor so that any lookup of the "_id" column resolves to a named substitute column.
 * This lets tables without that column feed a CursorAdapter, which needs it.
 */
package com.ralnerex.android.db_browser;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursor that answers lookups of the "_id" column with another column.
 */
public final class IdColumnCursor extends CursorWrapper {
	private final String idColumnName;

	public IdColumnCursor(final Cursor cursor, final String idColumnName) {
		super(cursor);
		this.idColumnName = idColumnName;
	}

	@Override
	public final int getColumnIndexOrThrow(final String columnName) {
		// Other names pass through unchanged; an absent substitute throws here like any absent
		// column.
		return "_id".equals(columnName) ? super.getColumnIndexOrThrow(idColumnName) : super
				.getColumnIndexOrThrow(columnName);
	}

	@Override
	public final int getColumnIndex(final String columnName) {
		return "_id".equals(columnName) ? super.getColumnIndex(idColumnName) : super
				.getColumnIndex(columnName);
	}
}
