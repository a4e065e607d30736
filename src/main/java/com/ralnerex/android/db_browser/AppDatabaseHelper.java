/*
 * Supplies SQLiteDatabase handles in one of two ways: through the standard SQLiteOpenHelper path
 * when no package name is given, or by opening, read-write, a database file inside the given
 * package's data directory. In the package case the opened handle is cached in database. Readable
 * and writable requests then share that one handle until close releases it.
 */
package com.ralnerex.android.db_browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the given package directly from its data folder when a package name is
 * set; otherwise behaves like a plain SQLiteOpenHelper.
 */
public final class AppDatabaseHelper extends SQLiteOpenHelper {
	private String packageName;
	private String databaseName;
	/**
	 * Cached handle for the package case; null until first requested and null again after close.
	 */
	private SQLiteDatabase database;

	public AppDatabaseHelper(Context context, String databaseName, int dbVersion) {
		this(context, null, databaseName, dbVersion);
	}

	public AppDatabaseHelper(Context context, String packageName, String databaseName,
			int dbVersion) {
		super(context, databaseName, null, dbVersion);
		this.packageName = packageName;
		this.databaseName = databaseName;
	}

	/**
	 * Does nothing, so a database created through this helper gets no tables and version changes
	 * run no migration.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public final SQLiteDatabase getReadableDatabase() {
		if (packageName == null) {
			return super.getReadableDatabase();
		} else {
			if (database == null) {
				database = openPackageDatabase();
			}
			return database;
		}
	}

	@Override
	public final SQLiteDatabase getWritableDatabase() {
		if (packageName == null) {
			return super.getWritableDatabase();
		} else {
			if (database == null) {
				database = openPackageDatabase();
			}
			return database;
		}
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		super.close();
	}

	private synchronized SQLiteDatabase openPackageDatabase() {
		return SQLiteDatabase.openDatabase("//data//data//" + packageName
				+ "//databases//" + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
	}
}
