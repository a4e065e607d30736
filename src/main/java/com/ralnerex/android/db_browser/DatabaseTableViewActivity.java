/*
 * Shows the rows of one table named by the intent. The database is opened through
 * AppDatabaseHelper using the intent's name, version and package, and TableViewLoader then queries
 * the table. onLoadFinished starts a CursorLoadThread, which posts a ColumnMeasureTask to the UI
 * thread. That task sizes the columns, adds the header row and finally gives the cursor to
 * columnAdapter.
 */
package com.ralnerex.android.db_browser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Activity used for viewing a particular table in the database.
 */
public class DatabaseTableViewActivity extends SherlockFragmentActivity implements
		LoaderCallbacks<Cursor> {
	private SQLiteOpenHelper dbHelper;
	/**
	 * Package-visible fields are shared with the loader, the measuring task and the header
	 * runnable.
	 */
	SQLiteDatabase database;
	private ListView listView;
	private int dbVersion;
	private String dbName;
	private String packageName;
	String tableName;
	private Paint textPaint = new Paint();
	LinearLayout headerLayout;
	TableViewAdapter columnAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		setContentView(LayoutRes.table_view);
		dbName = getIntent().getStringExtra("DB_NAME");
		// SQLiteOpenHelper rejects versions below 1, so the default 0 would make the helper
		// constructor throw; DB_VERSION must be supplied.
		dbVersion = getIntent().getIntExtra("DB_VERSION", 0);
		packageName = getIntent().getStringExtra("PACKAGE_NAME");
		dbHelper = new AppDatabaseHelper(this, packageName, dbName, dbVersion);
		database = dbHelper.getReadableDatabase();
		tableName = getIntent().getStringExtra("TABLE");
		getSupportActionBar().setTitle(tableName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(ViewIds.list);
		headerLayout = (LinearLayout) findViewById(ViewIds.list_headers);
		columnAdapter = new TableViewAdapter(this, this);
		listView.setAdapter(columnAdapter);
		getSupportLoaderManager().initLoader(0, null, this);
	}
	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TableViewLoader(this, this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		new CursorLoadThread(this, cursor).start();
	}

	/**
	 * Returns the pixel width of text drawn at size 10 scaled by display density, plus 30 to match
	 * each cell's 15-pixel left and right padding. For example, at density 2 the size is 20 and
	 * text measuring 100 gives 130; null gives 0.
	 */
	final float measureTextWidth(final String text) {
		if (text == null) {
			return 0;
		}
		float size = getResources().getDisplayMetrics().density * 10f;
		textPaint.setTextSize(size);
		return textPaint.measureText(text) + 30;
	}
}
