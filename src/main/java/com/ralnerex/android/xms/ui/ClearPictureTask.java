/*
 * Deletes the display picture for the settings client session, then hands the boolean result to
 * ClearPictureResult on the UI thread.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.profilepicture.ProfilePictureManager;

/**
 * Removes the display picture in the background.
 */
final class ClearPictureTask implements Runnable {
    final PictureSourceDialogListener owner;

    ClearPictureTask(PictureSourceDialogListener picturesourcedialoglistener)
    {
        owner = picturesourcedialoglistener;
    }

    @Override
    public final void run()
    {
        boolean flag = ProfilePictureManager.deletePicture(owner.activity.clientSession);
        // The result is posted through runOnUiThread because ClearPictureResult changes views and
        // the preference.
        owner.activity.runOnUiThread(new ClearPictureResult(this, flag));
    }
}
