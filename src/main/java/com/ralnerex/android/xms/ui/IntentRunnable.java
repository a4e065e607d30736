/*
 * Base runnable that holds an intent. schedule posts the runnable to a new Handler on the calling
 * thread's Looper, so it must be called from a Looper thread.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.os.Handler;

abstract class IntentRunnable
    implements Runnable {

  public final void schedule() {
    (new Handler()).post(this);
  }

  public IntentRunnable(Intent intent1) {
      intent = intent1;
  }

  public final Intent intent;
}
