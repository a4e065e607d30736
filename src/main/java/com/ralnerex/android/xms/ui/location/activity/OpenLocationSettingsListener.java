/*
 * Click handler for the status view: it opens the system screen for location sources, using the
 * action string held by Settings.ACTION_LOCATION_SOURCE_SETTINGS, on top of the map activity.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.content.Intent;
import android.view.View;

final class OpenLocationSettingsListener implements View.OnClickListener {

    final XMSAbstractMapActivity activity;

    OpenLocationSettingsListener(XMSAbstractMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(
                "android.settings.LOCATION_SOURCE_SETTINGS");
        activity.startActivity(intent);
    }
}
