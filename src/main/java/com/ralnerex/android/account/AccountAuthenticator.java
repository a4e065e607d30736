/*
 * Android account authenticator whose only real answer is to account creation: addAccount returns
 * an intent that opens HomeActivity with a create-account action and carries the caller's response
 * object, so that screen can report the result later. Every other callback returns null.
 */
package com.ralnerex.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnerex.android.xms.ui.HomeActivity;

/**
 * Implementation of the Android account authenticator, used by the OS to add accounts of this app
 */
final class AccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Kept only to build the HomeActivity intent in addAccount.
	 */
	private Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	/**
	 * Nothing is created here. The returned bundle holds the intent under KEY_INTENT, so
	 * AccountManager launches that screen instead of taking a result. The response is passed along
	 * under the key "accountAuthenticatorResponse", which AccountCreator reads back under the same
	 * string.
	 */
	@Override
	public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Bundle extras = new Bundle();

		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("accountAuthenticatorResponse", response);
		// Starts HomeActivity in a new task and clears any activities stacked above an existing
		// instance of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The custom action marks this launch of HomeActivity as an account-creation request.
		intent.setAction("com.ralnerex.android.CREATE_ACCOUNT");

		extras.putParcelable(AccountManager.KEY_INTENT, intent);
		return extras;
	}

	@Override
	public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public final String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		String featuresLog = "hasFeatures: " + features;
		return null;
	}
}
