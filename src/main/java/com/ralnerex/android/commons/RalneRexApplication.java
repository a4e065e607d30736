/*
 * Base Application that sets up the persistence helper when the process starts and can turn on
 * StrictMode. Subclasses override shouldEnableStrictMode to change when those checks apply.
 */
package com.ralnerex.android.commons;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import com.ralnerex.sdk.media.PersistenceHelpers;
import com.ralnerex.util.Log2;

public abstract class RalneRexApplication extends Application {
    private static final String TAG = RalneRexApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before StrictMode is enabled, so the setup work is not checked.
        PersistenceHelpers.createPersistenceHelper(getApplicationContext());

        if (shouldEnableStrictMode()) {
            enableStrictMode();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log2.debug(TAG, "onTerminate() called");
    }

    protected final void enableStrictMode() {
        // StrictMode exists from Gingerbread on, so older releases skip it; violations are only
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Log2.debug(TAG, "StrictMode enabled!");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    /**
     * By default, enabled only when isEmulator reports true.
     */
    protected boolean shouldEnableStrictMode() {
        return AndroidUtils.isEmulator();
    }
}
