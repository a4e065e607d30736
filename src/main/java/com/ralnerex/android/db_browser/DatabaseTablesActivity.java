/*
 * Opens a database and lists its tables. The static launch builds the intent with a null package
 * name, so the database opens through the plain SQLiteOpenHelper path. onCreate opens it, shows
 * its name and version as the subtitle and starts TablesLoader, whose sqlite_master cursor goes to
 * the table list adapter. The profiles menu item forwards the same database, helper and profile
 * extras to DatabaseProfilesActivity.
 */
package com.ralnerex.android.db_browser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Activity that lists all tables in the database.
 */
public class DatabaseTablesActivity extends SherlockFragmentActivity implements
		android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

	private ListView listView;
	private SQLiteOpenHelper dbHelper;
	int dbVersion;
	String dbName;
	String packageName;
	SQLiteDatabase database;
	private DatabaseBrowserActivity tablesAdapter;
	private DatabaseProfileHelper profileHelper;
	private ArrayList<DatabaseProfile> profiles;

	/**
	 * dbVersion must be at least 1, because the helper passes it on to SQLiteOpenHelper.
	 */
	public static void launch(Context context, String dbName, int dbVersion, DatabaseProfileHelper profileHelper,
			ArrayList<DatabaseProfile> profiles) {
		final Intent intent = new Intent(context, DatabaseTablesActivity.class);
		intent.putExtra("DB_NAME", dbName);
		intent.putExtra("DB_VERSION", dbVersion);
		// A null package name selects the standard open path in AppDatabaseHelper.
		intent.putExtra("PACKAGE_NAME", (String) null);
		intent.putExtra("DB_PROFILE_HELPER", profileHelper);
		intent.putParcelableArrayListExtra("DB_PROFILES", profiles);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Database Browser");
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		
		dbName = getIntent().getStringExtra("DB_NAME");
		dbVersion = getIntent().getIntExtra("DB_VERSION", 0);
		packageName = getIntent().getStringExtra("PACKAGE_NAME");
		profileHelper = getIntent().getParcelableExtra("DB_PROFILE_HELPER");
		profiles = getIntent().getParcelableArrayListExtra("DB_PROFILES");
		dbHelper = new AppDatabaseHelper(this, packageName, dbName, dbVersion);
		database = dbHelper.getReadableDatabase();
		final String subtitle;
		// getDatabaseName is not available before Ice Cream Sandwich, so older devices show the
		// version alone. For example, app.db at version 3 gives "app.db (3)" or "Version: 3".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			subtitle = dbHelper.getDatabaseName() + " (" + database.getVersion() + ")";
		} else {
			subtitle = "Version: " + database.getVersion();
		}
		getSupportActionBar().setSubtitle(subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The list is built in code and forms the whole content view, so no layout file is used.
		listView = new ListView(this);
		tablesAdapter = new DatabaseBrowserActivity(this, this);
		listView.setAdapter(tablesAdapter);
		setContentView(listView);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		// Closes the handle that TablesLoader queries.
		database.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(MenuRes.db_menu, menu);
		// Returns true without calling super, which is enough for the inflated menu to be shown.
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == ViewIds.item_database_profiles) {
			// Passes on every extra this activity received, so the profiles screen works on the
			// same database and helper.
			final Intent intent = new Intent(this, DatabaseProfilesActivity.class);
			intent.putExtra("DB_NAME", dbName);
			intent.putExtra("DB_VERSION", dbVersion);
			intent.putExtra("PACKAGE_NAME", packageName);
			intent.putExtra("DB_PROFILE_HELPER", profileHelper);
			intent.putParcelableArrayListExtra("DB_PROFILES", profiles);
			startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
		// Profiles and home are reported as handled; other items go to the superclass.
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TablesLoader(this, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final Cursor cursor = data;
		// The adapter records the cursor's columns before it uses the cursor for the list.
		tablesAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
