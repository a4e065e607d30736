/*
 * Greets a user who is signing up with Facebook details, taking the name from the intent extras.
 * The button saves the Facebook id and token to the session, passes the names on to
 * RegisterNameActivity and finishes this activity.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.sdk.ClientSession;

public class WelcomeNoFacebookActivity extends Activity implements View.OnClickListener {

    public static final String EXTRA_FIRST_NAME = "wnf_first_name";
    public static final String EXTRA_LAST_NAME = "wnf_last_name";
    public static final String EXTRA_FBACCESSTOKEN = "wnf_fbaccesstoken";
    public static final String EXTRA_FBUID = "wnf_fbuid";
    private Button letsgoButton;
    private TextView welcomeTitle;

    private String firstName, lastName, fbAccessToken, fbUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_no_facebook);
        welcomeTitle = (TextView) findViewById(R.id.welcome_no_facebook_welcome);
        letsgoButton = (Button) findViewById(R.id.welcome_no_facebook_letsgo);
        letsgoButton.setOnClickListener(this);

        // The launching intent must carry extras, since getExtras() is used directly; any of the
        // four values may be absent, in which case it is null.
        firstName = getIntent().getExtras().getString(EXTRA_FIRST_NAME);
        lastName = getIntent().getExtras().getString(EXTRA_LAST_NAME);
        fbAccessToken = getIntent().getExtras().getString(EXTRA_FBACCESSTOKEN);
        fbUID = getIntent().getExtras().getString(EXTRA_FBUID);

        // A null last name leaves just the first name. The first %s in the laid-out title is
        // replaced, and quoteReplacement keeps any $ or backslash in the name literal.
        String fullName = firstName + (lastName == null ? "" : " " + lastName);
        welcomeTitle.setText(welcomeTitle.getText().toString().replaceFirst("%s", Matcher.quoteReplacement(fullName)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The logger session is started in onStart and ended in onStop, so it covers the period
        // the screen is visible.
        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent("Explanation activity started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryLogger.getInstance().endSession(this);
    }

    @Override
    public void onClick(View v) {
        if (v == letsgoButton) {
            // The Facebook account is stored before moving on, because only the names travel to
            // RegisterNameActivity; the keys are the ones FacebookLoginManager reads.
            ClientSession.putString("facebook_id", fbUID);
            ClientSession.putString("facebook_accessToken", fbAccessToken);
            ClientSession.commitEdits();
            // Only the names are forwarded, and the activity finishes so it does not stay behind
            // the next screen.
            startActivity(new Intent(getApplicationContext(), RegisterNameActivity.class)
                    .putExtra(EXTRA_FIRST_NAME, firstName)
                    .putExtra(EXTRA_LAST_NAME, lastName)
                    .addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP));
            finish();
        }
    }
}
