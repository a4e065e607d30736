/*
 * Callback through which an AlertDialogFragment reports a result code and extras.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.os.Bundle;

public abstract interface DialogResultListener
{
  public abstract void onDialogResult(AlertDialogFragment dialogFragment, int resultCode, Bundle extras);
}
