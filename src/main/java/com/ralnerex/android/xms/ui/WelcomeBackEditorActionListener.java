/*
 * Starts registration from the keyboard's editor action and always returns true, so the action
 * counts as handled.
 */
package com.ralnerex.android.xms.ui;

import android.view.KeyEvent;
import android.widget.TextView;

final class WelcomeBackEditorActionListener implements TextView.OnEditorActionListener {
    final WelcomeBackActivity activity;

    WelcomeBackEditorActionListener(WelcomeBackActivity welcomebackactivity)
    {
        this.activity = welcomebackactivity;
    }

    @Override
    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        // A null event comes from a soft-keyboard action; for a key press only ACTION_DOWN
        // registers, so the matching key-up does not register a second time.
        if(keyevent == null || keyevent.getAction() == KeyEvent.ACTION_DOWN)
            this.activity.doRegister();
        return true;
    }
}
