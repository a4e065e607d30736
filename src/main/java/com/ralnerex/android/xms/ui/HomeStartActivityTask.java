/*
 * Starts the held intent from HomeActivity. Calling schedule posts this start to a Handler instead
 * of running it at once.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;

final class HomeStartActivityTask extends IntentRunnable {

  @Override
  public final void run() {
    activity.startActivity(intent);
  }

  HomeStartActivityTask(HomeActivity homeactivity, Intent intent2) {
      super(intent2);
      activity = homeactivity;
  }

  final HomeActivity activity;
}
