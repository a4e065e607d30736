/*
 * Runs when the account-manager request finishes. Unless it was cancelled, it imports contacts
 * from the first Google account the view's helper returns, or shows a toast when there is none.
 */
package com.ralnerex.android.xms.ui.view;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.ralnerex.android.commons.AndroidUtils;

final class ImportAccountCallback implements AccountManagerCallback<Bundle> {
    final ImportContactView importView;

    ImportAccountCallback(ImportContactView importView) {
        super();
        this.importView = importView;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> result) {
        if (!result.isCancelled()) {
            // The future's bundle is not read; the accounts are queried afresh and only the first
            // one is used.
            Account[] accounts = importView.accountHelper.getGoogleAccounts();

            if (accounts.length > 0) {
                importView.importContacts(accounts[0]);
            } else {
                AndroidUtils.showToast(importView.activityHolder.getActivity(), 2131165438);
            }
        }
    }
}
