/*
 * Reacts to the Facebook authorization result on the welcome screen. Success opens home and
 * finishes the activity. A user not yet registered goes to name registration with the stored user
 * name, flagged as Facebook. IO errors and failures show an error toast.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.fbconnect.AbstractFBConnectXMSAuthorization;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ActivityHolder;

final class WelcomeFacebookAuthorization extends AbstractFBConnectXMSAuthorization {
    final WelcomeActivity activity;

    WelcomeFacebookAuthorization(WelcomeActivity welcomeactivity, ActivityHolder s)
    {
        super(s);
        this.activity = welcomeactivity;
    }

    @Override
    protected final void onResult(AbstractFBConnectXMSAuthorization.FbResult fbresult)
    {
        String s = null;
        switch(fbresult)
        {
        case SUCCEEDED:
            s = activity.getString(R.string.login_success);
            ActivityHelper.openHome((Context) activity);
            activity.finish();
            break;

        // No toast is set here, so this path only starts registration.
        case NOTREGISTERED:
            String s1 = activity.registrationSession.getStorage().getUserName();
            activity.registrationSession.setFacebook(true);
            WelcomeActivity.startRegisterName(activity, s1);
            break;

        case IOEXCEPTION:
        case FAILED:
            s = activity.getString(R.string.error_message);
            break;

        default:
            break;
        }
        // s stays null for NOTREGISTERED and unhandled results, so those show no toast.
        if(s != null)
            AndroidUtils.showToast(activity, s);
    }
}
