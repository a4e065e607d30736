/*
 * Starts a new HomeLoadTask each time it runs, which recounts chats and refreshes the badges.
 */
package com.ralnerex.android.xms.ui;

final class LoadAccountRunnable implements Runnable {

  @Override
  public final void run() {
    (new HomeLoadTask(activity)).execute(new Void[0]);
  }

  LoadAccountRunnable(HomeActivity homeactivity) {
      activity = homeactivity;
  }

  final HomeActivity activity;
}
