/*
 * Calls refreshBadges on HomeActivity, in Runnable form so the call can be posted.
 */
package com.ralnerex.android.xms.ui;

final class HomeRefreshRunnable implements Runnable {

  @Override
  public final void run() {
    activity.refreshBadges();
  }

  HomeRefreshRunnable(HomeActivity homeactivity) {
      activity = homeactivity;
  }

  final HomeActivity activity;
}
