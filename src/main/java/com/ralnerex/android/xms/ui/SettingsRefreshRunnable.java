/*
 * Ends the display picture preference's loading state and redraws the settings list so the row
 * shows the change.
 */
package com.ralnerex.android.xms.ui;

final class SettingsRefreshRunnable implements Runnable {
    final SettingsActivity activity;

    SettingsRefreshRunnable(SettingsActivity settingsactivity)
    {
        activity = settingsactivity;
    }

    @Override
    public final void run()
    {
        activity.displayPicturePreference.setLoading(false);
        activity.getListView().invalidateViews();
    }
}
