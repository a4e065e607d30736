/*
 * A ProgressDialog whose show and dismiss catch the window exceptions those calls can raise, log
 * them under the class name and return normally, so the caller continues.
 */
package com.ralnerex.android.gambiarras;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

/**
 * A {@link ProgressDialog} that logs instead of crashing when it cannot be shown or dismissed.
 */
public class SafeProgressDialog extends ProgressDialog {
  private static final String TAG = SafeProgressDialog.class.getSimpleName();

  public SafeProgressDialog(Context context) {
    super(context);
  }

  @Override
  public void show() {
    try {
      // BadTokenException is raised when the window token is no longer valid; the dialog then
      // stays hidden.
      super.show();
    } catch (WindowManager.BadTokenException e) {
      Log.e(TAG, "Error showing progress dialog", e);
    }
  }

  @Override
  public void dismiss() {
    try {
      // An IllegalArgumentException, such as when the window is no longer attached, is logged and
      // swallowed.
      super.dismiss();
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Error dismissing progress dialog", e);
    }
  }
}
