/*
 * Logs in to the client with the Facebook session held in XmsControl's storage. If that session is
 * open and has a token and a user id, the task stores them as facebook credentials, commits the
 * session, then connects, logs out and connects again. It maps the outcome to an FbResult, reports
 * it through onResult and returns it. Without an open session, a token or a user id, it returns
 * FAILED and never calls onResult.
 */
package com.ralnerex.android.fbconnect;

import com.ralnerex.android.xms.FacebookLoginManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.util.Log2;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;

final class FbLoginTask extends DialogTask {

    final AbstractFBConnectXMSAuthorization authorization;

    public FbLoginTask(AbstractFBConnectXMSAuthorization authorization, ActivityHolder activityHolder) {
        super(activityHolder);
        this.authorization = authorization;
    }

    @Override
    protected Object doInBackground(Object params[]) {
        // Params are ignored; the FbResult is returned as a plain Object.
        return showNextDialog();
    }

    private AbstractFBConnectXMSAuthorization.FbResult showNextDialog() {
        XmsControl control;
        // While an activity is still held, control is initialized with its application context;
        // otherwise the existing instance is used.
        if (authorization.activityHolder.getActivity() != null) {
            control = XmsControl.initialize(authorization.activityHolder.getActivity().getApplicationContext());
        } else {
            control = XmsControl.getInstance();
        }
        AbstractFBConnectXMSAuthorization.FbResult result = AbstractFBConnectXMSAuthorization.FbResult.FAILED;
        FacebookLoginManager facebookLoginManager = control.getStorage();
        if (facebookLoginManager.isSessionOpen()) {
            String fbToken = facebookLoginManager.getSessionAccessToken();
            String fbUserId = facebookLoginManager.getUserId();
            if (fbToken != null && fbUserId != null) {
                Client client = control.getClient();
                // Credentials are set and committed before any connect call.
                client.getSession().withCredentials("facebook", fbUserId, fbToken);
                ClientSession.commitEdits();
                AbstractFBConnectXMSAuthorization.FbResult resultStatus = result;
                try {
                    // SUCCEEDED is set only if all three calls return without throwing.
                    client.connect();
                    client.logOut();
                    client.connect();
                    resultStatus = AbstractFBConnectXMSAuthorization.FbResult.SUCCEEDED;
                } catch (IOException e1) {
                    Log2.error("FBConnectLogin", "IOException on authorize", e1);
                    resultStatus = AbstractFBConnectXMSAuthorization.FbResult.IOEXCEPTION;
                } catch (ProtocolException2 pe) {
                    // An unknown user maps to NOTREGISTERED and is not dispatched; any other
                    // protocol error goes to the event dispatcher and maps to FAILED.
                    if (pe.getErrorId() == ProtocolException.USER_UNKNOWN) {
                        resultStatus = AbstractFBConnectXMSAuthorization.FbResult.NOTREGISTERED;
                    } else {
                        control.getEventDispatcher().accept(pe);
                        resultStatus = AbstractFBConnectXMSAuthorization.FbResult.FAILED;
                    }
                } finally {
                    // The outcome is reported even when an unchecked error escapes; it is FAILED then.
                    authorization.onResult(resultStatus);
                }
                return resultStatus;
            }
        }
        return result;
    }

}
