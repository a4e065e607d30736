/*
 * Extends the Google contacts callback so the import view is refreshed once the superclass has
 * handled a success, a cancellation or an error. Each of the three outcomes ends in
 * scheduleRefresh, which posts an ImportContactRefreshRunnable to the view so the refresh runs on
 * the UI thread.
 */
package com.ralnerex.android.xms.ui.view;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Activity;

import com.ralnerex.android.xms.helpers.GoogleContactsCallback;

final class ImportContactAuthTask extends GoogleContactsCallback {
    final ImportContactView importView;

    ImportContactAuthTask(ImportContactView importView, Activity activity, Account account) {
        super(activity, account);

        this.importView = importView;
    }

    @Override
    public final void onSuccess(String xmsAuthKey, String googleAuthKey) {
        super.onSuccess(xmsAuthKey, googleAuthKey);
        scheduleRefresh();
    }

    @Override
    public final void onCanceled(OperationCanceledException e) {
        super.onCanceled(e);
        scheduleRefresh();
    }

    @Override
    public final void onError(Exception e) {
        super.onError(e);
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        importView.post(new ImportContactRefreshRunnable(this));
    }
}
