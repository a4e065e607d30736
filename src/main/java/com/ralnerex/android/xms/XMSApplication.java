package com.ralnerex.android.xms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.FileLogger;
import com.ralnerex.android.commons.RalneRexApplication;
import com.ralnerex.android.commons.UncaughtExceptionReporter;
import com.ralnerex.util.Log2;

/**
 * The application: routes the log through ForwardingLogger, starts the file log once external
 * storage is there and reports uncaught exceptions to it.
 */
public class XMSApplication extends RalneRexApplication {
    public static final String logTag = "XMS";

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.setLogger(new ForwardingLogger(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
        if (AndroidUtils.isExternalStorageMounted()) {
            FileLogger.init(this);
        } else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addDataScheme("file");
            registerReceiver(new StorageAvailableReceiver(), filter);
        }
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter());
    }

    /**
     * Logs a fatal error and shows it on the given activity; may be called from any thread.
     */
    public static void showFatalError(final Activity activity, final String message) {
        Log2.error(logTag, "Fatal error: " + message, null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
    }
}
