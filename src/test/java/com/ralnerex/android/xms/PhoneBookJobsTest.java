package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import com.ralnerex.android.account.AccountAuthenticatorService;
import com.ralnerex.android.account.ContactsSyncAdapterService;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.TransparentLauncherActivity;

import server.ContactsView;

/** The phone book, the app's Android account and its contacts sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookJobsTest {

	/** The system's contacts provider, as far as the app reads and writes it. */
	public static class PhoneBook extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type, sync1)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id, contact_id, mimetype, data1, data2,"
					+ " data3, display_name)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> values = new ArrayList<String>(args == null ? List.of() : Arrays.asList(args));
			for (String column : new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}) {
				if (uri.getQueryParameter(column) != null) {
					selection = (selection == null ? "" : "(" + selection + ") AND ") + column + "=?";
					values.add(uri.getQueryParameter(column));
				}
			}
			if (!uri.getLastPathSegment().matches("\\d+|data|raw_contacts")) {
				return new MatrixCursor(projection == null ? new String[] {Data._ID} : projection);
			}
			if (uri.getPathSegments().size() > 1) {
				selection = "_id=" + ContentUris.parseId(uri);
			}
			return db.query(uri.getPathSegments().get(0), projection, selection, values.toArray(new String[0]), null,
					null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (values.containsKey(Data.RAW_CONTACT_ID)) {
				values.put(Data.CONTACT_ID, values.getAsLong(Data.RAW_CONTACT_ID));
			}
			long id = db.insert(uri.getPathSegments().get(0), "_id", values);
			db.execSQL("UPDATE data SET display_name = (SELECT n.data1 FROM data n WHERE n.mimetype = ?"
					+ " AND n.raw_contact_id = data.raw_contact_id)", new Object[] {StructuredName.CONTENT_ITEM_TYPE});
			// Robolectric reaches an observer only at or below the notified uri.
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_LOOKUP_URI, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public String getType(Uri uri) {
			Cursor c = query(uri, new String[] {Data.MIMETYPE}, null, null, null);
			return c.moveToFirst() ? c.getString(0) : null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private ContentResolver resolver;
	private ContactsView server;

	@Before
	public void setUp() throws Exception {
		server = new ContactsView(TestServer.start());
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A person the user keeps in the phone book, as the contacts app adds one. */
	private void addToPhoneBook(String name, String phone) {
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, raw);
		row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, row);
		row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, phone);
		row.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(Data.CONTENT_URI, row);
	}

	static <T> T await(Callable<T> check) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void addressBookIsUploadedAndPhoneBookChangesFollow() throws Exception {
		TestUsers.OtherUser ann = TestUsers.otherUser("Ann One", "+31611100001");
		addToPhoneBook("Ann Book", "+31611100001");
		TestUsers.registerThroughApp("Eve One", "+31611100000");
		assertNotNull(ann.await("100", "Eve One"));
		addToPhoneBook("Bob Book", "+31611100002");
		assertNotNull(await(() -> server.addressBook("+31611100000").containsKey("+31611100002")));
	}

	@Test
	public void contactsReachThePhoneBookThroughTheAppAccount() throws Exception {
		String carl = TestUsers.otherUser("Carl Two", "+31611200001").id;
		addToPhoneBook("Carl", "+31611200001");
		TestUsers.registerThroughApp("Eve Two", "+31611200000");
		String type = RuntimeEnvironment.getApplication().getString(R.string.accountType);
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = await(() -> accounts.getAccountsByType(type).length > 0 ? accounts.getAccountsByType(type)[0] : null);
		assertNotNull(account);
		// A new account that syncs automatically gets its first sync from the system.
		assertNotNull(await(() -> ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)));
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(Robolectric.setupService(ContactsSyncAdapterService.class)
				.onBind(new Intent("android.content.SyncAdapter"))).startSync(null, ContactsContract.AUTHORITY, account, new Bundle());
		assertNotNull(await(() -> row(Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?",
				RuntimeEnvironment.getApplication().getString(R.string.accountMimetype), carl)));

		// Settings > Add account, after the user removed it: the system asks the authenticator.
		accounts.removeAccountExplicitly(account);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.SYSTEM_UID, "android.permission.ACCOUNT_MANAGER");
		Bundle[] answers = new Bundle[2];
		IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AccountAuthenticatorService.class)
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))).addAccount(new IAccountAuthenticatorResponse.Stub() {
					@Override
					public void onResult(Bundle result) {
						answers[answers[0] == null ? 0 : 1] = result;
					}

					@Override
					public void onRequestContinued() {
					}

					@Override
					public void onError(int code, String message) {
					}
				}, type, null, null, new Bundle());
		Robolectric.buildActivity(HomeActivity.class, (Intent) answers[0].getParcelable(AccountManager.KEY_INTENT)).setup();
		assertNotNull(await(() -> answers[1]));
		assertEquals("31611200000", answers[1].getString(AccountManager.KEY_ACCOUNT_NAME).replace("+", ""));
		assertEquals(1, accounts.getAccountsByType(type).length);
	}

	@Test
	public void phoneBookEntryOpensTheChat() throws Exception {
		String dora = TestUsers.otherUser("Dora Three", "+31611300001").id;
		addToPhoneBook("Dora", "+31611300001");
		TestUsers.registerThroughApp("Eve Three", "+31611300000");
		// The sync adapter's row, as the contacts app shows it.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, raw);
		row.put(Data.MIMETYPE, RuntimeEnvironment.getApplication().getString(R.string.accountMimetype));
		row.put(Data.DATA1, dora);
		Uri uri = resolver.insert(Data.CONTENT_URI, row);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, resolver.getType(uri));
		assertEquals(TransparentLauncherActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		Activity launcher = Robolectric.buildActivity(TransparentLauncherActivity.class, view).setup().get();
		Intent home = StartApp.awaitNextStarted(launcher);
		assertTrue(launcher.isFinishing());
		Activity chat = TestUsers.start(StartApp.awaitNextStarted(TestUsers.start(home)));
		assertEquals(ChatActivity.class, chat.getClass());
		assertEquals(dora, chat.getIntent().getStringExtra("CONTACT_ID"));
	}

	private String row(String selection, String... args) {
		try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.DATA3}, selection, args, null)) {
			return c.moveToFirst() ? String.valueOf(c.getString(0)) : null;
		}
	}
}
