/*
 * Forwards a click on any view it is set on to the register activity's onBeforeSubmit, ignoring
 * which view was clicked.
 */
package com.ralnerex.android.xms.ui;

import android.view.View;

final class RegisterClickListener implements View.OnClickListener {
    final AbstractRegisterActivity activity;

    RegisterClickListener(AbstractRegisterActivity abstractRegisterActivity) {
        this.activity = abstractRegisterActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBeforeSubmit();
    }
}
