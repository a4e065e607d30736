package com.ralnerex.android.xms.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Window;

import com.ralnerex.android.xms.R;
import com.ralnerex.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A worker class to implement background task to display a progress bar in the screen.
 */
public abstract class AsyncTaskWithSpinner<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Tasks sharing one spinner; it stays up while this queue is non-empty.
     */
    private final static ConcurrentLinkedQueue<AsyncTaskWithSpinner<?, ?, ?>> runningTasks = new ConcurrentLinkedQueue<AsyncTaskWithSpinner<?,?,?>>();
    private volatile static ProgressDialog spinner;
    /**
     * The resumed activity; the spinner is built on it.
     */
    private volatile static Context context;
    private final boolean needsSpinner;

    /**
     * Create a new AsyncTask that shows a system progress bar.
     */
    public AsyncTaskWithSpinner() {
        this(true);
    }

    /**
     * Create a new AsyncTask and specify if the system progress bar is shown on screen while the
     * AsyncTask is currently running.
     *
     * @param needsSpinner Specify true to show the system progress bar on screen.
     */
    public AsyncTaskWithSpinner(boolean needsSpinner) {
        this.needsSpinner = needsSpinner;
    }

    /**
     * Notify that the current activity will be resumed.
     */
    public static void onResume(Context context) {
        // A different context drops the old spinner reference so a new one is built on this
        // context if tasks are still running.
        if (AsyncTaskWithSpinner.context != context) {
            AsyncTaskWithSpinner.context = context;
            spinner = null;
        }

        ensureSpinner();
    }

    /**
     * Notify that the current activity is being paused.
     */
    public static void onPause() {
        if (spinner != null) {
            try {
                // Dismiss failures are ignored; the reference is dropped either way so the next
                // resume builds a fresh spinner.
                spinner.dismiss();
            } catch (Exception ignore) {
            }

            spinner = null;
            context = null;
        }
    }

    private static void cancelRunningTasks() {
        // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so clearing here is
        // what removes these tasks from the queue.
        AsyncTaskWithSpinner<?, ?, ?>[] runningArray = runningTasks.toArray(new AsyncTaskWithSpinner<?, ?, ?>[runningTasks.size()]);
        runningTasks.clear();
        if (spinner != null) {
            try {
                spinner.dismiss();
            } catch (Exception ignore) {
            }

            spinner = null;
        }

        for (AsyncTaskWithSpinner<?, ?, ?> task : runningArray) {
            task.cancel(true);
        }
    }

    private static void ensureSpinner() {
        if (!runningTasks.isEmpty()) {
            if (spinner == null && context != null) {
                spinner = new ProgressDialog(context);
                spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                spinner.setMessage(context.getString(R.string.loading));
                spinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean ret = false;

                        // Back cancels every queued task, not only the one that raised the
                        // spinner.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            cancelRunningTasks();
                            ret = true;
                        }

                        return ret;
                    }
                });

                spinner.show();
            }
        } else {
            if (spinner != null) {
                try {
                    spinner.dismiss();
                } catch (Exception e) {
                    Log.e(AsyncTaskWithSpinner.class.getSimpleName(), "Could not dismiss spinner. [" + context.getClass().getSimpleName() + "]", e);
                }

                spinner = null;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Tasks created with needsSpinner false are never queued but still refresh the spinner
        // state.
        if (needsSpinner && !runningTasks.contains(this)) {
            runningTasks.add(this);
        }

        ensureSpinner();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Removing an unqueued task does nothing. The spinner is dismissed when the last queued
        // task finishes.
        runningTasks.remove(this);
        ensureSpinner();
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so it leaves the queue here.
        runningTasks.remove(this);
        ensureSpinner();
    }
}
