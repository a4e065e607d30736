/*
 * Starts a fresh HomeLoadTask on each run, since an AsyncTask can execute only once.
 */
package com.ralnerex.android.xms.ui;

final class LoadAccountRetryRunnable implements Runnable {

  @Override
  public final void run() {
    (new HomeLoadTask(activity)).execute(new Void[0]);
  }

  LoadAccountRetryRunnable(HomeActivity homeactivity) {
      activity = homeactivity;
  }

  final HomeActivity activity;
}
