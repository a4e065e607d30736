/*
 * Adds one header TextView per column to the activity's header layout, sized with the widths the
 * measuring task computed, and runs on the UI thread.
 */
package com.ralnerex.android.db_browser;

import android.widget.TextView;

final class ColumnHeaderRunnable implements Runnable {
	final String[] columnNames;
	final ColumnMeasureTask task;

	ColumnHeaderRunnable(ColumnMeasureTask task, String[] columnNames) {
		this.task = task;
		this.columnNames = columnNames;
	}

	@Override
	public final void run() {
		for (int i = 0; i < columnNames.length; i++) {
			final TextView columnName = new TextView(task.activity);
			columnName.setPadding(15, 15, 15, 5);
			columnName.setTextSize(10);
			columnName.setText(columnNames[i]);
			columnName.setMaxLines(1);
			// The task stores these widths before it posts this runnable.
			columnName.setWidth((int) task.columnWidths[i]);
			task.activity.headerLayout.addView(columnName);
		}
	}
}
