/*
 * Fades in the splash layout and, on every resume, makes sure a stored answer exists on whether a
 * chat app holds an XMS account before running SplashLoadTask. The first time, a query activity is
 * started, and onActivityResult stores its answer. Other results mark the welcome intro as shown
 * and finish. showWelcomeOrContinue picks the welcome screen with the Facebook footer, name
 * registration, or the plain welcome screen.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.animation.AlphaAnimation;

import com.ralnerex.android.sync.XmsHelper;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.util.Log2;

/**
 * Activity showing only the splash screen while the {@link SplashLoadTask}
 * is working in the background.
 */
public class SplashScreenActivity extends FragmentActivity {
    static final String TAG = SplashScreenActivity.class.getSimpleName();

    private final FlurryLogger flurryLogger = FlurryLogger.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        AlphaAnimation animation =  new AlphaAnimation(0.0f, 1.0f);
        // One second fade from fully transparent to fully opaque.
        animation.setDuration(1000l);
        findViewById(R.id.splash_xms_layout).startAnimation(animation);
    }

    @Override
   protected void onStart()
   {
      super.onStart();
      flurryLogger.startSession(this);
   }

    @Override
    protected void onStop()
    {
        super.onStop();
        flurryLogger.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isFirstTimePlatformCheck = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains(
                "XMS_ACCOUNT_FROM_CHAT_APPLICATION_AVAILABLE");
        if (isFirstTimePlatformCheck) {
            // The key is written by the request 0 branch of onActivityResult. Once it exists,
            // later resumes skip the query.
            XmsHelper.startQueryActivity(this);
        }
        // Read again: a query that no app answers has already been stored.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("XMS_ACCOUNT_FROM_CHAT_APPLICATION_AVAILABLE")) {
            new SplashLoadTask(this).execute(new Void[]{null, null});
        }
    }

    private void startRegisterNameActivity() {
        startActivity(new Intent(getApplicationContext(), RegisterNameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log2.debug(TAG, "onActivityResult() called with requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        
        if (requestCode == 0) {
            boolean xmsAccountAvailable = false; 
            if (resultCode == RESULT_OK) {
                // A cancelled or failed query stores false. The key still becomes present, so the
                // query is not repeated.
                xmsAccountAvailable = data.getExtras().getBoolean("XMS", false);
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("XMS_ACCOUNT_FROM_CHAT_APPLICATION_AVAILABLE", xmsAccountAvailable).commit();

        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("WELCOME_INTRO_SHOWN", true).commit();
            // Request 1 (the plain welcome screen) goes on to name registration. Request 2 only
            // marks the intro as shown and finishes.
            if (requestCode == 1) {
                startRegisterNameActivity();
            }
            finish();
        }
    }

    protected final void showWelcomeOrContinue() {

        // A chat account takes precedence over the intro flag. Otherwise registration is opened
        // directly once the intro has been shown.
        if (XmsHelper.isXmsAccountFromChatAvailable(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()))) {
            startActivityForResult(new Intent(this, WelcomeActivity.class).putExtra("facebook_footer", true), 2);
        } else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("WELCOME_INTRO_SHOWN", false)) {
            startRegisterNameActivity();
        } else {
            startActivityForResult(new Intent(this, WelcomeActivity.class), 1);
        }
    }
}
