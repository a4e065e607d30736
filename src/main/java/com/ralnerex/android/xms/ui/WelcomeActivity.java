/*
 * A paged intro screen that starts a Facebook login for registration and logs registration and
 * screen events. Its layout, two pages and footer are handed to the PreziActivity base through the
 * layout getters, and the facebook_footer intent extra picks the footer. The login started from
 * the reconnect button comes back through onActivityResult with request code 1 and is routed to
 * fbAuthorization. The UiLifecycleHelper and DialogTask follow the activity lifecycle callbacks,
 * and flurryLogger sessions run from onStart to onStop.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.commons.ui.PreziActivity;
import com.ralnerex.android.fbconnect.AbstractFBConnectXMSAuthorization;
import com.ralnerex.android.xms.FacebookLoginManager;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.RegistrationLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.facebook.UiLifecycleHelper;

public class WelcomeActivity extends PreziActivity {
    static final String LOG_TAG = WelcomeActivity.class.getSimpleName();

    private final FlurryLogger flurryLogger;
    final XmsControl registrationSession;
    private final AbstractFBConnectXMSAuthorization fbAuthorization;
    /**
     * Set on the first page change, so the swipe event is logged once per activity instance.
     */
    private boolean pageSwiped = false;
    private UiLifecycleHelper facebookHelper;

    /** Opens the name step of the registration, prefilled with the given full name. */
    static void startRegisterName(WelcomeActivity activity, String fullName) {
        activity.startActivity(new Intent(activity.getApplicationContext(), RegisterNameActivity.class)
                .putExtra("EXTRA_FULL_NAME", fullName).addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP));
    }

    /**
     * Lets a caller supply the logger and XmsControl; the public no-arg constructor that Android
     * uses passes the shared instances. fbAuthorization is built here, so it exists before any
     * lifecycle callback.
     */
    WelcomeActivity(FlurryLogger fLogger, XmsControl registrationSession) {
        this.flurryLogger = fLogger;
        this.registrationSession = registrationSession;
        this.fbAuthorization = new WelcomeFacebookAuthorization(this, DialogTask.createActivityHolder(this));
    }

    public WelcomeActivity() {
        this(FlurryLogger.getInstance(), XmsControl.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class and facebookHelper see every result first; only request code 1, the code
        // onFacebookReconnectClicked passes, then reaches fbAuthorization.
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookHelper != null) {
            facebookHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1) {
            switch (resultCode) {
                case RESULT_OK:
                    fbAuthorization.performLogin();
                    break;
                case RESULT_CANCELED:
                    fbAuthorization.onCancel();
                    break;
                // Result code 2 carries its error text in the RESULT_ERROR_MESSAGE extra; any
                // other code is only logged.
                case 2:
                    // Facebook authorization failed
                    final String errorMessage = data.getStringExtra("RESULT_ERROR_MESSAGE");
                    fbAuthorization.onFbError(errorMessage);
                    break;
                default:
                    Log2.logError(LOG_TAG, "Unknown resultCode " + resultCode);
                    break;
            }
        }
    }

    public void onFacebookReconnectClicked(View view) {
        // Logs the registration start before the login opens; the 1 passed here must match the
        // request code checked in onActivityResult.
        logRegistrationStart();
        FacebookLoginManager.startFacebookLogin(DialogTask.createActivityHolder(this), 1, false);
    }

    @Override
    public void onCloseClicked(View view) {
        // Close is logged as a registration start too, before the base handling.
        logRegistrationStart();
        super.onCloseClicked(view);
    }

    private void logRegistrationStart() {
        RegistrationLogger.logStep(RegistrationLogger.PassedSteps.REGISTRATION_START_REGISTRATION, registrationSession.getPreferences(), flurryLogger);
    }

    @Override
    protected void onStart() {
        super.onStart();
        flurryLogger.startSession(this);
        flurryLogger.logEvent(FlurryLogger.EventType.WELCOME_SHOWN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (facebookHelper != null) {
            facebookHelper.onResume();
        }

        final EventParams params = new EventParams();
        // The user type comes from the footer: the buttons footer, used when facebook_footer is
        // absent or false, gives New, and the Facebook footer gives Chat.
        params.put("User type", getFooterLayoutId() == R.layout.welcome_footer_buttons ? "New" : "Chat");
        RegistrationLogger.logStepWithParams(RegistrationLogger.PassedSteps.REGISTRATION_FIRST_TIME_OPEN, params, registrationSession.getPreferences(), flurryLogger);
        // Reattached on every resume, since onPause detaches DialogTask.
        DialogTask.attachActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        flurryLogger.endSession(this);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected final int[] getPageIds() {
        return new int[]{R.layout.welcome_1, R.layout.welcome_2};
    }

    @Override
    protected final int getFooterLayoutId() {
        int layoutId;
        if (getIntent() != null) {
            final Bundle extras = getIntent().getExtras();
            final boolean showFbFooter = (extras != null && extras.getBoolean("facebook_footer", false));
            layoutId = showFbFooter ? R.layout.welcome_footer_fb : R.layout.welcome_footer_buttons;
        } else {
            layoutId = R.layout.welcome_footer_buttons;
        }
        return layoutId;

    }

    @Override
    public final void onPageSelected(int position) {
        // Later page changes log nothing.
        if (!pageSwiped) {
            flurryLogger.logEvent(FlurryLogger.EventType.WELCOME_PAGE_SWIPED);
            pageSwiped = true;
        }
    }

    @Override
    public void onBackPressed() {
        /* Send the task to the background instead of finishing this screen */
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogTask.attach(this);

        // The helper is created on each onCreate and gets savedInstanceState; onResume, onPause,
        // onSaveInstanceState, onDestroy and onActivityResult forward to it as well.
        facebookHelper = new UiLifecycleHelper(this, new FacebookSessionCallback2(this));
        if (facebookHelper != null) {
            facebookHelper.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (facebookHelper != null) {
            facebookHelper.onPause();
        }
        DialogTask.detach();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (facebookHelper != null) {
            facebookHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (facebookHelper != null) {
            facebookHelper.onDestroy();
        }
    }
}
