/*
 * Shows a long toast built from a format string resource with the failing caller id as its only
 * argument, then finishes the compose activity. A failed lookup therefore always closes it.
 */
package com.ralnerex.android.xms.ui;

import android.widget.Toast;

final class ShowLookupFailedRunnable
    implements Runnable {

  @Override
  public final void run() {
    Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(2131165669, new Object[] {
        message
    }), Toast.LENGTH_LONG).show();
    listener.activity.finish();
  }

  ShowLookupFailedRunnable(ContactLookupListener contactlookuplistener, String s) {
      listener = contactlookuplistener;
      message = s;
  }

  final ContactLookupListener listener;
  final String message;
}
