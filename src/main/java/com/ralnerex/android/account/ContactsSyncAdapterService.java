/*
 * Service that binds the system to one shared ContactsSyncAdapter, created on first bind and
 * returned for any intent. It also holds the log tag and the content resolver that the adapter
 * reads.
 */
package com.ralnerex.android.account;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
	static final String logTag = ContactsSyncAdapterService.class.getSimpleName();
	private static volatile ContactsSyncAdapter syncAdapter = null;

	/**
	 * Set by ContactsSyncAdapter at the start of each sync, and null before the first one.
	 */
	static ContentResolver contentResolver = null;

	@Override
	public IBinder onBind(Intent intent) {
		if (syncAdapter == null) {
			syncAdapter = new ContactsSyncAdapter(this);
		}
		return syncAdapter.getSyncAdapterBinder();
	}
}
