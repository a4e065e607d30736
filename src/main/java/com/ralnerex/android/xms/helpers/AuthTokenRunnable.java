/*
 * Wraps one token fetch as a Runnable so GoogleHelper.connectAccount can submit it to
 * TaskExecutor. Each run builds a fresh fetcher, so its retry flag starts cleared.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.app.Activity;

final class AuthTokenRunnable implements Runnable {
  final Account account;
  final AuthCallback callback;
  /**
   * Passed on as the refreshToken flag; true invalidates the cached token first.
   */
  final boolean interactive;
  final GoogleHelper owner;
  final Activity activity;
  
  AuthTokenRunnable(GoogleHelper googleHelper, Activity activity, Account account, AuthCallback authCallback, boolean interactive) {
    owner = googleHelper;
    this.activity = activity;
    this.account = account;
    callback = authCallback;
    this.interactive = interactive;
  }

  public final void run() {
    (new AuthTokenFetcher(owner, activity, account, callback)).fetchAuthToken(interactive);
  }
}
