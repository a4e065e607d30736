/*
 * Passes the launching intent to DeepLinkHandler on each resume and finishes right away, so it
 * never stays on screen. Its analytics session runs from onStart to onStop.
 */
package com.ralnerex.android.xms.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralnerex.android.xms.FlurryLogger;

public class TransparentLauncherActivity extends SherlockFragmentActivity {

    private FlurryLogger flurryLogger = FlurryLogger.getInstance();

    @Override
    protected void onResume() {
        super.onResume();
        //Closing it immediately as soon as the incoming intent is handled.
        DeepLinkHandler.handleIncomingIntent(this, getIntent(), flurryLogger);
        finish();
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
}
