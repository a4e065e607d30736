/*
 * Records the clicked entry's number and enables the next button.
 */
package com.ralnerex.android.xms.ui;

import android.view.View;

final class WelcomeBackProviderClickListener implements View.OnClickListener {
    final WelcomeBackActivity activity;

    WelcomeBackProviderClickListener(WelcomeBackActivity welcomebackactivity)
    {
        this.activity = welcomebackactivity;
    }

    @Override
    public final void onClick(View view)
    {
        // The view tag must be a String, or this cast throws.
        this.activity.selectedNumber = (String)view.getTag();
        this.activity.nextButton.setEnabled(true);
    }
}
