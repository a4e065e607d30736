/*
 * Drives a Facebook login screen. onCreate configures the login button from intent extras.
 * onResume then either finishes at once with RESULT_OK, when the helper reports an open, logged-in
 * session, or clicks the button to start login. Later session state changes reach
 * SessionStatusCallback, which ends the activity through finishWithSuccess, finishWithError or a
 * plain cancel. The UiLifecycleHelper has to be built in onCreate before any other lifecycle
 * method forwards to it, because onResume, onPause, onDestroy and onActivityResult use it without
 * a null check.
 */
package com.ralnerex.android.commons.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.commons.facebook.session.FacebookSessionHelper;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.util.List;

/**
 * Wrapper activity that handles the flow for connecting with Facebook.
 */
public class FacebookConnectActivity extends Activity {
    static final String TAG = FacebookConnectActivity.class.getSimpleName();
    /**
     * Package-visible so that SessionOpenedTask can pass session changes to it.
     */
    FacebookSessionHelper sessionManager;
    private UiLifecycleHelper lifecycleHelper;
    private LoginButton loginButton;
    /**
     * Set after the first onResume so the connection check and the automatic click run once per
     * instance. It is not saved in the instance state, so a re-created activity checks again.
     */
    private boolean connectChecked;

    /**
     * Built at field initialization so it already exists when onCreate hands it to the
     * UiLifecycleHelper.
     */
    private final Session.StatusCallback statusCallback = new SessionStatusCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_connect);

        sessionManager = XmsControl.initialize(getApplicationContext()).getStorage();

        lifecycleHelper = new UiLifecycleHelper(this, statusCallback);
        lifecycleHelper.onCreate(savedInstanceState);

        // check if facebook connect is needed
        loginButton = (LoginButton) findViewById(R.id.portable_fb_connect_button);
        Session openSession = sessionManager.getOpenSession();
        List<String> readPermissions = getIntent().getStringArrayListExtra("PARAMS_READ_PERMISSIONS");
        // Requested permissions are applied only while no session is open; with an open session
        // the button keeps its defaults.
        if (readPermissions != null && !readPermissions.isEmpty() && openSession == null) {
            loginButton.setReadPermissions(readPermissions);
        }
        boolean forceNewLogin = getIntent().getBooleanExtra("PARAMS_FORCE_NEW_LOGIN", false);
        if (forceNewLogin) {
            // SUPPRESS_SSO makes the SDK skip single sign-on and show its own login dialog, so a
            // fresh login is forced.
            loginButton.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume()");
        lifecycleHelper.onResume();

        if (!connectChecked) {
            Session openSession = sessionManager.getOpenSession();
            boolean loggedIn = sessionManager.isLoggedIn();
            boolean notConnected = true;
            // a valid Facebook Session and Logged In is as good as connected
            if (openSession != null) {
                if (loggedIn) {
                    Log2.debug(TAG, "Facebook CONNECTED");
                    notConnected = false;
                    finishWithSuccess();

                } else {
                    // Force close any lingering session
                    openSession.closeAndClearTokenInformation();
                }
            }
            if (notConnected) {
                Log2.debug(TAG, "Facebook NOT CONNECTED");
                // The programmatic click starts login with no user action; its outcome returns
                // through onActivityResult and then statusCallback.
                loginButton.performClick();
            }
        }
        // Set even after finishing or clicking, so coming back from the login UI does not click a
        // second time.
        connectChecked = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause()");
        lifecycleHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    final void finishWithSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    final void finishWithError(final String message) {
        // The custom result code 2 differs from RESULT_OK and RESULT_CANCELED; callers read the
        // text from RESULT_ERROR_MESSAGE.
        setResult(2, new Intent()
                .putExtra("RESULT_ERROR_MESSAGE", message));

        sessionManager.logout();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lifecycleHelper is null only if onCreate did not reach the line that creates it.
        if (lifecycleHelper != null) {
            lifecycleHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding lets the SDK complete the login that the button started and then invoke
        // statusCallback.
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);
        Log2.debug(TAG, "onActivityResult...requestCode: " + requestCode + ", resultCode: " +
                resultCode + ", data: " + data);
    }
}
