/*
 * Maps the picture-source dialog choice by index: 0 is Facebook, 1 camera, 2 gallery and 3 none,
 * and each choice is logged by that label first. Picture work finishes in other classes:
 * ClearPictureTask for removal and the media helper for camera and gallery. The loading flag set
 * here is cleared later by result runnables.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

import com.ralnerex.android.xms.FacebookLoginManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.util.TaskExecutor;

/**
 * Handles the choice of the display picture source: Facebook, camera, gallery or none.
 */
final class PictureSourceDialogListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    PictureSourceDialogListener(SettingsActivity settingsactivity)
    {
        super();
        activity = settingsactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        SettingsActivity settingsactivity = activity;
        switch(i)
        {
        case 0:
            settingsactivity.logPictureSource("facebook");
            // When Facebook is already logged in the picture is refreshed and the row shows
            // loading; otherwise a Facebook login starts instead.
            if(XmsControl.getInstance().getStorage().isLoggedIn())
            {
                activity.refreshProfilePicture();
                activity.displayPicturePreference.setLoading(true);
                activity.getListView().invalidateViews();
            } else
            {
                ActivityHolder holder = DialogTask.createActivityHolder(activity);
                FacebookLoginManager.startFacebookLogin(holder, 1, true);
            }
            // Each of the four handled choices removes dialog 2 afterwards, so it is built again
            // the next time it is shown.
            activity.removeDialog(2);
            break;

        case 1:
            settingsactivity.logPictureSource("camera");
            settingsactivity.getMediaAttachmentHelper().startMediaSource(11);
            activity.removeDialog(2);
            break;

        case 2:
            settingsactivity.logPictureSource("gallery");
            settingsactivity.getMediaAttachmentHelper().startMediaSource(12);
            activity.removeDialog(2);
            break;

        case 3:
            settingsactivity.logPictureSource("none");
            activity.displayPicturePreference.setLoading(true);
            activity.getListView().invalidateViews();
            // Loading is shown and the list redrawn before the deletion is submitted;
            // ClearPictureResult ends loading once the deletion finishes.
            TaskExecutor.getInstance().submit(new ClearPictureTask(this));
            activity.removeDialog(2);
            break;

        // Any other index does nothing and leaves dialog 2 in place.
        default:
            break;
        }
    }
}
