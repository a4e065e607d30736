/*
 * Applies a camera or gallery picture upload result on the UI thread, recording "library or
 * camera" as the source, or showing a failure toast otherwise.
 */
package com.ralnerex.android.xms.ui;

import android.widget.Toast;

import com.ralnerex.android.xms.XmsControl;

final class ProfilePictureResult implements Runnable {
    final SettingsActivity activity;
    final boolean succeeded;

    ProfilePictureResult(SettingsActivity settingsactivity, boolean flag)
    {
        activity = settingsactivity;
        succeeded = flag;
    }

    @Override
    public final void run()
    {
        if(succeeded)
        {
            activity.setPictureSource("library or camera");
            XmsControl.getInstance().getDataManager().saveChanges();
            activity.displayPicturePreference.setLoading(false);
            activity.getListView().invalidateViews();
        } else
        {
            Toast.makeText(activity, "Failed to set profile picture", Toast.LENGTH_SHORT).show();
        }
    }
}
