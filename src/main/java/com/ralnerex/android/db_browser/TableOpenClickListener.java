/*
 * Opens one table when a view is clicked: it builds an explicit Intent for
 * DatabaseTableViewActivity that carries the table name plus the database name, version and
 * package name taken from the browser's activity, and starts it from that activity.
 */
package com.ralnerex.android.db_browser;

import android.content.Intent;
import android.view.View;

final class TableOpenClickListener implements View.OnClickListener {
    final DatabaseBrowserActivity browser;
    final String tableName;

    /**
     * Only the browser and the table name are kept; the database name, version and package are
     * read at click time, so the click sends their current values.
     */
    TableOpenClickListener(DatabaseBrowserActivity databaseBrowserActivity, String tabName) {
        browser = databaseBrowserActivity;
        tableName = tabName;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(browser.activity, DatabaseTableViewActivity.class);
        intent.putExtra("TABLE", tableName);
        intent.putExtra("DB_NAME", browser.activity.dbName);
        intent.putExtra("DB_VERSION", browser.activity.dbVersion);
        intent.putExtra("PACKAGE_NAME", browser.activity.packageName);
        browser.activity.startActivity(intent);
    }
}
