/*
 * Posted to the UI thread after the contact-import auth flow ends; it reveals the contacts list if
 * it is hidden and clears the loading state.
 */
package com.ralnerex.android.xms.ui.view;

import android.view.View;

final class ImportContactRefreshRunnable implements Runnable {
    final ImportContactAuthTask task;

    ImportContactRefreshRunnable(ImportContactAuthTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.importView.contactsView.getVisibility() == View.GONE) {
            task.importView.showContacts();
        }
        task.importView.setLoading(false);
    }
}
