/*
 * Triggers doRegister on the name screen from the keyboard's editor action.
 */
package com.ralnerex.android.xms.ui;

import android.view.KeyEvent;
import android.widget.TextView;

final class RegisterNameEditorListener implements TextView.OnEditorActionListener {
    private final RegisterNameActivity activity;

    RegisterNameEditorListener(RegisterNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int id, KeyEvent event) {
        // A soft-keyboard action arrives with a null event, while a hardware Enter sends a down
        // and then an up; acting only on the down registers once per press.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.doRegister();
        }
        return true;
    }
}
