/*
 * Runs app initialization as a background AsyncTask while the splash screen shows, holding it for
 * at least two seconds in total. When the task finishes, onPostExecute runs on the UI thread and
 * asks the activity to show the welcome screen or continue.
 */
package com.ralnerex.android.xms.ui;

import android.os.AsyncTask;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;

final class SplashLoadTask extends AsyncTask {

    SplashLoadTask(SplashScreenActivity splashScreenActivity) {
        super();
        this.activity = splashScreenActivity;
    }
    
    final SplashScreenActivity activity;

    @Override
    protected final Object doInBackground(Object obj[]) {
        return initializeApp();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        super.onPostExecute((Boolean) obj);
        activity.showWelcomeOrContinue();
    }

    /**
     * Initializes the application and keeps the splash screen visible for at least two seconds.
     */
    private Boolean initializeApp() {
        Log2.debug(SplashScreenActivity.TAG, "background task started...");
        
        long l = System.currentTimeMillis();
        XmsControl.initialize(activity.getApplicationContext());
        // The remaining wait is 2000 ms minus the init time: 500 ms of init gives a 1500 ms sleep,
        // while 2500 ms gives -500 and no sleep.
        long l1 = 2000L - (System.currentTimeMillis() - l);
        
        if(l1 > 0L)
            try
            {
                Thread.sleep(l1);
            }
            catch(InterruptedException interruptedexception) { }
        return Boolean.valueOf(true);
    }
}
