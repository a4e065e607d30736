/*
 * On a dialog button click, clears the activity's title and message fields first and then
 * dismisses its managed dialog with id 1.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

final class AbstractRegisterResetListener implements DialogInterface.OnClickListener {
    private final AbstractRegisterActivity activity;

    AbstractRegisterResetListener(AbstractRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.title = null;
        activity.message = null;
        activity.dismissDialog(1);
    }
}
