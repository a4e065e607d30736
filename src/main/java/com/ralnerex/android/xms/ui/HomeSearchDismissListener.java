/*
 * When the system search UI is dismissed, the selected home fragment is dismissed too, but only if
 * HomeActivity.isSearchFragment accepts it. That check must pass before the cast to
 * CancelableFragment.
 */
package com.ralnerex.android.xms.ui;

import android.app.SearchManager;
import android.support.v4.app.Fragment;

final class HomeSearchDismissListener
    implements SearchManager.OnDismissListener {

  @Override
  public final void onDismiss() {
    Fragment fragment = activity.getSelectedFragment();
    if (HomeActivity.isSearchFragment(activity, fragment)) {
      ((CancelableFragment)fragment).dismiss();
    }
  }

  HomeSearchDismissListener(HomeActivity homeactivity) {
      activity = homeactivity;
  }

  final HomeActivity activity;
}
