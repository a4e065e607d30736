/*
 * Asks Android to run a manual contacts sync for each account AccountManager returns that reports
 * itself syncable for the contacts authority. It logs each account's syncable and auto-sync state,
 * reads the accounts through XmsControl's application context, and does not wait for the syncs it
 * requests.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;

final class AccountsSyncRunnable implements Runnable {
	@Override
	public final void run() {
		Account[] accounts = AccountManager.get(XmsControl.getInstance().getAppContext()).getAccounts();
		for (Account account : accounts) {
			Log2.debug(AddressBookDigest.TAG, "account="+account);
			int isSyncable = ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY);
			boolean syncAutomatically = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
			Log2.debug(AddressBookDigest.TAG, "Syncable="+isSyncable+", SyncOn="+syncAutomatically);
			// getIsSyncable gives a positive value for syncable, 0 for not syncable and a negative
			// value when unknown, so unknown accounts are skipped; the auto-sync setting is only
			// logged.
			if (isSyncable > 0) {
				Log2.debug(AddressBookDigest.TAG, "request Sync");
				Bundle extras = new Bundle();
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
			}
		}
	}
}
