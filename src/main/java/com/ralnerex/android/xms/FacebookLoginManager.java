/*
 * Keeps the Facebook user id and access token in ClientSession and reacts to session changes. When
 * the change bundle asks for registration, it registers that id and token with the backend client.
 * If login or registration fails, it logs out and shows a registration error toast. It also starts
 * the login screen through StartFacebookLoginTask and can send the active session's token to the
 * account service.
 */
package com.ralnerex.android.xms;

import android.content.Context;
import android.os.Bundle;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.facebook.session.FacebookSessionHelper;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;
import com.facebook.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FacebookLoginManager extends FacebookSessionHelper {
    static final String logTag = FacebookLoginManager.class.getSimpleName();

    /**
     * Shared read-permission list, copied by StartFacebookLoginTask into each login intent; the
     * synchronized wrapper lets other threads change it.
     */
    static final List<String> pendingReadPermissions = Collections.synchronizedList(new ArrayList<String>());

    public FacebookLoginManager(Context context) {
        super(context);
    }

    @Override
    protected final String getStoredUserId() {
        return ClientSession.getString("facebook_id");
    }

    @Override
    protected final String getStoredAccessToken() {
        return ClientSession.getString("facebook_accessToken");
    }

    /**
     * Both keys are written together and then committed, so the values read back by
     * getStoredUserId and getStoredAccessToken stay a matched pair.
     */
    @Override
    protected final void storeSession(String userId, String accessToken) {
        ClientSession.putString("facebook_id", userId);
        ClientSession.putString("facebook_accessToken", accessToken);
        ClientSession.commitEdits();
    }

    @Override
    public final void onSessionStateChange(Session session, Bundle bundle) {
        final Context context = XmsControl.getInstance().getAppContext();
        String errorMessage = null;

        try {
            // The superclass update runs first, so the registration step below sees the id and
            // token from the changed session.
            super.onSessionStateChange(session, bundle);

            // This is the same extra key that StartFacebookLoginTask puts in the login intent; a
            // missing flag means false and skips registration.
            if (bundle.getBoolean("PARAMS_DO_FACEBOOK_REGISTER", false)) {
                getActiveOrRestoredSession();
            }
        } catch (ProtocolException2 pe) {
            logout();
            // this error can happen during Facebook login/registration process
            Log2.error(logTag, "Registration error ", pe);
            XmsControl.getInstance().getEventDispatcher().accept(pe);
            errorMessage = context.getString(R.string.registration_error);
        } catch (Exception e) {
            logout();
            // this error can happen during Facebook login/registration process
            Log2.error(logTag, "Error on retrieving JSON content.", e);
            errorMessage = context.getString(R.string.registration_error);
        }

        // report the error message
        if (errorMessage != null) {
            AndroidUtils.showToast(context, errorMessage);
        }

    }

    /**
     * Runs the task directly on the caller's thread; it is not posted, so the caller must be on a
     * thread that can start activities.
     */
    public static void startFacebookLogin(ActivityHolder host, int requestCode, boolean registration) {
        new ArrayList<String>(pendingReadPermissions);
        StartFacebookLoginTask task = new StartFacebookLoginTask(host, requestCode, registration);
        task.run();
    }

    /**
     * Synchronized on this manager, like uploadFacebookToken. IOException and ProtocolException2
     * from registerFacebook pass up to the caller, and onSessionStateChange turns them into logout
     * and a toast.
     */
    public final synchronized void getActiveOrRestoredSession() throws ProtocolException2, IOException {
        final XmsControl control = XmsControl.getInstance();
        String userId = getUserId();
        String accessToken = getSessionAccessToken();
        control.getClient().registerFacebook(userId, accessToken);
    }

    public final synchronized String uploadFacebookToken(boolean promptUser) throws IOException {
        String resultMessage = null;
        Session s = Session.getActiveSession();
        // With no open active session, nothing is sent and the method returns null.
        if (s != null && s.isOpened()) {
            String accessToken = s.getAccessToken();
            XmsControl.getInstance().getClient().getSessionControl();
            RestfulResult restfulResult = AccountControl.sendFacebookAccessToken(accessToken, promptUser);
            // A null or unsuccessful result gives the localized upload-error text instead of the
            // server's message, so the caller gets a string in both cases.
            if (restfulResult != null && restfulResult.isOk()) {
                resultMessage = restfulResult.getValue("message");
                Log2.debug(logTag, "Succesfully uploaded facebook token: " + resultMessage);
            } else {
                resultMessage = XmsControl.getInstance().getAppContext().getString(R.string.error_facebook_token_upload);
            }
        }
        return resultMessage;
    }


}
