/*
 * Applies the outcome of the Facebook picture upload on the UI thread: on success it records
 * "facebook" as the picture source, saves data changes and redraws the settings list.
 */
package com.ralnerex.android.xms.ui;

import android.widget.Toast;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;

final class FacebookPictureResult implements Runnable {
    final FacebookPermissionCheck owner;
    final boolean succeeded;

    FacebookPictureResult(FacebookPermissionCheck facebookpermissioncheck, boolean flag)
    {
        owner = facebookpermissioncheck;
        succeeded = flag;
    }

    @Override
    public final void run()
    {
        if(succeeded)
        {
            Log2.debug(SettingsActivity.TAG, "Setting facebook picture");
            owner.activity.setPictureSource("facebook");
            XmsControl.getInstance().getDataManager().saveChanges();
            owner.activity.getListView().invalidateViews();
        } else
        {
            // On failure only a short error toast is shown, and the picture source stays as it
            // was.
            Toast.makeText(owner.activity, R.string.facebook_error, Toast.LENGTH_SHORT).show();
        }
    }
}
