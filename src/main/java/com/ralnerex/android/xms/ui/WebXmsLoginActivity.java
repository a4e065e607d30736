/*
 * Fetches a time-limited web XMS login code with WebXmsCodeTask and shows it with a countdown run
 * by WebXmsCountdownTimer. showState switches the ready, loading and error views among the four
 * States and records the prior state, and both states plus the current code result are saved so a
 * recreated activity can redisplay the code or restore the view and refetch if it was loading.
 * Each fetch logs an event with its retrieve type and source. The static package-level helpers
 * forward to private fields and methods for other classes in the package.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment.Builder;
import com.ralnerex.android.xms.ui.dialog.DialogResultListener;
import com.ralnerex.sdk.Client;
import com.ralnerex.util.EventParams;

/**
 * Shows a one-time code for the web XMS login, together with the time left until it expires.
 */
public class WebXmsLoginActivity extends ActionBarActivity implements DialogResultListener {
    private View readyView;
    private View errorView;
    private View loadingView;
    TextView timerText;
    private TextView codeText;
    WebXmsLoginActivity.States state = WebXmsLoginActivity.States.LOADING;
    /**
     * Non-null while a fetch may be pending; onDestroy cancels it and clearRetrieveTask resets it.
     */
    DialogTask<Void, Void, Client.WebXmsCodeResult> retrieveTask;
    private TextView messageText;
    private WebXmsCountdownTimer codeTimer;
    /**
     * Only showState updates this, copying the outgoing state just before state changes.
     */
    WebXmsLoginActivity.States previousState = WebXmsLoginActivity.States.LOADING;
    private FlurryLogger flurryLogger;

    static DialogTask clearRetrieveTask(final WebXmsLoginActivity activity, final DialogTask task) {
        // Resets retrieveTask to null and always returns null.
        activity.retrieveTask = null;
        return null;
    }

    // shows the remaining validity of the code
    static void showTimeLeft(final WebXmsLoginActivity activity, final int seconds) {
        // formatElapsedTime turns the seconds into clock form: 125 becomes "02:05", inserted into
        // the string resource.
        final String text = activity.getString(2131165721, DateUtils.formatElapsedTime(seconds));
        activity.timerText.setText(text);
    }

    static void startRetrieve(final WebXmsLoginActivity activity, final WebXmsLoginActivity.FlurryRetrieveType type) {
        activity.retrieveCode(type);
    }

    static void changeState(final WebXmsLoginActivity activity, final WebXmsLoginActivity.States newState) {
        activity.showState(newState);
    }

    static void deliverResult(final WebXmsLoginActivity activity, final Client.WebXmsCodeResult result) {
        activity.showResult(result);
    }

    static void showErrorDialog(final WebXmsLoginActivity activity) {
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(2131165717);
        builder.setMessage(2131165724);
        builder.setPositiveButton(2131165774);
        builder.setNegativeButton(2131165775);
        // Not cancelable, so only a button closes it; the result is delivered to onDialogResult,
        // where the positive button retries.
        builder.setCancelable(false);
        builder.show(activity.getSupportFragmentManager(), "ERROR_DIALOG");
    }

    WebXmsLoginActivity(final FlurryLogger flurryLogger) {
        this.flurryLogger = flurryLogger;
    }

    public WebXmsLoginActivity() {
        this(FlurryLogger.getInstance());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_xms_login);

        readyView = findViewById(R.id.web_xms_login_ready);
        errorView = findViewById(R.id.web_xms_login_error);
        loadingView = findViewById(R.id.web_xms_login_loading);
        timerText = (TextView) findViewById(R.id.web_xms_login_timer_info);
        codeText = (TextView) findViewById(R.id.web_xms_login_code);
        messageText = (TextView) findViewById(R.id.web_xms_login_text);
        final View refreshButton = findViewById(R.id.web_xms_login_refresh_btn);
        refreshButton.setOnClickListener(new WebXmsRefreshClickListener(this));

        if (savedInstanceState == null) {
            // A fresh start fetches a code right away and logs it as a page open.
            retrieveCode(WebXmsLoginActivity.FlurryRetrieveType.PAGE_OPEN);
        } else {
            //We retained the state of this Activity, so something is still in progress. Either
            //retrieving the code, or showing it already.
            previousState = WebXmsLoginActivity.States.values()[savedInstanceState.getInt("BUNDLE_PREV_STATE")];
            final Client.WebXmsCodeResult codeResult =
                    (Client.WebXmsCodeResult) savedInstanceState.getParcelable("WEB_XMS_CODE_RESULT");
            if (codeResult != null) {
                // A saved code result means a code was on screen; showResult checks its remaining
                // seconds again and shows EXPIRED if none are left.
                showResult(codeResult);
            } else {
                //Can't recreate the last known state, so get the last known activity state
                final WebXmsLoginActivity.States lastKnownState = WebXmsLoginActivity.States.values()[savedInstanceState.getInt("BUNDLE_STATE")];
                showState(lastKnownState);
                //and retrieve the code again
                if (lastKnownState == WebXmsLoginActivity.States.LOADING) {
                    retrieveCode(WebXmsLoginActivity.FlurryRetrieveType.REFRESH_BUTTON);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        XmsControl.getInstance().setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XmsControl.getInstance().setActivity(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        flurryLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        flurryLogger.endSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onShown stops the countdown before any pending fetch is cancelled.
        onShown();
        if (retrieveTask != null) {
            retrieveTask.cancelTask();
            retrieveTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (codeTimer != null) {
            // The code result is saved only while a countdown exists; once onShown clears the
            // timer nothing is saved and the restore falls back to the saved state.
            outState.putParcelable("WEB_XMS_CODE_RESULT", codeTimer.codeResult);
        }
        outState.putInt("BUNDLE_STATE", state.ordinal());
        outState.putInt("BUNDLE_PREV_STATE", previousState.ordinal());
        super.onSaveInstanceState(outState);
    }

    private void retrieveCode(final WebXmsLoginActivity.FlurryRetrieveType type) {
        final Bundle extras = getIntent().getExtras();
        ActivityHelper.WebXmsLoginOriginator originator = ActivityHelper.WebXmsLoginOriginator.SETTINGS;
        if (extras != null) {
            // The originator is stored as an ordinal; a missing extra or -1 keeps SETTINGS.
            final int o = extras.getInt("EXTRA_ORIGINATOR", -1);
            if (o != -1) {
                originator = ActivityHelper.WebXmsLoginOriginator.values()[o];
            }
        }

        final EventParams params = new EventParams();
        // Anything other than PAGE_OPEN is logged as "Refresh", and anything other than
        // INTERSTITIAL as "Settings".
        params.put("Retrieve type", type == WebXmsLoginActivity.FlurryRetrieveType.PAGE_OPEN ? "Page Open" : "Refresh");
        params.put("Source", originator == ActivityHelper.WebXmsLoginOriginator.INTERSTITIAL ? "Interstitial" : "Settings");
        flurryLogger.logEventWithParams(FlurryLogger.EventType.WEB_XMS_LOGIN_CODE_RETRIEVE,
                params);
        retrieveTask = new WebXmsCodeTask(this, DialogTask.createActivityHolder(this));
        // Marked cancellable so onDestroy can stop it with cancelTask.
        retrieveTask.setCancellable(true);
        retrieveTask.execute();
    }

    @Override
    public final void onDialogResult(final AlertDialogFragment dialog, final int result, final Bundle values) {
        // Only the positive button retries; any other result leaves the screen as it is.
        if (AlertDialog.BUTTON_POSITIVE == result) {
            retrieveCode(WebXmsLoginActivity.FlurryRetrieveType.REFRESH_BUTTON);
        }
    }

    private void showResult(final Client.WebXmsCodeResult result) {
        // A result with zero or negative remaining seconds shows EXPIRED without ever displaying
        // its code.
        if (result.getRemainingSeconds() > 0) {
            codeText.setText(result.getCode());
            // Any running countdown is cancelled before a new one starts, so at most one timer
            // updates timerText.
            onShown();
            codeTimer = new WebXmsCountdownTimer(this, result);
            codeTimer.start();
            showState(WebXmsLoginActivity.States.READY);
        } else {
            showState(WebXmsLoginActivity.States.EXPIRED);
        }
    }

    private void showState(final WebXmsLoginActivity.States newState) {
        readyView.setVisibility(toVisibility(newState == WebXmsLoginActivity.States.READY));
        loadingView.setVisibility(toVisibility(newState == WebXmsLoginActivity.States.LOADING));
        // ERROR and EXPIRED share the error view and differ only in messageText; READY and LOADING
        // clear the message.
        errorView.setVisibility(toVisibility(newState == WebXmsLoginActivity.States.ERROR || newState == WebXmsLoginActivity.States.EXPIRED));
        String message = "";
        switch (newState) {
            case EXPIRED:
                message = getString(R.string.web_xms_login_expired_message);
                break;
            case ERROR:
                message = getString(R.string.web_xms_login_error_message);
                break;
            default:
                break;
        }
        messageText.setText(message);
        previousState = state;
        state = newState;
    }

    private static int toVisibility(final boolean newIsVisible) {
        return newIsVisible ? View.VISIBLE : View.GONE;
    }

    /**
     * Stops and drops the countdown; does nothing when no timer is running.
     */
    final void onShown() {
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
    }

    enum FlurryRetrieveType {
        PAGE_OPEN, REFRESH_BUTTON
    }

    enum States {
        LOADING, READY, EXPIRED, ERROR
    }
}
