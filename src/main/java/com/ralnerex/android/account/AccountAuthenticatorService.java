/*
 * Service that gives the system the binder of one shared AccountAuthenticator, created on first
 * bind. It does so only for the authenticator bind action, and any other intent gets null.
 */
package com.ralnerex.android.account;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenticatorService extends Service {
	/**
	 * Static, so every instance of the service hands out the same authenticator.
	 */
	private static volatile AccountAuthenticator authenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
			if (authenticator == null) {
				authenticator = new AccountAuthenticator(this);
			}
			return authenticator.getIBinder();
		} else {
			return null;
		}
	}
}
