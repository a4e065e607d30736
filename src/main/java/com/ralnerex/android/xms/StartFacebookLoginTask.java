/*
 * Opens FacebookConnectActivity for a result from the host's activity, passing the request code,
 * the read permissions and whether to register.
 */
package com.ralnerex.android.xms;

import android.app.Activity;
import android.content.Intent;

import com.ralnerex.android.commons.facebook.ui.FacebookConnectActivity;
import com.ralnerex.android.xms.helpers.ActivityHolder;

import java.util.ArrayList;
import java.util.List;

final class StartFacebookLoginTask implements Runnable {

    final ActivityHolder host;
    final int requestCode;
    final boolean registration;

    StartFacebookLoginTask(ActivityHolder host, int requestCode, boolean registration) {
        this.host = host;
        this.requestCode = requestCode;
        this.registration = registration;
    }

    @Override
    public final void run() {
        Activity activity = host.getActivity();
        Intent intent = new Intent(activity, FacebookConnectActivity.class);
        intent.putExtra("PARAMS_REQUEST_CODE", requestCode);
        // The snapshot is taken at launch, so later changes to the shared list do not affect this
        // login.
        List<String> readPermissionsCopy = new ArrayList<String>(FacebookLoginManager.pendingReadPermissions);
        intent.putStringArrayListExtra("PARAMS_READ_PERMISSIONS", new ArrayList<String>(readPermissionsCopy));
        // onSessionStateChange in FacebookLoginManager reads this same key from its bundle.
        intent.putExtra("PARAMS_DO_FACEBOOK_REGISTER", registration);
        // The same request code is used as the extra and for startActivityForResult, so the result
        // can be matched to this launch.
        activity.startActivityForResult(intent, requestCode);
    }

}
