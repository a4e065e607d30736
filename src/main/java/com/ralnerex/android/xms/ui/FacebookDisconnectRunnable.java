/*
 * Logs out of the stored Facebook session first, so that the Facebook login started next begins
 * fresh for the settings activity wrapped in an activity holder.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.FacebookLoginManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.DialogTask;

/**
 * Logs out of Facebook and starts a new Facebook login.
 */
final class FacebookDisconnectRunnable implements Runnable {
    final FacebookPermissionCheck owner;

    FacebookDisconnectRunnable(FacebookPermissionCheck facebookpermissioncheck)
    {
        owner = facebookpermissioncheck;
    }

    @Override
    public final void run()
    {
        XmsControl.getInstance().getStorage().logout();
        FacebookLoginManager.startFacebookLogin(DialogTask.createActivityHolder(owner.activity), 1, true);
    }
}
