/*
 * Copies the app's database file to the root of external storage under the same name, and reports
 * the outcome to the activity as a toast. The activity submits this to a background executor. It
 * first makes sure the target file exists, then streams the whole source into it through file
 * channels. Any I/O failure ends the run with a failure toast.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.os.Environment;

import com.ralnerex.android.persist.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final class CopyDatabaseRunnable implements Runnable {
    final DevInfoActivity activity;

    CopyDatabaseRunnable(DevInfoActivity devInfoActivity) {
        activity = devInfoActivity;
    }

    @Override
    public final void run() {
        File sdCard = Environment.getExternalStorageDirectory();
        File inDb = activity.getDatabasePath(DatabaseManager.getDatabaseName());
        File outDb = new File(sdCard, DatabaseManager.getDatabaseName());
        try {
            if (!outDb.exists()) {
                outDb.createNewFile();
            }
        } catch (IOException e) {
            if (!activity.isFinishing()) {
                // Toasts are posted to the UI thread because this runs on an executor thread. They
                // are skipped once the activity is finishing.
                activity.runOnUiThread(new ShowToastRunnable(activity, "Failed to create file"));
            }
            return;
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel src = null;
        FileChannel dst = null;
        try {
            try {
                inStream = new FileInputStream(inDb);
                outStream = new FileOutputStream(outDb);
                src = inStream.getChannel();
                dst = outStream.getChannel();
                // Copies from position 0 for the full source size. Opening the output stream above
                // already truncated any older copy, so no stale trailing bytes remain.
                dst.transferFrom(src, 0, src.size());
            } finally {
                // a failure while closing counts as a failed copy
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            }
        } catch (IOException e) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ShowToastRunnable(activity, "Failed to create file"));
            }
            return;
        }

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new ShowToastRunnable(activity, "Database file copied!"));
        }
    }
}
