/*
 * Runnable that adds this app's account when none of its type exists yet, names it from the stored
 * phone number, and registers it for contacts sync. Built with extras, it comes from the
 * authenticator's create-account flow and answers the AccountAuthenticatorResponse carried in
 * those extras. Built without extras, it runs in automatic mode: there is no response to answer,
 * and nothing is shown if the account already exists.
 */
package com.ralnerex.android.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.RegistrationControl;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

public class AccountCreator implements Runnable {
	private static final String logTag = AccountCreator.class.getSimpleName();
	private final AccountManager accountManager;
	private final Context context;
	private final Bundle extras;
	/**
	 * True only through the one-argument constructor, and in that case extras is null.
	 */
	private final boolean auto;

	public AccountCreator(Context context, Bundle extras) {
		this(context, extras, false);
	}

	public AccountCreator(Context context) {
		this(context, null, true);
	}

	private AccountCreator(Context context, Bundle extras, boolean auto) {
		this.auto = auto;
		this.context = context;
		this.extras = extras;
		accountManager = AccountManager.get(context);
	}

	@Override
	public void run() {
		// Extras are read only when not in auto mode, because they are null there.
		AccountAuthenticatorResponse response = !auto ? (AccountAuthenticatorResponse) extras.getParcelable("accountAuthenticatorResponse") : null;

		String accountType = context.getString(R.string.accountType);
		boolean accountExists = accountManager.getAccountsByType(accountType).length > 0;

		if (!accountExists) {
			Pair<String, String> phoneNumber = RegistrationControl.getStoredPhoneNumber();
			// The two parts are joined with no separator, so "12" and "345" give the account name
			// "12345".
			String accountName = phoneNumber.first + phoneNumber.second;
			boolean accountCreated = createAccount(accountName);
			// The response is answered with a result on success and with an error on failure.
			if (response != null && accountCreated) {
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
				response.onResult(result);
			} else if (response != null) {
				response.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "Account creation failed");
			}
		} else if (!auto) {
			AndroidUtils.showToast(context, R.string.account_already_exists);
			if (response != null) {
				response.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "Account already exists");
			}
		}
	}

	/**
	 * A blank name returns false without touching AccountManager. Any exception during creation is
	 * logged and also yields false. Sync settings are applied only when the account was really
	 * added.
	 */
	private boolean createAccount(String accountName) {
		if (!StringUtils.isBlank(accountName)) {
			Account account = new Account(accountName, context.getString(R.string.accountType));
			boolean created = false;

			try {
				// addAccountExplicitly returns false when an account with this name and type
				// already exists.
				created = accountManager.addAccountExplicitly(account, context.getString(R.string.accountPassword), null);
				if (created) {
					// Marks the account syncable for contacts, turns on automatic sync for both
					// the app's provider and contacts, and schedules a periodic contacts sync
					// every 12 * 60 * 60 = 43200 seconds, which is 12 hours.
					ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
					ContentResolver.setSyncAutomatically(account, context.getString(R.string.accountProvider), true);
					ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
					Bundle extras = new Bundle();
					ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, extras, 12 * 60 * 60);
				}
			} catch (Exception e) {
				Log2.error(logTag, "Account creation failed!", e);
			}

			return created;
		}
		return false;
	}
}
