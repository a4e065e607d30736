/*
 * Sync adapter that copies the SDK's regular contacts into the Android contacts provider under the
 * synced account. Each run first maps the account's existing raw contacts by the SDK contact id
 * stored in SYNC1. It then walks every contact group and inserts a raw contact, a name row and a
 * custom-mimetype row for each regular contact not already in that map. Existing raw contacts are
 * never updated or deleted. Both helpers read the content resolver from a static field of the
 * service, which onPerformSync sets first.
 */
package com.ralnerex.android.account;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactGroupNode;
import com.ralnerex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

final class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
	private final Context context;

	public ContactsSyncAdapter(Context context) {
		// True asks the framework to auto-initialize, so an account whose syncability is still
		// unknown is treated as syncable.
		super(context, true);
		this.context = context;
	}

	@Override
	public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// This must run before queryRawContacts, which reads the resolver from this static field.
		ContactsSyncAdapterService.contentResolver = context.getContentResolver();

		String syncLog = "performSync: " + account.toString();

		HashMap<String, Long> rawContacts = queryRawContacts(account);

		try {
			syncContacts(account, rawContacts);
		} catch (Exception e) {
			Log.e(ContactsSyncAdapterService.logTag, "Failed to sync accounts!", e);
			// Counting the failure as an I/O error lets the framework see that the sync did not
			// succeed.
			syncResult.stats.numIoExceptions++;
		}
	}

	private void syncContacts(Account account, HashMap<String, Long> rawContacts) throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
		// The contact model is refreshed from the network only when the controller says so, before
		// it is read.
		if (contactControl.needsContactsRefresh()) {
			contactControl.retrieveContacts(false);
		}

		Vector<Contact> regularContacts;
		Iterator iterator = contactControl.getContactModel().getChildren().iterator();
		while (iterator.hasNext()) {
			// Each child of the contact model is cast to a group node and its contacts are walked.
			ContactGroupNode contactGroup = (ContactGroupNode) iterator.next();
			regularContacts = (Vector<Contact>) contactGroup.getContacts();
			for (Contact contact : regularContacts) {
				// ignore distribution list and group chat
				if (!contact.isDistributionList() && !contact.isGroupChat() && contact.isRegular()) {
					String contactId = contact.getContactId();
					Long existingRawContactId = rawContacts.get(contactId);
					// A null here means this SDK contact has no raw contact under the account yet,
					// so it is inserted. Contacts that are already present are skipped.
					if (existingRawContactId == null) {
						String name = contactControl.resolveDisplayName((ContactBase) contact);

						String number = contact.getString(ContactField.PHONE_NUMBER);
						if (StringUtils.isBlank(number)) {
							// A contact without a number still gets a data row, with the localized
							// "hidden" text in place of the number.
							number = context.getString(R.string.phone_hidden);
						}

						String contactLog = "Adding contact: " + name;
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						// Order matters. The raw contact insert must be operation 0, because the
						// two data inserts take its new id through the back reference to index 0.
						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
						builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
						builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
						// SYNC1 holds the SDK contact id, and queryRawContacts reads it back on
						// later runs to avoid adding the contact twice.
						builder.withValue(RawContacts.SYNC1, contactId);
						operations.add(builder.build());

						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
						builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
						builder.withValue(StructuredName.DISPLAY_NAME, name);
						operations.add(builder.build());

						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
						// Custom row: DATA1 holds the SDK contact id, DATA2 the label text and
						// DATA3 the number.
						builder.withValue(Data.MIMETYPE, context.getString(R.string.accountMimetype));
						builder.withValue(Data.DATA1, contactId);
						builder.withValue(Data.DATA2, context.getString(R.string.accountPhoneLabel));
						builder.withValue(Data.DATA3, number);
						operations.add(builder.build());

						try {
							// Each contact is applied as its own batch. A failure is logged and
							// the loop continues, so one bad contact does not stop the others.
							ContactsSyncAdapterService.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
						} catch (Exception e) {
							Log.e(ContactsSyncAdapterService.logTag, "Failed to create contact!", e);
						}
					}
				}
			}
		}

		if (operationList.size() > 0) ContactsSyncAdapterService.contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
	}

	/**
	 * Builds a map from SYNC1 (the SDK contact id) to the raw contact _ID, for this account's name
	 * and type only. Rows with a null SYNC1 are left out. If two rows share an id, the later row
	 * overwrites the earlier one.
	 */
	private static HashMap<String, Long> queryRawContacts(Account account) {
		HashMap<String, Long> rawContacts = new HashMap<String, Long>();

		Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(
				RawContacts.ACCOUNT_TYPE, account.type).build();

		Cursor cursor = ContactsSyncAdapterService.contentResolver.query(uri, new String[]{
				BaseColumns._ID, RawContacts.SYNC1
		}, null, null, null);

		String contactId;
		while (cursor.moveToNext()) {
			contactId = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
			if (contactId != null) {
				rawContacts.put(contactId, cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
			}
		}
		cursor.close();

		return rawContacts;
	}
}
