package com.ralnerex.android.db_browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The database browser lists the tables of a database, then one table's headers and rows. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBrowserTest {

	@Test
	public void listsTablesThenShowsHeadersAndRowsOfOne() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SQLiteDatabase db = host.openOrCreateDatabase("browse.db", 0, null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("INSERT INTO contacts (name) VALUES ('Ann')");
		db.execSQL("CREATE TABLE chats (title TEXT, unread INTEGER)");
		db.execSQL("INSERT INTO chats VALUES ('Lunch', 2)");
		db.execSQL("INSERT INTO chats VALUES ('Trip', 0)");
		db.setVersion(1);
		db.close();

		DatabaseTablesActivity.launch(host, "browse.db", 1, null, new ArrayList<DatabaseProfile>());
		Intent tablesIntent = shadowOf(host).getNextStartedActivity();
		DatabaseTablesActivity tables = Robolectric.buildActivity(DatabaseTablesActivity.class, tablesIntent)
				.setup().get();
		ListView tableList = (ListView) ((ViewGroup) tables.findViewById(android.R.id.content)).getChildAt(0);
		awaitCount(tableList, 3);
		List<String> names = new ArrayList<String>();
		View chatsRow = null;
		for (int i = 0; i < tableList.getAdapter().getCount(); i++) {
			TextView row = (TextView) tableList.getAdapter().getView(i, null, tableList);
			names.add(row.getText().toString());
			if ("chats".equals(row.getText().toString())) {
				chatsRow = row;
			}
		}
		assertTrue(names.toString(), names.contains("contacts") && names.contains("chats"));

		chatsRow.performClick();
		Intent tableIntent = shadowOf(tables).getNextStartedActivity();
		DatabaseTableViewActivity table = Robolectric.buildActivity(DatabaseTableViewActivity.class, tableIntent)
				.setup().get();
		ListView rows = (ListView) table.findViewById(ViewIds.list);
		awaitCount(rows, 2);
		LinearLayout headers = (LinearLayout) table.findViewById(ViewIds.list_headers);
		assertEquals("title", ((TextView) headers.getChildAt(0)).getText().toString());
		assertEquals("unread", ((TextView) headers.getChildAt(1)).getText().toString());
		LinearLayout second = (LinearLayout) rows.getAdapter().getView(1, null, rows);
		assertEquals("Trip", ((TextView) second.getChildAt(0)).getText().toString());
		assertEquals("0", ((TextView) second.getChildAt(1)).getText().toString());
	}

	/** Lets the loaders and tasks finish on their threads until the list shows the rows. */
	private static void awaitCount(ListView list, int count) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ListAdapter adapter = list.getAdapter();
			if (adapter != null && adapter.getCount() >= count) {
				return;
			}
			Thread.sleep(10);
		}
		assertEquals(count, list.getAdapter().getCount());
	}
}
