/*
 * Writes the activity's anonymousUrl into the TextView with id url. It runs on the UI thread after
 * the field is set, so the view never shows an earlier value.
 */
package com.ralnerex.android.xms.ui;

import android.widget.TextView;

import com.ralnerex.android.xms.R;

final class ShowConversationUrlRunnable
    implements Runnable {

  @Override
  public final void run() {
    TextView urlText = (TextView)listener.activity.findViewById(R.id.url);
    urlText.setText(listener.activity.anonymousUrl);
  }

  ShowConversationUrlRunnable(ComposeAnonymousConversationListener composeanonymousconversationlistener) {
      listener = composeanonymousconversationlistener;
  }

  final ComposeAnonymousConversationListener listener;
}
