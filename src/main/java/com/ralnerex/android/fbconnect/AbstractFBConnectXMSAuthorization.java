/*
 * Drives a Facebook-based login: performLogin posts an AuthorizationStarter to the held activity's
 * UI thread, which runs an FbLoginTask. Outcomes reach the subclass through onResult, from that
 * task or from onFbError (FAILED) and onCancel (CANCELLED).
 */
package com.ralnerex.android.fbconnect;

import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.util.Log2;

public abstract class AbstractFBConnectXMSAuthorization {
    final ActivityHolder activityHolder;

    public AbstractFBConnectXMSAuthorization(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
    }

    /**
     * getActivity() must be non-null here, since runOnUiThread is called on it directly.
     */
    public final void performLogin() {
        activityHolder.getActivity().runOnUiThread(new AuthorizationStarter(this));
    }

    public final void onFbError(String error) {
        Log2.debug("AbstractFBConnectXMSAuthorization", (new StringBuilder("Error on FBConnect: ")).append(error).toString());
        onResult(FbResult.FAILED);
    }

    public final void onCancel() {
        onResult(FbResult.CANCELLED);
    }

    /**
     * FbLoginTask calls this only when it finds an open session with both a token and a user id;
     * otherwise it ends without calling it.
     */
    protected abstract void onResult(FbResult fbResult);

    public enum FbResult {
        /**
         * NOTREGISTERED and IOEXCEPTION are set only by FbLoginTask; FAILED also comes from
         * onFbError.
         */
        SUCCEEDED, CANCELLED, NOTREGISTERED, IOEXCEPTION, FAILED
    }
}
