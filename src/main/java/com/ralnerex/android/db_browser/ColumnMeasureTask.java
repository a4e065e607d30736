/*
 * Measures a display width for every column of a loaded cursor: each column starts at its header's
 * width and grows to its widest cell value plus one. The header views are posted to the UI thread
 * from the background step. onPostExecute then hands the cursor, column indexes and widths to the
 * table adapter and removes the progress dialog.
 */
package com.ralnerex.android.db_browser;

import android.database.Cursor;
import android.os.AsyncTask;

final class ColumnMeasureTask extends AsyncTask<Cursor, Integer, Void> {
	final DatabaseTableViewActivity activity;
	float[] columnWidths;
	private Cursor cursor;
	private int[] columnIndexes;
	private ProgressDialogFragment progressDialog;

	ColumnMeasureTask(final DatabaseTableViewActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Void doInBackground(Cursor... params) {
		cursor = params[0];
		final String[] columnNames = cursor.getColumnNames();
		columnIndexes = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columnIndexes[i] = cursor.getColumnIndex(columnNames[i]);
		}
		final float[] columns = new float[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columns[i] = activity.measureTextWidth(columnNames[i]);
		}
		if (cursor.moveToFirst()) {
			do {
				for (int i = 0; i < columnIndexes.length; i++) {
					// Example: a header width of 50 with cell widths 40 and 70 gives 71. A null
					// cell measures 0 and so counts as 1, which never widens a column.
					final float length = activity.measureTextWidth(cursor
							.getString(columnIndexes[i])) + 1;
					if (length > columns[i]) {
						columns[i] = length;
					}
				}
			} while (cursor.moveToNext());
		}
		columnWidths = columns;
		activity.runOnUiThread(new ColumnHeaderRunnable(this, columnNames));
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		activity.columnAdapter.setColumns(cursor, columnIndexes, columnWidths);
		activity.getSupportFragmentManager().beginTransaction()
				.remove(progressDialog).commit();
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = ProgressDialogFragment
				.newInstance("Loading table data...");
		progressDialog.show(activity.getSupportFragmentManager(), "PROGRESS");
	}
}
