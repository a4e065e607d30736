package com.ralnerex.android.db_browser;

import android.database.Cursor;

/**
 * Starts the column measuring for the table view in a separate thread.
 */
final class CursorLoadThread extends Thread {
	final DatabaseTableViewActivity activity;
	final Cursor cursor;

	CursorLoadThread(DatabaseTableViewActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	@Override
	public final void run() {
		// An AsyncTask is executed on the UI thread, where onPreExecute shows its dialog.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ColumnMeasureTask(activity).execute(cursor);
			}
		});
	}
}
