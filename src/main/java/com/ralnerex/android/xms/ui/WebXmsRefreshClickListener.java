/*
 * Starts a new web login code request when the refresh button is clicked, tagging it with the
 * REFRESH_BUTTON retrieve type.
 */
package com.ralnerex.android.xms.ui;

import android.view.View;

final class WebXmsRefreshClickListener implements View.OnClickListener {
    final WebXmsLoginActivity activity;

    WebXmsRefreshClickListener(WebXmsLoginActivity webxmsloginactivity)
    {
        activity = webxmsloginactivity;
    }

    @Override
    public final void onClick(View view)
    {
        WebXmsLoginActivity.startRetrieve(activity, WebXmsLoginActivity.FlurryRetrieveType.REFRESH_BUTTON);
    }
}
