/*
 * Triggers doRegister on the number screen when the editor's action key fires.
 */
package com.ralnerex.android.xms.ui;

import android.view.KeyEvent;
import android.widget.TextView;

final class RegisterNumberEditorListener implements TextView.OnEditorActionListener {
    private final RegisterNumberActivity activity;

    RegisterNumberEditorListener(RegisterNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int id, KeyEvent event) {
        // A null event means an action-button press; for key events only ACTION_DOWN passes, so
        // the matching ACTION_UP does not register a second time.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.doRegister();
        }
        return true;
    }
}
