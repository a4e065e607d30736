/*
 * Handles the button on the error dialog that ShowErrorDialogTask builds: it closes the dialog,
 * replays the pending error to the host only for retryable dialogs, and then clears the handler's
 * dialog state.
 */
package com.ralnerex.android.xms;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements DialogInterface.OnClickListener {

    final ShowErrorDialogTask task;

    ErrorDialogClickListener(ShowErrorDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (task.retryable) {
            task.handler.host.onBackendError(task.handler.pendingError);
        }
        // Cleared only after the retry call, so onBackendError still receives the error, while a
        // later retryLastError finds nothing pending.
        task.handler.pendingError = null;
        task.handler.errorDialog = null;
    }

}
