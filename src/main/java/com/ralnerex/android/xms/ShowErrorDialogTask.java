/*
 * Builds and shows the error dialog on the thread it is posted to, which is the main looper in
 * XmsErrorHandler.accept. The dialog is stored on the handler so it can be closed later.
 */
package com.ralnerex.android.xms;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

final class ShowErrorDialogTask implements Runnable {

    final XmsErrorHandler handler;
    final boolean retryable;
    final String message;

    ShowErrorDialogTask(XmsErrorHandler handler, boolean retryable, String message) {
        this.handler = handler;
        this.retryable = retryable;
        this.message = message;
    }

    @Override
    public final void run() {
        FragmentActivity fragmentActivity = handler.host.getFragmentActivity();
        // With no current activity, nothing is shown and the handler's existing dialog stays as it
        // was.
        if (fragmentActivity != null) {
            ErrorDialogClickListener listener = new ErrorDialogClickListener(this);
            // Any older dialog is closed first, so the handler only ever holds one.
            handler.dismissDialog();
            // Retryable dialogs show a retry button; the others show try-again-later. Either
            // button runs ErrorDialogClickListener.
            handler.errorDialog = new AlertDialog.Builder(fragmentActivity).setTitle(R.string.error).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(retryable ? R.string.retry : R.string.try_again_later, listener).create();
            handler.errorDialog.show();
        }
    }

}
