/*
 * Lists the device's Google accounts and tracks which one the app is connected to.
 * AuthTokenFetcher sets connectedAccount after a token fetch succeeds, and after a restart the
 * field is rebuilt lazily from preferences by account name. connectAccount runs the token flow as
 * a TaskExecutor task whose result reaches the given AuthCallback. The add-account and
 * update-credentials calls go to the AccountManager and pass the activity for its screens.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.TaskExecutor;

public class GoogleHelper {
    static final String TAG = GoogleHelper.class.getSimpleName();
    /**
     * Must match the key AuthTokenFetcher writes, or the saved account is not found after a
     * restart.
     */
    private static final String PREF_CONNECTED_ACCOUNT_ID = "com.ralnerex.android.xms.helpers.GoogleHelper.CONNECTED_ACCOUNT_ID";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    final AccountManager accountManager;
    Account connectedAccount;

    public GoogleHelper(Context context) {
       accountManager = AccountManager.get(context);
    }

    public final Account[] getGoogleAccounts() {
        return accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    }

    public final Account getConnectedAccount() {
        // If the saved name matches no current Google account, the field stays null and the lookup
        // repeats on the next call.
        if (connectedAccount == null) {
            String connectedAccountId = XmsControl.getInstance().getPreferences().getString(PREF_CONNECTED_ACCOUNT_ID, null);
            if (connectedAccountId != null) {
                Account[] googleAccounts = getGoogleAccounts();
                int length = googleAccounts.length;
                for (int i = 0; i < length; i++) {
                    Account account = googleAccounts[i];
                    if (connectedAccountId.equals(account.name)) {
                        connectedAccount = account;
                        return connectedAccount;
                    }
                }
            }
        }
        return connectedAccount;
    }

    /**
     * isRetry becomes the fetcher's refreshToken flag, so true discards the cached token before a
     * new one is requested.
     */
    public final void connectAccount(Activity activity, Account account, AuthCallback callback, boolean isRetry) {
        TaskExecutor.getInstance().submit(new AuthTokenRunnable(this, activity, account, callback, isRetry));
    }

    public final void addGoogleAccount(Activity activity, AccountManagerCallback<Bundle> addCallback) {
        accountManager.addAccount(GOOGLE_ACCOUNT_TYPE, null, null, null, activity, addCallback, null);
    }

    public final void updateGoogleCredentials(Activity activity, Account account, AccountManagerCallback<Bundle> updateCallback) {
        // With a null handler, AccountManager delivers updateCallback on the main thread.
        accountManager.updateCredentials(account, GOOGLE_ACCOUNT_TYPE, null, activity, updateCallback, null);
    }
}
