/*
 * Sends the Facebook token in the background while its dialog is shown, then shows any resulting
 * error message as a long toast. Some protocol errors restart the Facebook login asking for
 * registration, some go to the event dispatcher, and the others log the user out with an error
 * message.
 */
package com.ralnerex.android.xms;

import android.app.Activity;
import android.widget.Toast;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;

public final class UploadFacebookTokenTask extends DialogTask {

    /**
     * Cleared after a new login is started from this task.
     */
    ActivityHolder host;

    @Override
    protected final Object doInBackground(Object... params) { return uploadToken(params); }

    @Override
    protected final void onPostExecute(Object result) {
        // The result is null on success, when XmsControl is not initialized, or when no message
        // was set. In those cases no toast is shown.
        String message = (String) result;
        super.onPostExecute(message);
        if (message != null && isActivityAlive()) {
            AndroidUtils.runToast(getActivity(), message, Toast.LENGTH_LONG, true);
        }
    }

    public UploadFacebookTokenTask(ActivityHolder host) {
        super(host, host.getActivity().getString(R.string.img_upload));
        this.host = host;
    }

    private String uploadToken(Object... params) {
        String message = null;
        // params[0] must be a Boolean, since the cast and unboxing fail on any other value or on
        // null.
        boolean promptUser = (Boolean) params[0];
        if (XmsControl.isInitialized()) {
            XmsControl control = XmsControl.getInstance();
            try {
                // The message this call returns is not kept, so a successful upload leaves message
                // null.
                control.getStorage().uploadFacebookToken(promptUser);
            } catch (IOException ioe) {
                Activity activity = getActivity();
                if (activity != null) {
                    message = activity.getString(R.string.error_facebook_token_upload);
                }
            } catch (ProtocolException2 pe) {
                Log2.debug(FacebookLoginManager.logTag, "ProtocolException: " + pe);
                // For this error the login is reopened with request code 2 and registration on,
                // and no message is returned.
                if (pe.getErrorId() == 326) {
                    Log2.debug(FacebookLoginManager.logTag, "No permissions to perform the facebook operation...requesting new permissions");
                    FacebookLoginManager.startFacebookLogin(host, 2, true);
                    host = null;
                } else if (pe.getErrorId() == ProtocolException.DUPLICATE_CREDENTIAL_KEY) {
                    control.getEventDispatcher().accept(pe);
                } else {
                    // Every other protocol error logs the user out and returns the upload-error
                    // text, as long as an activity still exists.
                    control.getStorage().logout();
                    Activity activity = getActivity();
                    if (activity != null) {
                        message = activity.getString(R.string.error_facebook_token_upload);
                    }
                }
            }
        }
        return message;
    }

}
