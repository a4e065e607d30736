/*
 * Chooses between two outcomes from the stored Facebook permissions. Non-empty permissions upload
 * the Facebook profile picture for the stored facebook_id and post FacebookPictureResult to the UI
 * thread. Null or empty permissions, or a JSONException, post FacebookDisconnectRunnable instead.
 * That runnable logs out and starts a new login. The UI work always goes through runOnUiThread.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.commons.facebook.session.FacebookSessionHelper;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the Facebook profile picture as display picture when Facebook permissions
 * are present, otherwise starts a new Facebook login.
 */
final class FacebookPermissionCheck implements Runnable {
    final SettingsActivity activity;

    FacebookPermissionCheck(SettingsActivity settingsactivity)
    {
        super();
        activity = settingsactivity;
    }

    @Override
    public final void run()
    {
        boolean flag = false;
        // The session returned here is not kept; the Facebook id is read through the static
        // ClientSession.getValue instead.
        XmsControl.getInstance().getClient().getSession();
        String s = ClientSession.getValue("facebook_id");
        FacebookSessionHelper facebooksessionhelper = XmsControl.getInstance().getStorage();
        try
        {
            JSONObject jsonobject = facebooksessionhelper.getPermissions();
            // An empty JSON object counts the same as no permissions, so flag stays false and the
            // login path is taken.
            if(jsonobject != null && jsonobject.length() > 0)
                flag = true;
        }
        catch(JSONException jsonexception)
        {
            Log2.error(SettingsActivity.TAG, "Error getting facebook permissions", jsonexception);
        }
        if(flag)
        {
            boolean flag1 = ProfilePictureManager.uploadPicture("http://graph.facebook.com/" + s + "/picture", "facebook", activity.clientSession);
            activity.runOnUiThread(new FacebookPictureResult(this, flag1));
        } else
        {
            activity.runOnUiThread(new FacebookDisconnectRunnable(this));
        }
    }
}
