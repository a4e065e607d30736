/*
 * Counts the chats in the client's message store on a background thread and stores that size in
 * HomeActivity.unreadCount. refreshBadges then runs in onPostExecute on the UI thread, after the
 * count is written.
 */
package com.ralnerex.android.xms.ui;

import android.os.AsyncTask;

import com.ralnerex.sdk.model.store.ChatStore;

final class HomeLoadTask extends AsyncTask {

  @Override
  protected final Object doInBackground(Object aobj[]) {
    ChatStore cs = activity.session.getClient().getCredentialControl().getMessageStore();
    activity.unreadCount = cs.size();
    return null;
  }

  @Override
  protected final void onPostExecute(Object result) {
    super.onPostExecute((Void)result);
    activity.refreshBadges();
  }

  HomeLoadTask(HomeActivity homeactivity) {
    activity = homeactivity;
  }

  final HomeActivity activity;
}
